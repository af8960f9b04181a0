package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation

// Use this when creating a duologue from an email address. It'll monitor the IM cache and
// once the convId is stored, your callback will be triggered
//
class CreateDuologueWithEmail(var callback: Callback) : CreateDuologueBase<String>() {
    /**
     * An empty email is treated the same as a missing one, so no request is made for it.
     */
    override fun getRequiredField(): String? {
        // is there an email?
        val email = callback.getContactEmail()
        if (email != null && email.isNotEmpty()) {
            // yes
            return email
        }
        return null
    }

    override fun makeAttempt(field: String) {
        newConvCommand?.makeRequest(field)
    }

    override fun onInvalidDataReceived(newData: IMNewConversation) {
        // Each invalid response is passed straight to the callback, so the caller hears about
        // every failed attempt, not just the final one.
        callback.onDuologueCreationWithEmailFailure(newData as ECAPIResponse)
    }

    override fun onValidDataReceived(newData: IMNewConversation) {
        callback.onContactConvId(newData.convID)
    }

    /**
     * After the single allowed attempt, further retries call this and do nothing.
     */
    override fun creationFailed(lastFailure: ECAPIResponse?) {

    }


    /**
     * Allows one request per reset. Another retry after an invalid response ends in
     * creationFailed.
     */
    override var maxCreateAttempts: Int = 1

    override fun pauseAttempt(): Boolean {
        return false
    }

    interface Callback {
        // null if not available
        fun getContactEmail() : String?
        fun onContactConvId(convId: String)
        fun onDuologueCreationWithEmailFailure(lastFailure: ECAPIResponse)
    }
}
