/*
 * Shows an upgrade prompt when CallNotifier asks for it, with at most one open at a time.
 * showDialogWhenUpgrade checks the notifier's flag and calls upgradeDialogCancelled. It then uses
 * alreadyShowing as a guard, which the dialog's dismiss override resets. The upgrade button picks
 * a route from the account plan in StateTracker: a billing URL fetched through
 * BillingLinksUpdater, an email to the host's management address, or the pricing page with the
 * username appended. Both buttons disable themselves before acting, and "later" closes the dialog
 * after a short delay.
 */
package com.torretia.breeze2.ui.helpers

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.StateTracker
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.service.CallNotifier
import com.torretia.breeze2.service.Logger
import com.torretia.breeze2.ui.activities.BaseActivity

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class MeetingUpgradeDialog {
    companion object {

        /**
         * Process-wide flag set when a dialog opens and cleared only in the dialog's dismiss
         * override.
         */
        var alreadyShowing : Boolean = false

        // Asks the user if they want to upgrade, when the call notifier says the
        // upgrade dialog should be displayed. Only one dialog is shown at a time.
        @JvmStatic
        fun showDialogWhenUpgrade(activity: BaseActivity) {
            val ctx = activity as Context
            if (!CallNotifier.getInstance(ctx).isDisplayUpgradeDialog) {
                return
            }
            // This runs before the alreadyShowing check, so it happens even when no new dialog is
            // shown.
            CallNotifier.getInstance(ctx).upgradeDialogCancelled()

            if (alreadyShowing) {
                return
            }
            alreadyShowing = true

            log("Displaying meeting upgrade dialog")

            // Resetting the guard inside dismiss means every close path in this file, including
            // delayedDismiss and the billing callbacks, allows the next dialog.
            val o = object : Dialog(ctx) {
                override fun dismiss() {
                    super.dismiss()
                    alreadyShowing = false
                }
            }
            o.setContentView(R.layout.element_meeting_upgrade_dialog)

            // Get buttons of the dialog
            val upgradeButton = o.findViewById<View>(R.id.dialog_meeting_upgrade_button) as TextView
            val laterButton = o.findViewById<View>(R.id.dialog_meeting_maybe_button) as TextView

            // Set initial state ======================================================================
            val state = StateTracker.get()
            // The label uses the same can_upgrade_billing test as the first branch of the click
            // handler, so the text matches what a tap will do.
            upgradeButton.text = if (state.phoneState.account.plan.can_upgrade_billing) ApplicationBreeze2.getStr(R.string.upgradeNow_button) else ApplicationBreeze2.getStr(R.string.upgradeNowRequest_button)


            upgradeButton.setOnClickListener(object : View.OnClickListener {
                // Opens the billing link, the management email or the pricing page.
                override fun onClick(view: View) {

                    // Both buttons are disabled before any work, so a second tap cannot start
                    // another route while a billing URL is still being fetched.
                    upgradeButton.isEnabled = false
                    laterButton.isEnabled = false

                    log("Dialog meeting upgrade button pressed")
                    val state = StateTracker.get()
                    val phoneState = state.phoneState

                    if (phoneState.account.plan.can_upgrade_billing) {
                        // Can upgrade by self with a billing link. So launch it.
                        BillingLinksUpdater.getUpgradeBillingUpdater(object : BillingLinksUpdater.Callback {
                            // The dialog stays open until the URL request answers, and both
                            // success and failure close it before acting.
                            override fun onURLSuccess(url: String?) {
                                o.dismiss()
                                activity.linkToWebURL(url)
                            }

                            override fun onURLFailure(response: ECAPIResponse?) {
                                o.dismiss()
                                activity.showError(response, null)
                            }
                        }).getURL()

                    } else if (phoneState.account.plan.host.has_management_email) {
                        // The contact management email of the enterprise host is known
                        // Launch the email editor with the management email recipient
                        o.dismiss()
                        // The subject and body come from string resources, and the recipient is
                        // the host's management email.
                        activity.sendEmailto(phoneState.account.plan.host.management_email,
                                ApplicationBreeze2.getStr(R.string.upgradeNow_email_subject),
                                ApplicationBreeze2.getStr(R.string.upgradeNow_email_body)
                        )
                    } else {
                        // Just promote upgradeBilling URL
                        val UPGRADE_PATH = "https://vendor.example/pricing?utm_source=vendor&utm_medium=app&utm_content=upgrade"
                        val link = try {
                            UPGRADE_PATH + "&email=" + URLEncoder.encode(phoneState.account.username, "UTF-8")
                        } catch (e: UnsupportedEncodingException) {
                            // The JVM must support UTF-8, so this branch is not expected to run,
                            // and the checked exception is rethrown unchecked.
                            throw RuntimeException(e)
                        }
                        o.dismiss()
                        activity.linkToWebURL(link)
                    }
                }
            })

            laterButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    upgradeButton.isEnabled = false
                    laterButton.isEnabled = false

                    log("Dialog meeting meeting maybe later button pressed")
                    // Dismiss the dialog shortly after the click.
                    delayedDismiss(o)
                }
            })

            // Show the form
            o.show()

        }

        // Closes the dialog with a quick delay
        internal fun delayedDismiss(dialog: Dialog) {
            // The dismiss is posted to the main looper 100 ms later, and the disabled buttons
            // block further taps until then.
            Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, 100)
        }

        internal fun log(string: String) {
            // Messages are logged at level 3, tagged with the class's simple name.
            Logger.get().log(3, MeetingUpgradeDialog::class.java.simpleName, string)
        }
    }
}
