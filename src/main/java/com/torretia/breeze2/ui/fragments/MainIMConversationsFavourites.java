/*
 * Favourites conversation list: it passes the FAVOURITES search type to its base, reads the
 * favourites search sequence from phone state, finds the favourites empty view and offers a
 * context menu when the endpoint can archive chats or mark them unread.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.SLEnums;

import java.util.Objects;

public class MainIMConversationsFavourites extends MainIMConversationsBase {

	public MainIMConversationsFavourites( )
	{
		super(SLEnums.IMSearchType.FAVOURITES);
	}

    @Override
    protected long getSearchSequence( ECAPIPhoneState.IM im ) {
        return im.favourites.search_sequence;
    }

	@Override
	protected View findEmptyView() {
		View view = getView();
		// getView() is null before the view is created and after it is destroyed, so this fails at
		// once instead of inside findViewById.
		Objects.requireNonNull(view);
		return view.findViewById(R.id.favorites_empty_view);
	}

	@Override
	public boolean contextMenuExists()
	{
		return phoneState.endpoint.capabilities.enable_support_archiving_of_chats
				|| phoneState.endpoint.capabilities.enable_support_mark_chats_unread;
	}
}
