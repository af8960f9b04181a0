/*
 * Fills an invitation notice view with a formatted description that includes the email address
 * passed in the launching Intent, reports a single positive button to the base class, and leaves
 * both button handlers empty.
 */
package com.torretia.breeze2.ui.helpers

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R

class AddExternalUserInvitedHelper(parent_view: View) : AddExternalUserHelperBase(parent_view) {

    override fun getPositiveButtonID(): Int = R.id.add_external_user_invited_button
    override fun getNegativeButtonID(): Int = -1
    override fun getOnlyOneButton(): Boolean = true

    override fun fillInDetails(data: Intent) {
        // If the Intent lacks the "XtraExternalUserEmail" extra, getStringExtra yields null and
        // that null is passed as the format argument.
        val stringToShow = ApplicationBreeze2.getStr(R.string.group_addExternal_doesNotExistInvited_description,
                data.getStringExtra("XtraExternalUserEmail"))
        val tv = view.findViewById<View>(R.id.add_external_user_invited_description) as TextView
        tv.text = stringToShow
    }

    override fun onNegativeButtonClicked() {}

    override fun onPositiveButtonClicked() {}
}
