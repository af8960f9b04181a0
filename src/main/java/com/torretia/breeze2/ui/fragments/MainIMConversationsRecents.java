/*
 * Recents conversation list: it passes the ALL search type to its base, takes the sequence from
 * the "all" search and uses the conversations empty view. Its context menu depends on the same two
 * capabilities as the favourites list.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.SLEnums;

import java.util.Objects;

public class MainIMConversationsRecents extends MainIMConversationsBase {

	public MainIMConversationsRecents( )
	{
		super(SLEnums.IMSearchType.ALL);
	}

    @Override
    protected long getSearchSequence( ECAPIPhoneState.IM im ) {
        return im.all.search_sequence;
    }

	@Override
	protected View findEmptyView() {
		View view = getView();
		// getView() is null outside the view's lifetime, so a call made then fails here at once.
		Objects.requireNonNull(view);
		return view.findViewById(R.id.conversations_empty_view);
	}

	@Override
	public boolean contextMenuExists()
	{
		return phoneState.endpoint.capabilities.enable_support_archiving_of_chats
				|| phoneState.endpoint.capabilities.enable_support_mark_chats_unread;
	}
}
