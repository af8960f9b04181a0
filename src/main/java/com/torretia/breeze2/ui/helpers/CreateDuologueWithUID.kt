/*
 * Supplies the callback's user UID as the required String field of a CreateDuologueBase and passes
 * each outcome back to that Callback. Retries run on the callback's handler, and attempts pause
 * while the callback reports it is not started.
 */
package com.torretia.breeze2.ui.helpers

import android.os.Handler
import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation

class CreateDuologueWithUID(var callback: Callback, override var maxCreateAttempts: Int, var hideConversation: Boolean) :
        CreateDuologueBase<String>() {
    override fun getRequiredField(): String? {
            val userUID = callback.userUID
            // A null UID and an empty UID both give null, so an empty string is never returned as
            // the field.
            return if (userUID?.isNotEmpty() == true) {
                userUID
            } else null
        }

    override fun onInvalidDataReceived(newData: IMNewConversation) {
        // If tempHandler is null, nothing is posted and no retry happens.
        callback.tempHandler?.post { this.retry() }
    }

    override fun onValidDataReceived(newData: IMNewConversation) {
        callback.setConvId(convId)
    }

    override fun pauseAttempt() : Boolean {
        return !callback.isStarted
    }

    override fun makeAttempt(field: String) {
        val command = newConvCommand
        // When newConvCommand is null, the attempt does nothing.
        if (command != null) {
            command.makeRequest(field, hideConversation)
        }
    }

    public override fun creationFailed(lastFailure: ECAPIResponse?) {
        callback.onAutoCreateDuologueFailed(lastFailure)
    }

    interface Callback {
        fun setConvId(convId: String)
        val userUID: String?
        fun onAutoCreateDuologueFailed(lastFailure: ECAPIResponse?)
        val tempHandler: Handler?
        val isStarted: Boolean
    }
}
