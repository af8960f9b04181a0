package com.torretia.breeze2.ui.fragments

import android.view.View
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIPhoneState
import com.torretia.breeze2.ecapi.SLEnums

/**
 * A class that extends MainIMConversationsBase, implementing the archived chat functionality.
 * This is the fragment used in ArchivedChats to display the archived conversations.
 */
class MainIMConversationsArchived : MainIMConversationsBase(SLEnums.IMSearchType.ARCHIVED) {
    /**
     * The archived list has its own search sequence, separate from the blocked one.
     */
    override fun getSearchSequence(im: ECAPIPhoneState.IM): Long {
        return im.archived.search_sequence
    }

    override fun findEmptyView(): View? {
        val view = view
        return view?.findViewById(R.id.archived_chats_empty_view)
    }

    /**
     * True, matching the ContextMenu that ArchivedChats creates.
     */
    override fun contextMenuExists(): Boolean {
        return true
    }
}
