package com.torretia.breeze2.ui.fragments;

import com.torretia.breeze2.ecapi.decor.data.IMConversationSearchData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationSearchResultsCache;

/**
 * Subclass of MainRecents that is for sharing/forwarding to conversations.
 * The key difference is that conversations cannot be deleted.
 */
public class SearchRecents extends MainIMConversationsRecents {
    /**
     * Uses an adapter whose rows reflect whether sharing or forwarding to each conversation is
     * allowed.
     */
    @Override
    protected MainIMSearchBase.ConversationsAdapterBase<ConversationsAdapter.ViewHolder, IMConversationSearchData,
            IMConversationSearchResultsCache> makeConversationsAdapter() {
        return new SearchRecentsAdapter(this);
    }

    @Override
    protected void clearContacts() {
        // Forwarding / Search Recents cannot delete conversations.
    }

    /**
     * No context menu, so rows offer no delete or other per-conversation actions here.
     */
    @Override
    public boolean contextMenuExists() { return false; }

    /**
     * State only used when forwarding in order to mark the selected target conversation.
     */
    public String forwardingTargetConvId;

    /**
     * Sets a conversation ID on which to show the selected tick.
     * @param convID the conversation ID on which to show the tick
     */
    public void setForwardingTargetConvId(String convID) {
        // Every row is rebound so the old target's tick is cleared and the new one's is shown.
        this.forwardingTargetConvId = convID;
        mAdapter.notifyDataSetChanged();
    }


}
