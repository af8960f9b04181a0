/*
 * Queues conversation commands (archive, mute, mark read and others) until the phone state knows
 * the conversation, then sends each one once through ECAPICommands. addConv creates an Action,
 * whose init registers it with StateTracker and holds a SubscriptionManager lock subscribed to the
 * conversation. On each state update the Action checks that the conversation is known with a
 * change sequence other than -1, then sends its command. On a response, or straight after posting
 * for MARK_READ, it unregisters, releases the lock and removes itself from its type's pending map.
 */
package com.torretia.breeze2.ui.helpers

import android.os.Handler
import com.torretia.breeze2.StateListener
import com.torretia.breeze2.StateTracker
import com.torretia.breeze2.ecapi.ECAPICommands
import com.torretia.breeze2.ecapi.ECAPIResponse
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.service.Logger
import com.torretia.breeze2.service.SubscriptionManager

object PostSubscriptionAction {

    /**
     * Each constant owns its own map, so one convID can be pending under several types at once;
     * within a type, a second addConv replaces the stored Action.
     */
    enum class ActionType {
        ARCHIVE {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                ECAPICommands.get().actionIMArchiveConversation(convID, respHandler)
            }
        },
        UNARCHIVE {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                ECAPICommands.get().actionIMUnarchiveConversation(convID, respHandler)
            }
        },
        MARK_UNREAD {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                ECAPICommands.get().actionIMUnreadConversation(convID, respHandler)
            }
        },
        MARK_READ {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                // MARK_READ passes no response handler. Its Action never sees onSuccess or
                // onError, so the Action releases itself once the command is sent.
                ECAPICommands.get().actionIMReadConversation(convID)
            }
        },
        MUTE {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                ECAPICommands.get().actionIMSetMuted(convID, true, respHandler)
            }
        },
        UNMUTE {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                ECAPICommands.get().actionIMSetMuted(convID, false, respHandler)
            }
        },
        INVITE {
            private val pendingConversations = HashMap<String, Action>()
            override fun getPendingConversations(): HashMap<String, Action> = pendingConversations
            override fun doAction(convID: String, respHandler: Handler) {
                ECAPICommands.get().actionIMDuologueInvite(convID, true, respHandler)
            }
        };

        fun addConv(convID: String) {
            // Constructing the Action is what starts it: init registers it and subscribes, so no
            // further call is needed.
            getPendingConversations()[convID] = Action(convID, this)
        }

        /**
         * Returns the removed Action, or null if none was pending.
         */
        fun removeConv(convID: String) = getPendingConversations().remove(convID)

        abstract fun getPendingConversations(): HashMap<String, Action>

        abstract fun doAction(convID: String, respHandler: Handler)
    }

    class Action(val convID: String, val actionType: ActionType) : StateListener {

        private var registration: StateTracker.Registration? = null
        private var subscriptionLock: SubscriptionManager.SubscriptionLock? = null
        /**
         * updateState runs on every state change, so this flag keeps the command from being sent
         * more than once.
         */
        private var actionSent: Boolean = false
        private val actionHandler: SimpleECAPIResponseHandler<ECAPIResponse>

        init {
            registration = StateTracker.get()
                .register(
                    this,
                    "PostSubscriptionActions_" + actionType.name + "_" + convID
                )
            subscriptionLock = SubscriptionManager.get().newLock(false)
            subscriptionLock!!.subscribe(convID)
            subscriptionLock!!.start()

            // Success and error take the same cleanup path and differ only in the logged text.
            actionHandler = SimpleECAPIResponseHandler(object :
                SimpleECAPIResponseHandler.Callback<ECAPIResponse> {
                override fun onSuccess(resp: ECAPIResponse?) {
                    log("SUCCESS Action: " + actionType.name + " on " + convID)
                    unsubscribe()
                    actionType.removeConv(convID)
                }

                override fun onError(resp: ECAPIResponse?) {
                    log("FAILED Action: " + actionType.name + " on " + convID)
                    unsubscribe()
                    actionType.removeConv(convID)
                }
            })
        }

        override fun updateState(phoneState: StateDecorator?) {
            if (phoneState != null &&
                phoneState.isIMConversationKnown(convID)
            ) {
                val seq = phoneState.getIMConversationChangeSeq(convID)
                if (seq == -1L) {
                    //still waiting for ECAPI to update so try again next time the state updates
                    return
                }
                if (!actionSent) {
                    actionType.doAction(convID, actionHandler)
                    actionSent = true
                    // Cleanup is posted to actionHandler, so it runs later on that handler's
                    // looper rather than inside this updateState call.
                    if (actionType == ActionType.MARK_READ) {
                        actionHandler.post {
                            unsubscribe()
                            actionType.removeConv(convID)
                        }
                    }
                }
            }
        }

        private fun unsubscribe() {
            // A null registration means cleanup has already run, which makes a second call a
            // no-op.
            if (registration == null) return
            StateTracker.get().unregister(registration)
            registration = null
            val subLock = subscriptionLock ?: return
            subLock.unsubscribe()
            subLock.stop()
            subscriptionLock = null
        }

        private fun log(msg: String) {
            // Logs at level 3 under a tag that includes the action type name.
            Logger.get().log(3, "PostSubscriptionAction_" + actionType.name, msg)
        }
    }
}
