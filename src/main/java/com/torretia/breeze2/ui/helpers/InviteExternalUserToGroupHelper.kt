/*
 * Holds an email and number saved by saveDetails and uses them to create a cross-organisation
 * duologue through CreateDuologueWithNumber, acting as its callback. sendInvite must be called
 * with the same email that was saved, or it fails at once with a null failure. A fetched
 * conversation id is queued for the INVITE post-subscription action. A failure goes to the
 * listener, and both outcomes clear the saved details.
 */
package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIRespContactBase
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.NumberWrap
import com.torretia.breeze2.service.Logger

object InviteExternalUserToGroupHelper : CreateDuologueWithNumber.Callback {
    private var dialHintEmail: String? = null
    private var dialHintNumber: NumberWrap? = null
    private var mListener: Listener? = null

    fun saveDetails(email: String, number: ECAPIRespContactBase.Number) {
        dialHintEmail = email
        dialHintNumber = NumberWrap(number)
    }

    fun sendInvite(email: String, listener: Listener) {
        // For example, after saving "a@x", sendInvite("b@x") reports failure without creating
        // anything.
        if ((dialHintEmail != email) || (dialHintNumber == null)) {
            log("Early return from sendInvite()")
            listener.onInviteFailed(null)
            return
        }

        mListener = listener
        // The helper reads the number back through getNumber on this object.
        val helper = CreateDuologueWithNumber(this)
        helper.create()
        helper.retry()
    }

    fun cancelInvite() {
        clearAll()
    }

    override fun onCrossOrgConvIdFetched(convId: String) {
        PostSubscriptionAction.ActionType.INVITE.addConv(convId)
        clearAll()
    }

    override fun onCrossOrgDuologueCreationFailure(lastFailure: ECAPIResponse) {
        log("Duologue creation failed")
        mListener?.onInviteFailed(lastFailure)
        clearAll()
    }

    override fun getNumber(): NumberWrap? = dialHintNumber

    /**
     * mListener is left set until the next sendInvite replaces it.
     */
    private fun clearAll() {
        dialHintEmail = null
        dialHintNumber = null
    }

    private fun log(msg: String?) {
        Logger.get().log(3, "InviteExternalUserToGroupHelper", msg)
    }

    interface Listener {
        fun onInviteFailed(failure: ECAPIResponse?)
    }
}
