/*
 * Shows share and forward targets using the standard conversation row, but only lets the user pick
 * conversations that can receive content. While binding a row, the holder decides whether the
 * conversation can be sent to, then hides the unread count, time and muted icon. In forward mode
 * it shows a tick on the row whose ID matches the fragment's forwarding target. Rows that cannot
 * be sent to are dimmed, and clicks on them are ignored.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.data.IMConversationSearchData;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.activities.SearchView;

class SearchRecentsAdapter extends ConversationsAdapter {

    public SearchRecentsAdapter(SearchRecents owner) {
        super(owner);
    }

    @Override
    public ConversationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.element_imconv, parent, false);
        return new ShareSearchViewHolder(view, this);
    }

    private class ShareSearchViewHolder extends ConversationsAdapter.ViewHolder {

        static final float ALPHA_NON_ATTACHMENTS = 0.35f;
        private boolean canSend;

        public ShareSearchViewHolder(View view, SearchRecentsAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void updateFromData(IMConversationSearchData updatedDisplay) {
            // This is set before the base binding runs, so any getAlpha call made during it sees
            // this row's value rather than the value from the last row bound to this reused
            // holder.
            canSend = canShareOrForward(updatedDisplay);
            super.updateFromData(updatedDisplay);
            unreadCountLayout.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            mutedIcon.setVisibility(View.GONE);
            SearchRecents owner = (SearchRecents) adapter.owner;
            if (owner == null)
                throw new RuntimeException("SearchRecents fragment is null");
            SearchView activity = (SearchView) owner.getActivity();
            if (activity == null)
                throw new RuntimeException("SearchView activity is null");
            if (activity.getSearchMode() == SearchView.SearchViewMode.FORWARD_MESSAGE) {

                forwardingTargetFrame.setVisibility(View.VISIBLE);
                // The tick shows only when the conversation's ID matches the stored target. While
                // no target is set (null), every row shows as unselected.
                if (owner.forwardingTargetConvId != null && owner.forwardingTargetConvId.matches(convID)) {
                    forwardingTargetSelected.setVisibility(View.VISIBLE);
                    forwardingTargetUnselected.setVisibility(View.GONE);
                }
                else {
                    forwardingTargetUnselected.setVisibility(View.VISIBLE);
                    forwardingTargetSelected.setVisibility(View.GONE);
                }
            } else {
                forwardingTargetFrame.setVisibility(View.GONE);
            }
        }

        @Override
        protected float getAlpha(IMConversationSearchData conv) {
            // Rows that cannot be sent to are drawn at 35% opacity; rows that can are fully
            // opaque.
            return canSend ? 1f : ALPHA_NON_ATTACHMENTS;
        }

        /**
         * A group qualifies only if it is active and this member's acceptance is not pending. A
         * duologue qualifies only if its avatar type is USER. A null type or any other type gives
         * false.
         */
        private boolean canShareOrForward(IMConversationSearchData conversation) {
            if (conversation.convType == null) return false;
            switch (conversation.convType) {
                case GROUP:
                    return conversation.isActive &&
                            !conversation.hasMemberFlag(MessageTypes.ImMemberFlags.PENDING_ACCEPTANCE);
                case DUOLOGUE:
                    return conversation.avatarData.type == MessageTypes.ContactEntityType.USER;
            }
            return false;
        }

        @Override
        public void onClick(View view) {
            // Clicks on rows that cannot receive are logged and dropped, so the base click
            // handling never runs for them.
            if (!canSend) {
                SearchRecentsAdapter.this.owner.log("Cannot send attachment or forward message to conversation");
            } else
                super.onClick(view);
        }
    }
}
