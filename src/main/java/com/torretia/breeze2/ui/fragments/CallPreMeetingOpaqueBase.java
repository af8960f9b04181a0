/*
 * Drives the opaque pre-meeting screens, which show a list of dial-in numbers or a spinner in its
 * place. A subclass supplies the root layout through inflate and the list adapter through
 * makeAdapter, and onCreateView wires both to the shared header padding, recycler and spinner
 * views. Between onStart and onStop the fragment receives window insets from the parent activity
 * and turns them into header height, side padding and a bottom margin. The pre-meeting call comes
 * from the phone state, and parseCall stores its id for hangupPreMeeting. Clicks are ignored until
 * the fragment is started, and otherwise go to innerOnClick.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ui.activities.InCall;

/** Base class for the opaque pre-meeting screens. */
public abstract class CallPreMeetingOpaqueBase<AdapterType extends CallPreMeetingOpaqueBase.Adapter> extends CallBase
        implements View.OnClickListener, InCall.InsetListener  {
    /**
     * Root view built by the subclass's inflate; getFrame hands it to the base class.
     */
    private View frame;

    private FrameLayout recyclerViewFrame;
    private RecyclerView recyclerView;
    private View spinner;
    private View headerTopPadding;

    protected AdapterType adapter;

    /**
     * Id of the pre-meeting call as recorded by parseCall; it stays 0 until a call has been
     * parsed.
     */
    private long preMeetingID;

    /** Adapters should implement this to give whatever data types they need. */
    static abstract class Adapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    }

    @Override
    protected View getFrame() {
        return frame;
    }

    /** By default we don't have audio-only state - if something else needs to call setParentBackground it can override this. */
    @Override protected boolean isAudioOnly() { return false; }

    /**
     * The returned layout must contain the header padding, recycler, spinner and numbers frame
     * ids, because onCreateView uses the lookups without null checks.
     */
    protected abstract View inflate(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = inflate(inflater, container);

        headerTopPadding = frame.findViewById(R.id.incall_header_top_padding);
        recyclerView = (RecyclerView) frame.findViewById(R.id.pre_meeting_numbers_recycler_view);
        spinner = frame.findViewById(R.id.pre_meeting_dial_numbers_spinner);

        // The recycler needs a layout manager before it can lay out any rows from the adapter set
        // just below.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The fragment's own inflater is passed here, not the inflater argument of onCreateView.
        adapter = makeAdapter(getLayoutInflater());
        recyclerView.setAdapter(adapter);

        // This frame wraps the recycler; onWindowInsets pads it, and setRecyclerVisible and
        // setSpinnerVisible toggle it.
        recyclerViewFrame = (FrameLayout) frame.findViewById(R.id.pre_meeting_numbers_frame);

        return frame;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so insets arrive only while the views exist
        // and the fragment is started.
        getParent().registerInsetListener(this);
        setVideoVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        getParent().unregisterInsetListener(this);
    }

    /**
     * Hook for subclasses; onClick ignores the returned value.
     */
    protected boolean innerOnClick(int viewId) { return false; }

    /** Creates the adapter for the numbers list. */
    protected abstract AdapterType makeAdapter(LayoutInflater inflater);

    @Override
    public final void onClick(View view) {
        logClick(view.getId());

        // A click that arrives while the fragment is not started is still logged, but it is not
        // acted on.
        if (!isStarted()) {
            return;
        }

        innerOnClick(view.getId());
    }

    protected void hangupPreMeeting() {
        ECAPICommands.get().actionHangup(preMeetingID);
    }

    @Override
    protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        return phoneState.getCallPreMeeting();
    }

    @Override
    protected void parseCall(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        super.parseCall(call, phoneState);
        this.preMeetingID = call.id;
    }

    @Override
    public void onWindowInsets(WindowInsets windowInsets) {
        // Example: with a top inset of 48 the padding view is shown and its height becomes 48, and
        // later calls with 48 skip the relayout; with an inset of 0 the view is hidden.
        int topInset = windowInsets.getSystemWindowInsetTop();
        if (topInset > 0) {
            headerTopPadding.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = headerTopPadding.getLayoutParams();
            if (layoutParams.height != topInset) {
                log("Set top padding height to " + topInset);
                layoutParams.height = topInset;
                headerTopPadding.setLayoutParams(layoutParams);
                headerTopPadding.requestLayout();
            }
        } else {
            headerTopPadding.setVisibility(View.GONE);
        }

        // Side insets become padding on the numbers frame and the bottom inset becomes its bottom
        // margin; the cast below requires that frame's parent to be a LinearLayout.
        recyclerViewFrame.setPadding(
                windowInsets.getSystemWindowInsetLeft(), 0,
                windowInsets.getSystemWindowInsetRight(), 0
        );

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerViewFrame.getLayoutParams();
        layoutParams.bottomMargin = windowInsets.getSystemWindowInsetBottom();
        recyclerViewFrame.setLayoutParams(layoutParams);

        recyclerView.requestLayout();
    }
    protected void setRecyclerVisible() {
        recyclerViewFrame.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    protected void setSpinnerVisible() {
        recyclerViewFrame.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
    }
}
