/*
 * Drives the invite dialog for an email address. fillInDetails keeps the email and conversation ID
 * from the intent and writes the description. The invite button hands both values to the listener.
 * Close cancels through InviteExternalUserToGroupHelper before the base class fades the dialog
 * out.
 */
package com.torretia.breeze2.ui.helpers

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R

class AddExternalUserInviteHelper(view: View, var listener: OnPositiveClickListener) : AddExternalUserHelperBase(view) {
    interface OnPositiveClickListener {
        fun onInviteUserPositiveClick(email: String?, convID: String?)
    }

    override fun getOnlyOneButton(): Boolean {
        return false
    }

    override fun getPositiveButtonID(): Int {
        return R.id.add_external_user_invite_button
    }

    override fun getNegativeButtonID(): Int {
        return R.id.add_external_user_invite_close_button
    }

    override fun onPositiveButtonClicked() {
        listener.onInviteUserPositiveClick(externalUserEmail, externalUserConvID)
    }

    override fun onNegativeButtonClicked() {
        InviteExternalUserToGroupHelper.cancelInvite()
    }

    override fun fillInDetails(data: Intent) {
        externalUserEmail = data.getStringExtra(AddExternalUserHelperBase.Companion.xtraExternalUserEmail)
        // Both values may be null when the intent lacks the extras, and they are passed on
        // unchanged.
        externalUserConvID = data.getStringExtra(AddExternalUserHelperBase.Companion.xtraExternalConvId)

        val description = ApplicationBreeze2.getStr(R.string.group_addExternal_doesNotExist_description, externalUserEmail)
        view.findViewById<TextView>(R.id.add_external_user_invite_description).text = description
    }

    private var externalUserEmail: String? = ""
    private var externalUserConvID: String? = ""
}
