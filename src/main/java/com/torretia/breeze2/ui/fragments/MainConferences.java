package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ui.helpers.ManageConferencesUpdater;
import com.torretia.breeze2.ui.helpers.animation.MeetingsHeaderHandler;

/**
 * Lists scheduled conferences under a meetings header whose height and scroll state are kept in
 * step with the list.
 */
public class MainConferences extends MainFragment
        implements
        View.OnClickListener,
        ManageConferencesUpdater.Callback
{
    private ConferencesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private OnFragmentInteractionListener mListener;
	private ManageConferencesUpdater manageConferencesUpdater;

	//Counter of the last conference list given to the adapter, -1 if none yet
	private long conferenceCounter = -1;

	//Keeps track of what the size of the header is so that we can make sure the adapter's is correct
	private int meetingsHeaderSize = -1;
	/**
	 * Scroll listener of the recycler view, created with the fragment.
	 */
	private MyScrollListener scrollListener = new MyScrollListener();

    public MainConferences() {
        // Required empty public constructor
    }

    public static MainConferences newInstance() {
        MainConferences fragment = new MainConferences();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Result unused; this fragment takes no arguments.
        getArguments();
	    manageConferencesUpdater = ManageConferencesUpdater.getConferencesUpdater(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View new_view = inflater.inflate(R.layout.fragment_conferences, container, false);
	    return new_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View thisView = getView();

        mRecyclerView = thisView.findViewById(R.id.conferences_recycler_view);
        mRecyclerView.setHasFixedSize(true);
	    mLayoutManager = new LinearLayoutManager(getContext());
	    mRecyclerView.setLayoutManager(mLayoutManager);
	    // Animations off so list updates do not shift the spacer under the header mid-animation.
	    mRecyclerView.setItemAnimator(null); //Disable item animations
	    mRecyclerView.setAdapter(mAdapter);
	    mRecyclerView.setOnScrollListener(scrollListener);
    }

    public void onJoinConference(long conferenceID, View view) {
	    if( mListener == null )
		    return;
	    mListener.onJoinConference(conferenceID);
    }

	@Override
	public void onManageURL (String url)
	{
		if( mListener == null )
			return;
		if( url != null && !url.isEmpty() )
			mListener.onOpenWebURL(url);
	}

	@Override
	public void onManageURLFailed (ECAPIResponse response)
	{
		// Errors are only shown while the fragment is resumed, so none appear over another screen.
		if( mListener != null && isResumed() ) {
			mListener.onManageURLError(response);
		}
	}

	@Override
	public void onAttach(Context context) {
        super.onAttach(context);
        mAdapter = new ConferencesAdapter(this);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
            + " must implement OnFragmentSearchResultListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
	    // Day of year before the update; a change of day forces a refresh even with the same
	    // counter, so relative dates are redrawn.
	    long oldState = phoneState.time.date_time.day_of_year;
            super.updateState(newPhoneState);
	    if (mAdapter != null &&
		phoneState.scheduled_conferences.list != null) {
		    if (phoneState.scheduled_conferences.counter != conferenceCounter ||
				oldState != newPhoneState.time.date_time.day_of_year){
			    mAdapter.conferencesUpdated(phoneState.scheduled_conferences);
			    conferenceCounter = phoneState.scheduled_conferences.counter;
				// Header size depends on the new rows, so the handler is told after the data
				// changes.
				scrollListener.onDataChanged(); //Force an update of the header size
		    }
	    }
	    if (mRecyclerView != null)
		    mRecyclerView.invalidate();
    }

	@Override
	public void onEcapiReady() {
		super.onEcapiReady();
	}

	/**
	 * Forwards the scrolling of the list to the meetings header handler.
	 */
		class MyScrollListener extends RecyclerView.OnScrollListener {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (mListener == null) {
					return; //The fragment may already be detached
				}

				mListener.getMeetingsHeaderHandler().onConferencesScrolled(dx, dy);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (mListener == null || mLayoutManager == null) {
					return; //The fragment may already be detached
				}
				// Result unused; only the logging in it has an effect.
				getSpacerOffset();
				mListener.getMeetingsHeaderHandler().onConferencesScrollStateChanged(newState, getSpacerOffset(), getLastVisible());
			}

			/**
			 * Whether the last item in the recycler view is completely visible.
			 */
			private boolean getLastVisible() {
				if (mLayoutManager == null) {
					return false;
				}
				// True also when the list is empty: both sides are -1.
				return mLayoutManager.findLastCompletelyVisibleItemPosition() == mLayoutManager.getItemCount() - 1;

			}

			/**
			 * Returns the bottom of the spacer if it is the first visible item, 0 otherwise
			 */
			private int getSpacerPixelsVisible() {
				if (mLayoutManager == null) {
					return 0;
				}
				int bottomSpacerPixelsVisible = 0;
				if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
					// Child 0 is the spacer only because position 0 is the first visible item.
					int spacerTop = mLayoutManager.getDecoratedTop(mLayoutManager.getChildAt(0));
					bottomSpacerPixelsVisible = mLayoutManager.getDecoratedBottom(mLayoutManager.getChildAt(0));
					log("Spacer occupies " + spacerTop + " to " + bottomSpacerPixelsVisible);
				}
				return bottomSpacerPixelsVisible;
			}

			/**
			 * If the value is positive then the spacer is moving up off the top, if negative it
			 * is sliding down
			 */
			private int getSpacerOffset() {
				if (mLayoutManager == null) {
					return 0;
				}
				int bottomSpacerPixelsVisible = 0;
				if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
					int topOffset = mLayoutManager.getDecoratedTop(mLayoutManager.getChildAt(0));
					log("Top element's top is " + topOffset);
					log("Top element's bottom is " + mLayoutManager.getDecoratedBottom(mLayoutManager.getChildAt(0)));
					// Negated so a spacer whose top is at -40 pixels gives 40, meaning it has
					// moved up by 40.
					return -topOffset;
				}
				return bottomSpacerPixelsVisible;
			}

			/**
			 * Called when new data is loaded into the recycler; reports the spacer state
			 * to the header handler shortly afterwards.
			 */
			public void onDataChanged()
			{
				// Posted with a 1 ms delay so the recycler has laid out the new data before the
				// spacer is measured.
				getTempHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mListener == null) {
							return; //The fragment may already be detached
						}

						mListener.getMeetingsHeaderHandler().onDataChanged(getSpacerPixelsVisible(), getLastVisible());
					}
				}, 1);
			}
		}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		logClick(id);
		if( id == R.id.conferences_manage ) {
			manageConferencesStart();
		}
	}

	public void manageConferencesStart()
	{
		log("conferences_manage");
		manageConferencesUpdater.getManageURL();
	}

	public interface OnFragmentInteractionListener {
        void onConferences(int count);
	    void onJoinConference(long conferenceID);
		void onOpenWebURL(String url);
		void onConferenceDetails(String convId, long iconIndex, long occurrenceID);
		void onManageURLError(ECAPIResponse response);
	    MeetingsHeaderHandler getMeetingsHeaderHandler();
    }

    public void onConferenceCount(int conferenceCount) {
        if (mListener != null) {
            mListener.onConferences(conferenceCount);
        }
    }

    /**
     * Simply forward the height we are given to our adapter
     */
    public void setMeetingsHeaderSize(int newHeight) {
	    // Negative heights are ignored, so the stored size is never set back to -1.
	    if (newHeight < 0) {
		    return; //This might be called before the header has been initiated
	    }
	    log("Setting header size to " + newHeight);
	    this.meetingsHeaderSize = newHeight;
	    if (mAdapter != null) {
		    if (mAdapter.spacerViewHolder != null) {
			    //Only the spacer can be directly set
			    mAdapter.spacerViewHolder.setSpacerSize(newHeight);
		    }
		    // Rebinds every row so the spacer picks up the height even when its holder was not yet
		    // created.
		    mAdapter.notifyDataSetChanged();
	    }
    }

    /**
     * Returns the last header size we were given, or -1 if none has been set
     */
    int getMeetingsHeaderSize() {
	    return meetingsHeaderSize;
    }

	public void scroll(int dy)
	{
		if( mRecyclerView != null )
			mRecyclerView.smoothScrollBy(0, dy);
	}

	/**
	 * Reset the UI by forcibly stopping the scrolling
	 */
	@Override
	public void resetUI() {
		if (mRecyclerView != null) {
			mRecyclerView.stopScroll();
			// Jumps to the top with no offset, showing the whole spacer.
			mLayoutManager.scrollToPositionWithOffset(0, 0);
		}
	}

	public void onConferenceDetails(String convId, long iconIndex, long occurrenceID)
	{
		if( mListener != null ) {
			mListener.onConferenceDetails(convId, iconIndex, occurrenceID);
		}
	}
}
