/*
 * Shows a full-screen panel of in-call controls: a header with a back button, the call's title and
 * its running call time, a child toolbar-buttons fragment, and the conference layout buttons. Call
 * state arrives through the base-class hooks: parseCall records whether the call is audio-only,
 * and updateCallUI refreshes the title, the timer and the layout selection. Between onStart and
 * onStop the fragment listens for back clicks, window insets from the parent and ticks from the
 * CallTimeTracker singleton, and onStop undoes each of these registrations. The views are bound in
 * onCreateView, so every later callback relies on it having run first.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.ui.activities.InCall;

public class CallFullScreenExtendedButtons extends CallBase implements InCall.InsetListener, View.OnClickListener, CallTimeTracker.CallTimeCallback {
    private LinearLayout frame;
    private View headerTopPadding;
    private View header;
    private ImageView backButton;
    private TextView titleView;
    private ConferenceLayoutButtons layoutButtons;
    private CallToolbarButtonsFragment buttonsFragment;
    /**
     * Set by parseCall and returned by isAudioOnly(), so it reflects the call that was parsed most
     * recently.
     */
    private boolean isAudioOnly;
    private TextView subtitleView;
    private ScrollView layout;

    @Override
    protected View getFrame() {
        return frame;
    }

    @Override
    public void showDTMF() {
        getParent().showFullScreenDTMF();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = (LinearLayout) inflater.inflate(R.layout.fragment_call_fullscreen_controls, container, false);
        layout = (ScrollView) frame.findViewById(R.id.incall_fullscreen_controls_layout);
        headerTopPadding = frame.findViewById(R.id.incall_header_top_padding);
        header = frame.findViewById(R.id.incall_header);
        header.setBackgroundColor(getResources().getColor(R.color.starleafblue));
        // The inflated layout contains a warning frame that is hidden on this screen.
        View warning = frame.findViewById(R.id.incall_warning_frame);
        warning.setVisibility(View.GONE);
        backButton = (ImageView) frame.findViewById(R.id.incall_back);
        titleView = (TextView) frame.findViewById(R.id.incall_title);
        subtitleView = (TextView) frame.findViewById(R.id.incall_status_line);

        // The child transaction is committed asynchronously, so the toolbar fragment's own views
        // may not exist yet when onCreateView returns.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.placeholder_call_fullscreen_controls, buttonsFragment = new CallToolbarButtonsFragment());
        transaction.commit();
        // Built from the inflated frame, so it has to come after the inflate above; onStart,
        // onStop and the inset handler all use it.
        layoutButtons = new ConferenceLayoutButtons(frame, getContext());
        return frame;
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        updateContactStrings(phoneState, call);
        layoutButtons.updateLayoutSelection(call);
    }

    @Override
    protected void parseCall(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        super.parseCall(call, phoneState);
        isAudioOnly = StateDecorator.isCallAudioOnly(call);
    }

    //sets the title and also refreshes the call timer text
    @Override
    protected void updateContactStrings(StateDecorator phoneState, ECAPIPhoneState.Calls.Call call) {
        super.updateContactStrings(phoneState, call);
        final String title = phoneState.getLocalizedCallName(call);
        titleView.setText(title);
        updateCallTimers();//populate the timer text
    }

    @Override
    protected void showContactStrings(ECAPIPhoneState.Calls.Call eventCall, String changes) {
        //No-Op we overrode super to do our own text updates.
    }

    @Override
    protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        // Prefers any ongoing call; otherwise falls back to whatever getCallDialing returns.
        ECAPIPhoneState.Calls.Call call = phoneState.getCallOngoingAny();
        if (call != null) {
            return call;
        }

        return phoneState.getCallDialing();
    }


    @Override
    public void onStart() {
        super.onStart();
        // These registrations are paired with removals in onStop, so nothing calls back into a
        // stopped fragment whose views may be stale.
        backButton.setOnClickListener(this);
        getParent().registerInsetListener(CallFullScreenExtendedButtons.this);
        //subscribe to the call timer to show the call length
        CallTimeTracker.getInstance().subscribe(this);
        //update UI back into consistent state
        layoutButtons.setLayoutVisibility(true, getParent().isWide());
        // This panel shows controls only, so video is turned off every time it starts.
        setVideoVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        backButton.setOnClickListener(null);
        getParent().unregisterInsetListener(CallFullScreenExtendedButtons.this);
        CallTimeTracker.getInstance().unsubscribe(this);
        layoutButtons.onStop();
    }

    @Override
    public void onWindowInsets(WindowInsets insets) {
        // For example, a 48 px status bar shows the padding view at 48 px tall. A later identical
        // inset skips the layout update, and a zero top inset hides the view entirely.
        int top = insets.getSystemWindowInsetTop();
        if (top > 0) {
            headerTopPadding.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = headerTopPadding.getLayoutParams();
            if (params.height != top) {
                log("Set top padding height to " + top);
                params.height = top;
                headerTopPadding.setLayoutParams(params);
                headerTopPadding.requestLayout();
            }
        } else {
            headerTopPadding.setVisibility(View.GONE);
        }
        // The side insets pad the header and the scroll content, and the bottom inset pads the
        // whole frame, so controls clear system bars. The top inset is handled by the spacer view
        // above rather than by padding.
        header.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
        layout.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
        frame.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
        //refresh the layout buttons for the new insets
        layoutButtons.setLayoutVisibility(true, getParent().isWide());
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.incall_back:
                logClick(id);
                getParent().dismissFullScreenButtons();
                break;
            default:
                // Only the back button is given this listener, so any other id is treated as a
                // programming error.
                throw new IllegalArgumentException("Unknown click on " + view);
        }
    }

    @Override
    protected boolean isAudioOnly() {
        return isAudioOnly;
    }

    //called by CallTimeTracker to update call timers
    @Override
    public void updateCallTimers() {
        // A value of -1 means there is no clock for this call, so the previous subtitle text is
        // left in place.
        long callTimeMS = CallTimeTracker.getInstance().getCallClockMS(getCallID());
        if (callTimeMS == -1) {
            return;
        }
        CharSequence timeString = generateCallTimeText(callTimeMS);
        subtitleView.setText(timeString);
    }
}
