/*
 * Creates a one-to-one conversation through a cached command and reports the outcome to the
 * callback. create() builds the command and registers this object as its listener, retry() sends a
 * request with the callback's number, and onCacheUpdated handles each result. create() must run
 * first, since the command is lateinit. Once an id is stored, later updates and retries do
 * nothing.
 */
package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.NumberWrap
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation
import com.torretia.breeze2.service.Logger

class AutoCreateCrossOrgDuologue(
    var callback:Callback
) : ECAPIRespCache.OnECAPICacheListener<IMNewConversation> {

    private lateinit var newConvCommand: ECAPIRespCache.CommandIMCreateOne2One<IMNewConversation>
    /**
     * Empty means no id yet; non-empty marks the work as done.
     */
    private var convId: String = ""


    interface Callback {
        fun onCrossOrgConvIdFetched(convId: String)
        fun getNumber(): NumberWrap?
        fun onCrossOrgDuologueCreationFailure(lastFailure: ECAPIResponse)
    }


    override fun onCacheUpdated(newData: IMNewConversation) {

        // ignore further updates once a conversation id is known
        if (convId.isNotEmpty()) {
            return
        }
        // On failure the listener stays registered, so a later retry can still deliver a result.
        if (!newData.isValid) {
            log("Not valid: ${newData.error_message} : ${newData.error_message}")
            callback.onCrossOrgDuologueCreationFailure(newData)
            return
        }


        convId = newData.convID
        callback.onCrossOrgConvIdFetched(newData.convID)
        newConvCommand.listenerUnregister(this) //done we can unregister
    }

    fun create() {
        // kick off the create
        newConvCommand = ECAPIRespCache.CommandIMCreateOne2One()
        newConvCommand.listenerRegister(this)
    }

    fun retry() {
        if (convId.isNotEmpty()) {
            return
        }
        // Stops a second request from being sent while one is pending.
        if (newConvCommand.isWaitingResponse) {
            log("Not retrying, waiting for response")
            return
        }
        val nw = callback.getNumber()
        // A null wrap or a null or empty number returns without calling the failure callback.
        if (nw == null || nw.number.isNullOrEmpty()) {
            log("number wrap: ${nw}is not valid")
            return
        }
        newConvCommand.makeRequest(nw)
    }

    private fun log(msg: String) {
        Logger.get().log(3, this::class.java.name, msg)
    }


}
