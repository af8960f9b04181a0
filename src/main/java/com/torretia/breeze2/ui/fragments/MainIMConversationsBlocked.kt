package com.torretia.breeze2.ui.fragments

import android.view.View
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIPhoneState
import com.torretia.breeze2.ecapi.SLEnums

/**
 * A class that extends MainIMConversationsBase, implementing the blocked chat functionality.
 * This is the fragment used in BlockedChats to display the blocked conversations.
 */
class MainIMConversationsBlocked : MainIMConversationsBase(SLEnums.IMSearchType.BLOCKED) {
    /**
     * The blocked list has its own search sequence, separate from the archived one.
     */
    override fun getSearchSequence(im: ECAPIPhoneState.IM): Long {
        return im.blocked.search_sequence
    }

    override fun findEmptyView(): View? {
        val view = view
        return view?.findViewById(R.id.blocked_chats_empty_view)
    }

    /**
     * False, because BlockedChats creates no context menu.
     */
    override fun contextMenuExists(): Boolean {
        return false
    }
}
