/*
 * Forwards the message at srcIndex from a source conversation to a destination once the
 * destination's conversation detail reports can_forward_to. setup must run first: it fills the
 * lateinit ids, registers with StateTracker, subscribes to the source conversation when it differs
 * from the destination, and listens on a conversation-detail cache command. State updates trigger
 * detail requests for the destination. A permitting detail drops the state registration and cache
 * listener, then sends a single forward action. Either response releases the source subscription,
 * and an error also reports failure to the callback.
 */
package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.StateListener
import com.torretia.breeze2.StateTracker
import com.torretia.breeze2.ecapi.ECAPICommands
import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail
import com.torretia.breeze2.service.Logger
import com.torretia.breeze2.service.SubscriptionManager

class ForwardMessageHelper(val callback: Callback) : StateListener, ECAPIRespCache.OnECAPICacheListener<IMConversationDetail> {

    interface Callback {
        fun forwardingFailed()
    }

    /**
     * Both ids are read in updateState and onCacheUpdated, so setup must run before those
     * callbacks arrive.
     */
    private lateinit var dstConvid: String
    private lateinit var srcConvid: String
    private var srcIndex: Long = -1

    private var registration: StateTracker.Registration? = null

    private var cacheDstConvCommand : ECAPIRespCache.CommandIMConversationDetail<IMConversationDetail>? = null

    private var isDestroyed: Boolean = false

    private var hasMadeImDetailRequest = false
    /**
     * Latest destination detail; its change_seq decides whether a newer state warrants another
     * request.
     */
    private var dstConvImDetail: IMConversationDetail? = null

    private var srcConvSubscriptionLock: SubscriptionManager.SubscriptionLock? = null

    fun setup(srcConvid: String, dstConvid: String, srcIndex: Long) {
        this.srcConvid = srcConvid
        this.dstConvid = dstConvid
        this.srcIndex = srcIndex

        registration = StateTracker.get().register(this, "ForwardMessageHelper")

        // For a forward within one conversation no lock is taken, so unsubscribeSrcConv later
        // returns at once.
        if (srcConvid != dstConvid) {
            srcConvSubscriptionLock = SubscriptionManager.get().newLock(false)
            srcConvSubscriptionLock?.subscribe(srcConvid)
            srcConvSubscriptionLock?.start()
        }

        cacheDstConvCommand = ECAPIRespCache.CommandIMConversationDetail()
        cacheDstConvCommand!!.listenerRegister(this)
    }

    fun onDestroy() {
        // Set first so any state update arriving during teardown is ignored.
        isDestroyed = true
        registration?.let { StateTracker.get().unregister(it) }

        cacheDstConvCommand?.listenerUnregister(this)
        cacheDstConvCommand?.onDestroy()

        if(srcConvSubscriptionLock != null) {
            unsubscribeSrcConv()
        }
    }

    override fun updateState(state: StateDecorator?) {
        if (state == null || isDestroyed) {
            return
        }
        if (state.isIMConversationKnown(srcConvid) && state.isIMConversationKnown(dstConvid)) {
            val dstConvChangeSeq = state.getIMConversationChangeSeq(dstConvid)
            if (dstConvChangeSeq == -1L) {
                // we don't know the change seq of the dst conv; this indicates the subscription has returned a "stub"; in this case "hasMadeImDetailRequest" will be set when we get the real "full" stub.
                return
            }
            // Skip while a request is outstanding with no detail yet, or while the detail is
            // already current. For example, with detail change_seq 5, state seq 5 skips but state
            // seq 6 re-requests.
            if (hasMadeImDetailRequest && (dstConvImDetail == null || dstConvChangeSeq <= dstConvImDetail!!.change_seq!!)) {
                return
            }
            cacheDstConvCommand?.makeRequest(dstConvid)
            hasMadeImDetailRequest = true
        }
    }

    override fun onCacheUpdated(newData: IMConversationDetail?) {
        // Responses without conversation data leave dstConvImDetail unchanged.
        if (newData == null || newData.conversationData == null) {
            return
        }
        dstConvImDetail = newData
        // When forwarding is not allowed, the helper keeps listening, and a later higher
        // change_seq leads to a fresh request.
        if (newData.can_forward_to) {
            // Unregistering and nulling the command stop further detail requests, so the forward
            // action is sent only once.
            StateTracker.get().unregister(registration)
            registration = null

            cacheDstConvCommand?.listenerUnregister(this)
            cacheDstConvCommand = null

            val command = ECAPICommands.get()

            command.actionIMForwardMessage(srcConvid, dstConvid, srcIndex,
                    SimpleECAPIResponseHandler(object : SimpleECAPIResponseHandler.Callback<ECAPIResponse> {
                        override fun onSuccess(response: ECAPIResponse) {
                            log("Forwarding message "+srcIndex+" from "+srcConvid+" to "+dstConvid+" successful")
                            unsubscribeSrcConv()

                        }

                        override fun onError(response: ECAPIResponse) {
                            log("Forwarding message "+srcIndex+" from "+srcConvid+" to "+dstConvid+" failed")
                            unsubscribeSrcConv()
                            callback.forwardingFailed()
                        }

                    }))
        }
    }

    private fun unsubscribeSrcConv() {
        // This guard lets onDestroy and both response handlers call it in any order without a
        // second unsubscribe.
        if(srcConvSubscriptionLock == null) return

        srcConvSubscriptionLock?.unsubscribe()
        srcConvSubscriptionLock?.stop()
        srcConvSubscriptionLock = null
    }

    private fun log(string: String) {
        Logger.get().log(3, "ForwardMessageHelper", string)
    }
}
