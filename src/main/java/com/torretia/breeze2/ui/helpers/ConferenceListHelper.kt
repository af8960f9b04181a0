/*
 * Keeps a process-wide copy of the scheduled conferences for a chosen time window and forwards
 * changes to at most one list listener and one detail listener. Registering either listener
 * registers the helper with StateTracker. Each state update whose subscription start matches the
 * chosen start and whose change sequence has grown triggers a conference-list cache request. The
 * cache callback rebuilds the list, tells the detail listener about a modification or removal of
 * its conference, then hands the list to the list listener. When both listeners are gone, the
 * state registration and the singleton are released, so the next get() builds a fresh instance.
 */
package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.StateListener
import com.torretia.breeze2.StateTracker
import com.torretia.breeze2.ecapi.ECAPICommands
import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIRespConferenceList
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.decor.data.FutureConferenceData
import com.torretia.breeze2.ecapi.exports.Ecapi
import java.util.Vector

class ConferenceListHelper : ECAPIRespCache.OnECAPICacheListener<ECAPIRespConferenceList>, StateListener {

    /**
     * Set on every non-null state update, before the window check; true while the status is
     * neither ACTIVE nor INACTIVE.
     */
    var isConferenceListLoading = false
    var listListener: ListListener? = null
    var detailListener: DetailListener? = null
    private var stateListenerRegistration: StateTracker.Registration? = null
    private val commandConferenceList = ECAPIRespCache.CommandConferenceList()
    /**
     * Highest state change sequence already requested; starting at -1 means the first matching
     * update with a sequence of 0 or more triggers a request.
     */
    private var changeSeq: Long = -1
    /**
     * Guarded by synchronized(this) in the cache callback and in fetchDetailConference; this same
     * Vector object is handed to the list listener on each update, and 20 is only the initial
     * capacity.
     */
    private val conferenceList = Vector<FutureConferenceData>(20)
    var detailConferenceID = ""
    /**
     * -1 means no modification has been reported yet for the current detail ID.
     */
    var detailConferenceModSeq: Long = -1
    /**
     * Both stay -1 until subscribe(startTime, endTime) runs; updateState compares the start
     * against the subscription start reported in the state.
     */
    var chosenStartTime: Long = -1
    var chosenEndTime: Long = -1


    init {
        // Registered in init, so cache results rebuild conferenceList even while no listener is
        // attached.
        commandConferenceList.listenerRegister(this)
    }

    fun subscribe(startTime: Long, endTime: Long) {
        this.chosenStartTime = startTime
        this.chosenEndTime = endTime
        ECAPICommands.get().actionConferenceListSubscribe(startTime, endTime)
    }

    /**
     * Resubscribes with the window saved by the last subscribe(startTime, endTime); before any
     * such call both values are -1.
     */
    fun subscribe() {
        ECAPICommands.get().actionConferenceListSubscribe(chosenStartTime, chosenEndTime)
    }

    fun unsubscribe() {
        ECAPICommands.get().actionConferenceListUnsubscribe()
    }

    /**
     * There are technically two listeners here, the list and detail listeners
     * We register/unregister each separately and release the state listener only when nobody is registered.
     */
    fun registerListListener(listener: ListListener) {
        // Replaces any previous list listener, since only one is held.
        listListener = listener
        registerStateListener()
    }

    fun unregisterListListener() {
        listListener = null
        unregisterStateListener()
    }

    /**
     * The detail listener needs an ID on registration. This ID is preserved and matched as constant.
     */
    fun registerDetailListener(listener: DetailListener, conference_id: String) {
        detailListener = listener
        // these are both resetting for a reason, this listener could get applied again...
        detailConferenceID = conference_id
        // Reset so that the first cache update containing the new ID always reports it through
        // onModificationSeqChanged.
        detailConferenceModSeq = -1
        registerStateListener()
    }

    fun unregisterDetailListener() {
        detailListener = null
        detailConferenceID = ""
        detailConferenceModSeq = -1
        unregisterStateListener()
    }

    private fun registerStateListener() {
        // The null check keeps one StateTracker registration shared by both listeners.
        if (stateListenerRegistration == null) {
            stateListenerRegistration = StateTracker.get().register(this, "ConferenceListHelper")
        }
    }

