package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIRespCache.CommandIMMemberSingle
import com.torretia.breeze2.ecapi.ECAPIRespCache.CommandIMMembersAll
import com.torretia.breeze2.ecapi.decor.data.IMMemberData
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail
import com.torretia.breeze2.ecapi.decor.response.IMMembers

/**
 * Merges results from the all-members and single-member caches into one listener callback.
 */
class IMMembersUpdater(var listener: IMMembersUpdateListener) : ECAPIRespCache.OnECAPICacheListener<IMMembers?> {
    interface IMMembersUpdateListener {
        /**
         * The returned Boolean is ignored here.
         */
        fun onIMMembersUpdated(newData: IMMembers?): Boolean
    }

    var cacheMembersAll: CommandIMMembersAll<IMMembers> = CommandIMMembersAll()
    var cacheMemberSingle: CommandIMMemberSingle<IMMembers> = CommandIMMemberSingle()

    // maintain a set of requested keys, and dont allow the same key to be requested twice (i.e. cache that the member does not exist)
    var previousKeys: Set<String> = emptySet()

    var imConvDetail: IMConversationDetail = IMConversationDetail()

    init {
        cacheMembersAll.listenerRegister(this)
        cacheMemberSingle.listenerRegister(this)
    }

    override fun onCacheUpdated(newData: IMMembers?) {
        listener.onIMMembersUpdated(newData)
    }

    fun cleanup() {
        cacheMembersAll.onDestroy()
        cacheMemberSingle.onDestroy()
    }

    /**
     * Returns null while data is missing and triggers a fetch; callers should ask again after
     * onIMMembersUpdated.
     */
    fun getMemberData(convID: String, index: Long): IMMemberData? {
        if (cacheMembersAll.responseData == null) {
            requestMember(convID, index)
            return null
        }

        val member: IMMemberData? = cacheMembersAll.responseData.data.get(index)

        // oh well, we at least tried to get it
        if (member == null) {
            requestMember(convID, index)
        }

        return member
    }

    fun refresh(convID: String) {
        cacheMembersAll.makeRequest(convID, 0)
    }

    /**
     * Requests are keyed by conversation id only, so within one conversation a single-member
     * request is made at most once until onConversationDetail resets the set.
     */
    fun requestMember(convID: String, startFrom: Long) {
        if(previousKeys.contains(convID)) {
            return
        }

        cacheMemberSingle.makeRequest(convID,startFrom)

        // Record the key so the same request is not made again.
        previousKeys = previousKeys + convID
    }

    // called by parent when details of the conversation have been fetched.
    // If the conversation or its change_seq differs, reset the previousKeys so requests can be made again.
    fun onConversationDetail(newData: IMConversationDetail) {
        // Any change in conversation id or change_seq clears the set, allowing members to be
        // requested again.
        if(!imConvDetail.conversation_id.equals(newData.conversation_id) || imConvDetail.change_seq != newData.change_seq) {
            // the conversation has changed, or the change_seq has changed; we likely want to re-attempt the requests!
            previousKeys = emptySet()
        }

        imConvDetail = newData
    }
}
