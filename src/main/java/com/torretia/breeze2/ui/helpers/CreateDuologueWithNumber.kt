package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.NumberWrap
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation

// Use this when creating a duologue from a number. It'll monitor the IM cache and
// once the info is available, you'll be notified
//
class CreateDuologueWithNumber(var callback: Callback) : CreateDuologueBase<NumberWrap>() {
    /**
     * A wrapper whose number is null or empty counts as no destination, so retry does nothing
     * until the callback supplies one.
     */
    override fun getRequiredField(): NumberWrap? {
        // is there a number?
        val number = callback.getNumber()
        if (number != null && !number.number.isNullOrEmpty()) {
            // yes
            return number
        }
        return null
    }

    override fun makeAttempt(field: NumberWrap) {
        newConvCommand?.makeRequest(field)
    }

    override fun onInvalidDataReceived(newData: IMNewConversation) {
        // Every invalid response is reported at once, so the caller learns of a failure without
        // waiting for the attempt limit.
        callback.onCrossOrgDuologueCreationFailure(newData as ECAPIResponse)
    }

    override fun onValidDataReceived(newData: IMNewConversation) {
        callback.onCrossOrgConvIdFetched(newData.convID)
    }

    /**
     * Reached once the single attempt is used. Failures have already been reported through
     * onInvalidDataReceived.
     */
    override fun creationFailed(lastFailure: ECAPIResponse?) {

    }

    /**
     * Allows one request per reset. reset sets the counter to zero so the caller can try again.
     */
    override var maxCreateAttempts: Int = 1

    override fun pauseAttempt(): Boolean {
        return false
    }

    interface Callback {
        // null if not available
        fun getNumber() : NumberWrap?
        fun onCrossOrgConvIdFetched(convId: String)
        fun onCrossOrgDuologueCreationFailure(lastFailure: ECAPIResponse)
    }
}
