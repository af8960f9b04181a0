/*
 * Base for conversation-list fragments: it supplies the adapter and fetcher that the generic
 * search base needs, and tracks one selected or swiped conversation row. The public selection
 * fields are shared with the adapter's rows. Context menu items queue an action for the selected
 * conversation, then dismiss the menu, which clears the selection and redraws the list. Resume,
 * hide, stop and drag events animate a swiped row back or clear the selected ID.
 */
package com.torretia.breeze2.ui.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.data.IMConversationSearchData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationSearchResultsCache;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.helpers.PostSubscriptionAction;

import java.util.ArrayList;

public abstract class MainIMConversationsBase extends MainIMSearchBase<IMConversationSearchData, IMConversationSearchResultsCache>
{
	public interface OnFragmentInteractionListener {
		void imConversationShow(String convID, MessageTypes.ImConversationType convType, String titleHint, long imMessageID, boolean isInactiveGroup);
		void onCall(NumberWrap dialable, boolean chooseExternal);
		void onNonEmptyConversationList();
		void createConvContextMenu(ArrayList<String> ids);
		boolean isConvContextMenuVisible();
		void dismissConvContextMenu();
		void imConversationShowInfo(String convID);
	}

	/**
	 * An empty string means no conversation is selected.
	 */
	public String selectedConversationID = "";
	/**
	 * The row that is swiped or selected; onResume clears it along with the ID.
	 */
	public ConversationsAdapter.ViewHolder selectedConversationViewHolder = null;
	public boolean selectedConversationSwipeClosable = false;
	public boolean inLongClick;

	protected MainIMConversationsBase(SLEnums.IMSearchType searchType) {
		super(searchType);
	}

	public void onConversationClick(String convID, MessageTypes.ImConversationType convType, String titleHint, boolean isInactiveGroup) {
		if(mListener == null) {
			loge(" my listener is null!");
		} else {
			// The message ID is always passed as -1 from here.
			mListener.imConversationShow(convID, convType, titleHint, -1, isInactiveGroup);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A row still selected on return means the user left mid-swipe, so the list is redrawn,
		// scrolling is enabled again and the selection is dropped.
		if(selectedConversationViewHolder != null) {
			getRecyclerView().invalidate();
			refreshView();
			setRecyclerViewScrolledEnabled(true);
			selectedConversationID = "";
			selectedConversationViewHolder = null;
		}
	}

	//Implement ListFetcherFactory API
	@Override
	protected ConversationsAdapterBase<ConversationsAdapter.ViewHolder, IMConversationSearchData, IMConversationSearchResultsCache> 
	    makeConversationsAdapter()
	{
		return new ConversationsAdapter(this);
	}

	@Override
	protected ECAPIRespCache.CommandIMSearchLists<IMConversationSearchResultsCache> makeFetcher() {
		// The fetcher uses the search type given to the constructor, so each subclass fetches its
		// own list.
		return new ECAPIRespCache.CommandIMSearchLists<>(
				searchType,
				IMConversationSearchResultsCache.factory
		);
	}

	/*Context Menu handler*/
	public boolean onContextItemSelected(int menuid)
	{
		// Each action queues the selected ID before dismissing, because dismissConvContextMenu
		// resets selectedConversationID to "", and reversing the order would queue an empty ID.
		if (menuid == R.id.context_menu_conversations_overlay) {
			dismissConvContextMenu();
		} else
		if (menuid == R.id.context_menu_conversations_unread) {
			PostSubscriptionAction.ActionType.MARK_UNREAD.addConv(selectedConversationID);
			dismissConvContextMenu();
		} else
		if (menuid == R.id.context_menu_conversations_archive) {
			PostSubscriptionAction.ActionType.ARCHIVE.addConv(selectedConversationID);
			dismissConvContextMenu();
		} else
		if (menuid == R.id.context_menu_conversations_unarchive) {
			PostSubscriptionAction.ActionType.UNARCHIVE.addConv(selectedConversationID);
			dismissConvContextMenu();
		} else
		if (menuid == R.id.context_menu_conversations_mute) {
			PostSubscriptionAction.ActionType.MUTE.addConv(selectedConversationID);
			dismissConvContextMenu();
		} else
		if (menuid == R.id.context_menu_conversations_unmute) {
			PostSubscriptionAction.ActionType.UNMUTE.addConv(selectedConversationID);
			dismissConvContextMenu();
		} else
			return false;
		// false, returned above for any other ID, tells the caller the item was not handled here.
		return true;
	}

	/**
	 * The row is redrawn only after the selection and long-click flag are cleared, so it no longer
	 * shows as selected.
	 */
	private void dismissConvContextMenu() {
		if(mListener != null) {
			mListener.dismissConvContextMenu();
		}
		selectedConversationID = "";
		inLongClick = false;
		refreshView();
	}

	public void setInLongClick(boolean val) {
		inLongClick = val;
	}

	public abstract boolean contextMenuExists();

	public void setRecyclerViewScrolledEnabled(boolean b) {
		// The recycler view is null until the view exists, and then the call is skipped.
		if (getRecyclerView() != null) {
			getRecyclerView().setScrollEnabled(b);
		}
	}

	@Override
	public void onScrollStateChanged(int newState) {
		// Only the start of a drag sends a swiped row back; other scroll states are ignored.
		if( newState == RecyclerView.SCROLL_STATE_DRAGGING ) {
			if (selectedConversationViewHolder != null)
				selectedConversationViewHolder.startTrackBackAnimationFromScroll();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming hidden sends a swiped row back with true as the second argument; with no row,
		// only the ID is cleared, and becoming visible changes nothing.
		if (hidden && selectedConversationViewHolder != null) {
			selectedConversationViewHolder.startTrackBackAnimation(0, true);
		} else if (hidden) {
			selectedConversationID = "";
		}
	}

	/**
	 * Forcibly returns the swiped item to its unswiped state.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (selectedConversationViewHolder != null) {
			selectedConversationViewHolder.startTrackBackAnimation(0, true);
		} else {
			selectedConversationID = "";
		}
	}

	public void startTrackBack() {
		if (selectedConversationViewHolder != null) {
			// Same as the hide and stop paths, except that false is passed as the second argument.
			selectedConversationViewHolder.startTrackBackAnimation(0, false);
		} else {
			selectedConversationID = "";
		}
	}
}
