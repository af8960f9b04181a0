/*
 * Shows a conversation's member list in a RecyclerView and forwards member actions from the
 * adapter to the host activity. Member data comes from one cache command: requests go out with the
 * conversation ID when an ID first appears, on start and on each state update, and results return
 * through onCacheUpdated, which hands them to the adapter. onAttach creates the adapter and binds
 * the host listener before onViewCreated attaches that adapter to the list. onDetach drops the
 * listener, and every forwarding callback then does nothing.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.forresult.IContactSelection;
import com.torretia.breeze2.ui.activities.BaseInner;

public class IMMembersScroller
		extends BaseMembersScroller
		implements ECAPIRespCache.OnECAPICacheListener<IMMembers>,
			HeaderFooterCallback
{
	@Override
	public boolean isConvView() {
		return false;
	}

	@Override
	public boolean isDuologue() {
		return false;
	}
	public interface ScrollButtonVisibleCallback {
		void onSetButtonVisible(boolean visible);
	}

	/**
	 * Created and registered with the fragment itself, so cache results can arrive before onAttach
	 * or after onDetach; onCacheUpdated therefore checks the adapter before using it.
	 */
	private final ECAPIRespCache.CommandIMMembersAll<IMMembers> cacheMembers
			= new ECAPIRespCache.CommandIMMembersAll<>();
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private IMConvMembersAdapter mAdapter;
	private OnFragmentIMConvMemberAction mListener;

	/**
	 * Fetches the member list the first time a conversation ID becomes known.
	 */
	@Override
	protected void setConversation(IMConversationDetail details) {

		// The ID is sampled before and after the base update so that a request fires only on the
		// change from empty to set; e.g. "" then "abc" requests once, and a later update that
		// keeps "abc" requests nothing.
		boolean wasEmpty = getConvID().isEmpty();
		super.setConversation(details);
		boolean isEmpty = getConvID().isEmpty();
		//The members list only gets loaded when the details arrive for the first time
		//When it's loaded we need to fetch it
		if( (wasEmpty) && !isEmpty ) {
			// Every member request in this class passes 0 as the second argument.
			cacheMembers.makeRequest(getConvID(), 0);
		}
	}

	/**
	 * Registers this fragment as the listener of the member cache.
	 */
	public IMMembersScroller() {
		super();
		cacheMembers.listenerRegister(this);
	}


	/**
	 * Fills the AlreadyMembers for-result holder with whatever the member cache request returns;
	 * it does nothing but log when no conversation ID is known.
	 */
	public void populateContactSelection() {
		if(getConvID().isEmpty()) {
			loge("I have an invalid convID!");
			return;
		}
		IContactSelection contactSelection = null;
		try {
			// A failed cast or populate is caught below, and the finally block still releases the
			// holder, which is still null if the acquire or cast failed.
			contactSelection = (IContactSelection) forResultAcquire(ForResultType.AlreadyMembers);
			contactSelection.populateFrom(this, cacheMembers.makeRequest(getConvID(), 0));
		} catch (Exception e) {
			loge("populateContactSelection error: ", e);
		} finally {
			forResultRelease(contactSelection);
		}
	}

	/**
	 * Refreshes the member list whenever the phone state is updated.
	 */
	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		// Requests need a conversation ID, so updates before one is known are skipped.
		if (!getConvID().isEmpty())
		cacheMembers.makeRequest(getConvID(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View new_view = inflater.inflate(R.layout.fragment_imconv_members, container, false);
		return new_view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View thisView = getView();

		registerForContextMenu(view);

		mRecyclerView = thisView.findViewById(R.id.imconv_members_recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		// mAdapter was set in onAttach, which runs before onViewCreated.
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mAdapter = new IMConvMembersAdapter(this);
		if (context instanceof OnFragmentIMConvMemberAction) {
			mListener = (OnFragmentIMConvMemberAction)context;
		} else {
			// The host must implement the action interface; attaching to any other context fails
			// at once.
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentIMConvMemberAction");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		log("onDetach");
		cleanup(cacheMembers, this);
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Fetches again on each start so changes made while stopped are picked up, and rebinds the
		// rows already shown.
		if(cacheMembers != null && !getConvID().isEmpty())
			cacheMembers.makeRequest(getConvID(), 0);
		if( mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCacheUpdated(IMMembers members) {
		log("onIMConvMembers " + ( members==null ? "null" : members).toString());
		// mAdapter is set only in onAttach, so results that arrive before the first attach are
		// logged and dropped.
		if(mAdapter != null) {
			if (mRecyclerView != null)
				mRecyclerView.invalidate();
			mAdapter.resultsUpdated(members);
		}
	}

	/**
	 * Sets the conversation with the new details and passes them on to the adapter.
	 */
	public void onDetailUpdated(IMConversationDetail newDetail) {
		log("onDetailUpdated: " + newDetail);
		setConversation(newDetail);
		if( mAdapter != null )
			mAdapter.onDetailUpdated(newDetail);
	}

	public IMMembers getMembers() {
		// Gives the members the adapter last received, or null before the first attach.
		return mAdapter != null ? mAdapter.imMembers : null;
	}

	@Override
	public String getTopic() {
		if( mListener != null )
			return mListener.getTopic();
		else
			return "";
	}

	public interface OnFragmentIMConvMemberAction {
		void openLink(String link, String name);
		void copyTextToClipboard(String link, String name);
		String getTopic();
		void setMute(boolean desiredMuteState);
		void choosePrivacy();
		void onAddMembers();
		void onOpenChat();
		void onMeet();

	}

	//Following are needed on behalf of the adapter
	@Override
	public BaseInner getBaseInner() {
		// The host activity is assumed to be a BaseInner; getActivity() returns null while
		// detached.
		return (BaseInner)getActivity();
	}

	@Override
	public void openLink(String orig_link, String safe_link) {
		if(mListener != null)
		mListener.openLink(orig_link, safe_link);
	}

	@Override
	public void copyTextToClipboard(String orig_link, String safe_link) {
		// The listener gets the localized copy-confirmation string as its second argument instead
		// of safe_link.
		if(mListener != null)
		mListener.copyTextToClipboard(orig_link, ApplicationBreeze2.getStr(R.string.menu_copyAddress_confirmation));
	}

	@Override
	public void setMute(boolean desiredMuteState) {
		if(mListener != null)
		mListener.setMute(desiredMuteState);
	}

	@Override
	public void choosePrivacy() {
		if(mListener != null)
		mListener.choosePrivacy();
	}

	@Override
	public void onAddMembers() {
		if(mListener != null) {
			mListener.onAddMembers();
		}
	}

	@Override
	public void onOpenChat() {
		if(mListener != null) {
			mListener.onOpenChat();
		}
	}

	@Override
	public void onMeet() {
		if(mListener != null) {
			mListener.onMeet();
		}
	}

	/**
	 * Does nothing until both the adapter and its header exist.
	 */
	public void setAdmin(boolean isAdmin) {
		if (mAdapter == null) {
			return;
		}
		if (mAdapter.header != null) {
			mAdapter.header.setIsAdmin(isAdmin);
		}
	}

	@Override
	public IMMemberData getSelectedMemberData() {
		if (mAdapter == null) {
			return null;
		}
		return mAdapter.getSelectedMemberData();
	}

	@Override
	public IMConversationDetail getConversationDetail() {
		// imConversation is the inherited detail that setConversation stores.
		return imConversation;
	}

	@Override
	public IMMembers getIMMembers() {
		if (mAdapter == null) {
			return null;
		}
		return mAdapter.imMembers;
	}

	@Override
	public long getSelectedMemberIndex() {
		if (mAdapter == null) {
			// -1 is returned when there is no adapter and so no selection.
			return -1;
		}
		return mAdapter.getSelectedMemberIndex();
	}
}
