/*
 * Creates a one-to-one conversation through the IM cache and retries up to a limit. create
 * registers this object on a new CommandIMCreateOne2One command and must run before retry, since
 * subclasses send requests through newConvCommand. retry and reset act only while convId is empty.
 * Once onCacheUpdated stores a valid id, the listener is unregistered. Subclasses supply the
 * destination, the request, the limit, a pause check and the callbacks.
 */
package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation
import com.torretia.breeze2.service.Logger

// Use this when creating a duologue. It'll monitor the IM cache and
// once the info is available, you'll be notified
//
abstract class CreateDuologueBase<T> : ECAPIRespCache.OnECAPICacheListener<IMNewConversation> {
    var attempts: Int = 0
    var lastFailure: ECAPIResponse? = null
    var newConvCommand: ECAPIRespCache.CommandIMCreateOne2One<IMNewConversation>? = null
    var convId = ""

    abstract fun getRequiredField(): T?
    abstract fun makeAttempt(field: T)
    abstract fun creationFailed(lastFailure: ECAPIResponse?)

    abstract fun onInvalidDataReceived(newData: IMNewConversation)
    abstract fun onValidDataReceived(newData: IMNewConversation)

    abstract var maxCreateAttempts: Int
    abstract fun pauseAttempt() : Boolean

    override fun onCacheUpdated(newData: IMNewConversation) {
        // has a valid response been received
        log("Conversation created")
        // A stored convId means success was already handled, so later updates are ignored.
        if (convId.isNotEmpty()) {
            return
        }

        if (!newData.isValid) {
            log("Not valid: " + newData.error_message + " : " + newData.error_message)
            // The listener stays registered after a failure, so the result of a later retry still
            // arrives here.
            this.lastFailure = newData as ECAPIResponse
            onInvalidDataReceived(newData)
            return
        } else {
            // valid
            convId = newData.convID
            onValidDataReceived(newData)

            newConvCommand?.listenerUnregister(this)
            return
        }
    }

    fun create() {
        newConvCommand = ECAPIRespCache.CommandIMCreateOne2One<IMNewConversation>()
        newConvCommand?.listenerRegister(this)
    }

    fun retry() {
        if (convId.isNotEmpty()) {
            // already have convID
            return
        }

        val command = this.newConvCommand
        // A request that is still outstanding is not duplicated.
        if (command != null && command.isWaitingResponse) {
            // an outstanding request, wait
            log("Not retrying, waiting for response")
            return
        }

        if (pauseAttempt()) {
            log("Not retrying, paused")
            return
        }

        var existingNumber = getRequiredField()
        // With no destination yet, nothing is sent and no attempt is counted.
        if (existingNumber != null) {
            // we have a destination... right now
            if (attempts++ < maxCreateAttempts) {
                makeAttempt(existingNumber)
            } else {
                // have exceeded retries
                creationFailed(this.lastFailure)
            }
        }
    }

    fun reset() {
        if (convId.isNotEmpty()) {
            // already have convID
            return
        }

        // Clearing the counter restores the full attempt allowance before an immediate retry.
        attempts = 0
        retry()
    }

    fun log(msg: String) {
        Logger.get().log(3, this.javaClass.name, msg)
    }
}