    private fun unregisterStateListener() {
        if (listListener == null && detailListener == null) {
            if (stateListenerRegistration != null) {
                StateTracker.get().unregister(stateListenerRegistration)
                stateListenerRegistration = null
            }
            // Clearing instance means get() builds a new helper next time, with changeSeq and the
            // window reset to -1; this object is no longer returned by get().
            if (instance != null) {
                instance = null
            }
        }
    }

    override fun updateState(decorator_state: StateDecorator?) {
        // Null states are ignored entirely, leaving the loading flag unchanged.
        if (decorator_state == null) {
            return
        }
        val status = decorator_state.scheduled_conferences.conference_list.status
        isConferenceListLoading = status.toInt() != Ecapi.ECAPIConferenceListStatus.ACTIVE.`val` && status.toInt() != Ecapi.ECAPIConferenceListStatus.INACTIVE.`val`
        // Updates for a different window are dropped, but only after the loading flag has been
        // set; while chosenStartTime is still -1, only a subscription start of -1 passes.
        if (decorator_state.scheduled_conferences.conference_list.subscription.start != chosenStartTime) {
            return
        }
        val change_seq = decorator_state.scheduled_conferences.conference_list.change_seq
        if (listListener != null || detailListener != null) {
            // Example: changeSeq 4 and an update with 5 cause a request and store 5, and a second
            // update with 5 does nothing. With no listeners, changeSeq is not advanced.
            if (change_seq > changeSeq) {
                commandConferenceList.makeRequest()
                changeSeq = change_seq
            }
        }
    }

    /*****************
     * Cache updates
     */
    override fun onCacheUpdated(newData: ECAPIRespConferenceList?) {
        // A null response or a null list leaves the previous conferenceList intact.
        if (newData?.list == null) {
            return
        }
        synchronized(this) {
            conferenceList.clear()
            var found = false
            for (conf in newData.list) {
                val data = FutureConferenceData(conf)
                conferenceList.addElement(data)
                if (detailListener != null && conf.id == detailConferenceID) {
                    // the conference was found
                    found = true
                    // this is a modification, and we should handle it
                    if (conf.modification_seq > detailConferenceModSeq) {
                        detailListener?.onModificationSeqChanged(data)
                        detailConferenceModSeq = conf.modification_seq
                    }
                }
            }
            // Fires on every cache update that lacks the ID while a detail listener is set, not
            // just the first.
            if (detailListener != null && !found) {
                // detail listener checks
                detailListener?.onConferenceRemoved()
            }

            // Called inside the lock with the live Vector, which the next cache update clears and
            // refills in place.
            listListener?.onConfListUpdated(conferenceList)
        }
    }
    /***************
     * Detail Listener support
     */
    fun fetchDetailConference(): FutureConferenceData? {
        // Without a detail listener, the search is skipped.
        if (detailListener == null) {
            return null
        }
        var conference: FutureConferenceData? = null
        synchronized(this) {
            for (elem in conferenceList) {
                if (elem.ecapiData.id == detailConferenceID) {
                    conference = elem
                    break
                }
            }
            // A missing conference also fires onConferenceRemoved, matching the cache-update path.
            if (conference == null) {
                detailListener?.onConferenceRemoved()
                return null
            }
        }
        return conference
    }

    fun isConfListLoading(): Boolean {
        // True only while the status reports loading and nothing is cached yet, so a reload over
        // an existing list reads as not loading.
        return isConferenceListLoading && conferenceList.isEmpty()
    }

    /**
     * Interface for the list detail support
     * Listener has to self-register via registerListListener
     * Second listener exists for detail activity support.
     */
    interface ListListener {
        fun onConfListUpdated(conf_list: Vector<FutureConferenceData>)
    }

    interface DetailListener {
        fun onModificationSeqChanged(conference: FutureConferenceData)
        fun onConferenceRemoved()
    }

    companion object {
        private var instance: ConferenceListHelper? = null

        /**
         * Creates the helper on first use, or again after unregisterStateListener has cleared it.
         */
        fun get(): ConferenceListHelper {
            if (instance != null) {
                return instance!!
            } else {
                instance = ConferenceListHelper()
                return instance!!
            }
        }
    }
}
