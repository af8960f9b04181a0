/*
 * Fills and drives the add-external-user dialog. The base class's showDialog calls fillInDetails
 * with the intent, which stores the user's uid, name and email and writes name, email,
 * organisation and a description into the view. The add button passes the stored values to the
 * listener before the base class fades the dialog out; cancel only fades it.
 */
package com.torretia.breeze2.ui.helpers

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R

class AddExternalUserAddHelper(view: View, var listener: OnPositiveClickListener) : AddExternalUserHelperBase(view) {
    interface OnPositiveClickListener {
        fun onAddUserPositiveClick(user_uid: String?, user_name: String?, email: String?)
    }

    override fun getOnlyOneButton(): Boolean {
        return false
    }

    override fun getPositiveButtonID(): Int {
        return R.id.add_external_user_add_button
    }

    override fun getNegativeButtonID(): Int {
        return R.id.add_external_user_cancel_button
    }

    override fun onPositiveButtonClicked() {
        listener.onAddUserPositiveClick(externalUserUid, externalUserName, externalUserEmail)
    }

    override fun onNegativeButtonClicked() {
        // intentionally empty
    }

    override fun fillInDetails(data: Intent) {
        // Missing extras come back as null, so the listener may receive null values.
        externalUserUid = data.getStringExtra(AddExternalUserHelperBase.Companion.xtraExternalUserUid)
        externalUserName = data.getStringExtra(AddExternalUserHelperBase.Companion.xtraExternalUserName)
        view.findViewById<TextView>(R.id.add_external_user_name).text = externalUserName

        externalUserEmail = data.getStringExtra(AddExternalUserHelperBase.Companion.xtraExternalUserEmail)
        view.findViewById<TextView>(R.id.add_external_user_email).text = externalUserEmail

        val orgName = data.getStringExtra(AddExternalUserHelperBase.Companion.xtraExternalUserOrgName)
        // The organisation row shows only for a non-empty name; null and empty both hide it, so a
        // reused view never keeps an older name.
        if (orgName != null) {
            if (!orgName.isEmpty()) {
                view.findViewById<View>(R.id.add_external_user_org_name_layout).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.add_external_user_org_name).text = orgName
            } else {
                view.findViewById<View>(R.id.add_external_user_org_name_layout).visibility = View.GONE
            }
        } else {
            view.findViewById<View>(R.id.add_external_user_org_name_layout).visibility = View.GONE
        }

        val description = ApplicationBreeze2.getStr(R.string.group_addExternal_description, externalUserName)
        view.findViewById<TextView>(R.id.add_external_user_description).text = description
    }

    /**
     * Empty until fillInDetails runs, so a press before that passes empty strings.
     */
    private var externalUserUid: String? = ""
    private var externalUserName: String? = ""
    private var externalUserEmail: String? = ""
}
