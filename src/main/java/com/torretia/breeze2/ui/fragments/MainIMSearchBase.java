/*
 * Shows a paged list of IM search results in a RecyclerView, with subclasses supplying the
 * fetcher, adapter, empty view and search sequence. onAttach creates the cache fetcher and
 * registers this fragment as its listener, and onDetach unregisters and destroys it. Start, ECAPI
 * readiness and state updates request the current search sequence from the fetcher. Finished
 * results come back through onCacheUpdated, which toggles the empty view and hands the data to the
 * adapter. Scrolling asks the fetcher to extend the list past the last visible row, and the
 * adapter adds a spinner row while fewer rows are loaded than the total.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIIMSearchResult;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.response.IMSearchResultsCache;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.forresult.IContactSelection;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.RecyclerViewScrollListener;
import com.torretia.breeze2.ui.helpers.ScrollControllableRecyclerView;

import java.util.ArrayList;

public abstract class MainIMSearchBase<U extends ECAPIIMSearchResult, V extends IMSearchResultsCache<?, U>>
		extends MainFragment implements
		ECAPIRespCache.OnECAPICacheListener<V>, RecyclerViewScrollListener.IScroll {

	/**
	 * Number of rows past the last visible position to request, for example last visible 25 asks
	 * maybeExtend for 65.
	 */
	private static final int PREFETCH_CONVERSATIONS = 40;
    /**
     * Last visible position already acted on. Starting at -1 makes the first scroll callback
     * always extend.
     */
    private int lastLastVisible = -1;

	final protected SLEnums.IMSearchType searchType;

	private RecyclerViewScrollListener recyclerViewScrollListener;

	/**
	 * Set from the host context in onAttach and cleared in onDetach. While it is null, refreshes
	 * are skipped.
	 */
	protected MainIMConversationsBase.OnFragmentInteractionListener mListener;

	static public String formatCount( long count )
	{
		// Caps badge text at two digits: 7 gives "7", 99 gives "99", 100 or more gives "99+".
		return (count < 100) ? Long.toString(count) : "99+";
	}

	@Override
	public void onEcapiReady() {
		super.onEcapiReady();
        if ( null == mListener ) {
            return;
        }

		checkRefreshIMConvos();
	}

	@Override
	public void updateState(StateDecorator newPhoneState) {
		// Read before super.updateState so the old day can be compared with the day after the
		// update.
		long today = phoneState.time.date_time.day_of_year;
		super.updateState(newPhoneState);

		if ( phoneState.time.date_time.day_of_year != today ) {
			log("Date changed from " + today + " to " + phoneState.time.date_time.day_of_year + ", rerunning layout");
			// Date has changed, rerun time calc
			if ( null != mAdapter ) {
				// Rebinds every row so time text is worked out again against the new day.
				mAdapter.notifyDataSetChanged();
			}
		}

		// Once the state is not provisioned, the rows are dropped and no new search is requested.
		if ( !newPhoneState.isProvisioned() ) {
			log("Clearing cache on logout");
			if ( null != mAdapter ) {
				mAdapter.clearData();
			}
			return;
		}

		// Rows are rebound on every provisioned update, even when the day has not changed.
		if ( null != mAdapter ) {
			mAdapter.notifyDataSetChanged();
		}

		checkRefreshIMConvos();
	}



	private void checkRefreshIMConvos( ) {
		long sequenceNumber = getSearchSequence();
		refreshIMConvos(sequenceNumber);
	}

	private long getSearchSequence() {
		// Missing state or IM data gives sequence 0.
		if ( null == phoneState ) return 0;
		if ( null == phoneState.im ) return 0;

		return getSearchSequence( phoneState.im );
	}

	protected MainIMSearchBase(SLEnums.IMSearchType searchType)
	{
		this.searchType = searchType;
		// Created here so it exists before onViewCreated attaches it to the RecyclerView.
		this.recyclerViewScrollListener = new RecyclerViewScrollListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversations, container, false);

		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );

		mRecyclerView = (ScrollControllableRecyclerView) getView().findViewById( R.id.conversations_recycler_view );

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = makeConversationsAdapter();
		mRecyclerView.setAdapter(mAdapter);

		// The listener needs the layout manager to find visible positions. Registering this
		// fragment routes them to onFirstVisUpdated.
		this.recyclerViewScrollListener.setLayoutManager(mLayoutManager);
		mRecyclerView.addOnScrollListener(recyclerViewScrollListener);
		this.recyclerViewScrollListener.addListener(this);

		emptyView = findEmptyView();
        // Reapplies the last decision from onCacheUpdated, which may have run before this view
        // existed.
        emptyView.setVisibility( (showEmptyView ) ? View.VISIBLE : View.GONE);
    }

	private FrameLayout overallFrame;
	private ScrollControllableRecyclerView mRecyclerView;
	protected ConversationsAdapterBase mAdapter;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Lives from onAttach to onDetach. Refreshes and scroll extension go through it.
	 */
	private ECAPIRespCache.CommandIMSearchLists<V> cacheFetcher;
	private View emptyView;
    /**
     * Remembers whether the last finished result was empty, so onViewCreated and onStart can
     * restore the view's visibility.
     */
    private boolean showEmptyView;

    @Override
	public void onAttach( Context context) {
		super.onAttach(context);
		log("onAttach() on " + this + " to " + context);

		// A new fetcher is made on each attach and registered before any refresh can run.
		cacheFetcher = makeFetcher();
		cacheFetcher.listenerRegister(this);

		// Need a new menu
		getActivity().invalidateOptionsMenu();

        // The host activity must implement the listener, otherwise attaching throws.
        if ( context instanceof MainIMConversationsBase.OnFragmentInteractionListener ) {
            mListener = (MainIMConversationsBase.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException( context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
		log( "onDetach()" );
        if ( mListener != null ) {
            mListener = null;
        }

		// Unregisters before destroying, so the destroyed fetcher no longer calls back into this
		// fragment.
		if ( null != cacheFetcher ) {
			cacheFetcher.listenerUnregister(this);
			cacheFetcher.onDestroy();
			cacheFetcher = null;
		}
    }

    @Override
    public void onStart() {
        super.onStart();
		// emptyView was set in onViewCreated, which runs before onStart.
		checkRefreshIMConvos();
        emptyView.setVisibility( (showEmptyView ) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		clearContacts();
	}

	protected void clearContacts() {
		// Empties the shared SearchContacts selection on every resume. Acquire and release are
		// paired.
		IContactSelection contacts = (IContactSelection) forResultAcquire(ForResultType.SearchContacts);
		contacts.removeAll();
		forResultRelease(contacts);
	}

	@Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public void onCacheUpdated(V newData) {
		// Null and unfinished results are ignored, so a partial result never replaces the rows
		// shown.
		if ( newData == null ) {
			log("Search returned null results");
			return;
		}

		if ( !newData.isFinished() ) {
			log( "Ignoring update until it finishes..." );
			return;
		}
		log( "new " + newData + " total_entries=" + newData.total_entries + " initialised=" + newData.initialised);

        // The empty view appears only for an initialised result with zero entries. Zero entries
        // before initialisation counts as non-empty and still notifies the listener.
        if ( (newData.total_entries == 0) && newData.initialised ) {
			log("Showing empty view");
            showEmptyView = true;
			if ( null != emptyView ) {
				emptyView.setVisibility(View.VISIBLE);
			}
        } else {
            showEmptyView = false;
            mListener.onNonEmptyConversationList();
			if ( null != emptyView ) {
				emptyView.setVisibility(View.GONE);
			}
        }

		if ( null != mAdapter ) {
            mAdapter.conversationsUpdated(newData);
        }

		if ( null != mRecyclerView )
		{
			mRecyclerView.invalidate();
		}

        // Keeps the last result only while the state is valid and the fragment is attached.
        if(phoneState.isValid() && mListener != null) {
            imConversationSearch = newData;
        }
    }

	private V imConversationSearch;

	private void refreshIMConvos( long sequenceNumber )
	{
		// Skipped while detached, while the state is invalid or when there is no fetcher.
		if ( null == mListener ) return;
		if ( !phoneState.isValid() ) return;
		if ( null == cacheFetcher ) return;

		log("Refresh im_search from " + sequenceNumber + " (" + searchType + ")");
		V result = innerRefreshIMConvos(sequenceNumber);
		// A result returned at once by the fetcher is applied directly only while the adapter has
		// no rows. Later data arrives through onCacheUpdated.
		if ( null != result ) {
			if ( null != mAdapter )
			{
				if ( mAdapter.isDataEmpty() )
				{
					onCacheUpdated(result);
				}
			}
		}
	}

	/**
	 * Subclasses may override how the request is made.
	 */
	protected V innerRefreshIMConvos(long newSequenceNumber) {
		return cacheFetcher.makeRequest(newSequenceNumber);
	}



	public boolean isOffline()
    {
        // Null state counts as online. Offline means a state exists with evsip_connected false.
        return phoneState != null && !phoneState.setup.evsip_connected;
    }

    @Override
    public void onFirstVisUpdated(int firstVis, int lastVis ) {
		// Extends only when the last visible position changes, for example lastVis 10 calls
		// maybeExtend(50) once.
		if ( lastLastVisible != lastVis ) {
			this.cacheFetcher.maybeExtend(lastVis + PREFETCH_CONVERSATIONS);
			lastLastVisible = lastVis;
		}
    }

	@Override
	public void onScroll(int dy, int marginFromBottom, int scrollExtend, boolean lastVisIndexChanged, boolean reachedBottom) {

	}

	@Override
	public void onScrollStateChanged(int newState) {

	}

	@Override
	public void resetUI() {
		// Does nothing before the view exists. Stops any fling, then jumps to the first row.
		if ( null == mRecyclerView ) return;

		mRecyclerView.stopScroll();
		mLayoutManager.scrollToPositionWithOffset(0, 0);
	}

	protected abstract ECAPIRespCache.CommandIMSearchLists<V> makeFetcher();

	protected abstract ConversationsAdapterBase makeConversationsAdapter();

	protected abstract long getSearchSequence( ECAPIPhoneState.IM im );

	protected abstract View findEmptyView();

	public void refreshView() {
		if ( null != mAdapter )
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	protected ScrollControllableRecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	/**
	 * Each row either shows the loading spinner or binds one search result.
	 */
	static abstract class ViewHolderBase<U extends ECAPIIMSearchResult> extends RecyclerView.ViewHolder
	{
		ViewHolderBase( View v )
		{
			super(v);
		}

		public abstract void setSpinner();

		public abstract void updateFromData(U data);
	}

	/**
	 * Holds the loaded rows and the latest cache. The item count and spinner position come from
	 * computeItemCount.
	 */
	static abstract class ConversationsAdapterBase<T extends ViewHolderBase<U>, U extends ECAPIIMSearchResult, V extends IMSearchResultsCache<?,U>>
			extends RecyclerView.Adapter<T> {

			/**
			 * spinner is the loading row's position, or -1 when there is none. size is the cached
			 * item count.
			 */
			private int spinner;
			private int size;

			private static final String TAG = "ConversationsAdapter";
			private ArrayList<U> data = new ArrayList<>(50);
			V imConversationSearch;

			protected final LayoutInflater inflater;

			ConversationsAdapterBase( MainIMSearchBase own, IMSearchResultsCache.Factory<V> itemCache) {
				this.inflater = (LayoutInflater) own.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Stable ids come from getItemId, where the spinner gets -1.
				setHasStableIds(true);

				// Starts from an empty cache for this search type, so the total is defined before
				// the first update.
				imConversationSearch = itemCache.newInstance(own.searchType);
			}

			@Override
			public void onBindViewHolder(T holder, final int position) {
				// The spinner is never drawn at position 0. It only exists after at least one
				// loaded row.
				if ( ( position > 0 ) && ( position == spinner ) ) {
					Logger.get().log(Log.DEBUG, getClass().getCanonicalName(), "Setting spinner");
					holder.setSpinner();
					return;
				}
				// A position past the loaded data leaves the holder unbound.
				if (data.size() <= position) {
					Logger.get().log(Log.VERBOSE,TAG, "onBindViewHolder: data.size is less it used to be!  size " + data.size() + " pos " + position);
					return;   // Data changed from under us
				}

				holder.updateFromData( data.get(position) );
			}

			private void computeItemCount() {
				spinner = -1;
				int realCount =  data.size();
				int totalCount = imConversationSearch.getTotalSize();

				// For example, with total 120: 120 loaded gives size 120, 0 loaded gives size 0,
				// and 40 loaded gives size 41 with the spinner at 40.
				if (realCount == totalCount) {
					size = totalCount;  // max size
				} else if (realCount == 0) {
					size = 0;    // don't bother setting up spinners forever...
				} else {
					size = realCount + 1;   // Android works on positions, but SL does sizes, so add one to cope.
					spinner = realCount;
				}
			}


			@Override
			public int getItemCount() {
				return size;   // Android works on positions, but SL does sizes, so add one to cope.
			}

			@Override
			public long getItemId( int i ) {
				// Positions past the data, such as the spinner, get the fake id -1.
				if (i < data.size())
					return data.get(i).getID();
				else return -1;    // Spinner given fake ID
			}

			public void conversationsUpdated(V newData) {
				ArrayList dataArrayList = newData.getConvos();
				// A null list keeps the previous rows and cache.
				if ( null == dataArrayList )
				{
					return;
				}
				// A smaller list is only logged and still replaces the rows.
				if ( dataArrayList.size() < data.size() ) {
					Logger.get().log(Log.DEBUG, TAG, "conversationsUpdated: new data Size is smaller " + data.size());
				}
				data = dataArrayList;
				// Stored before computeItemCount because the total comes from this cache.
				imConversationSearch = newData;
				computeItemCount();
				Logger.get().log( Log.DEBUG, TAG, "Got " + data.size() + " conversations: total " + newData.getTotalSize()  + " local " + newData.getLocalSize() + " count " + getItemCount() + " for " + getSearchType() );
				notifyDataSetChanged();
			}

			public void clearData() {
				// With no rows, computeItemCount always gives size 0 and no spinner.
				data.clear();
				computeItemCount();
				notifyDataSetChanged();
			}

			public boolean isDataEmpty() {
				return data.isEmpty();
			}

			protected abstract SLEnums.IMSearchType getSearchType();
   }


}
