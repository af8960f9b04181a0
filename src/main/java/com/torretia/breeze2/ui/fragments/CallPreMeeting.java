/*
 * Drives the screen shown before joining a meeting call: the video preview, a join button, and,
 * when phoneState.isPastaMOM() is true, a display-name field and terms text. The base class calls
 * parseCall first, which records the call ID and whether it is already dialing, and then
 * updateCallUI, which fills the name, sets the button texts and decides what is enabled. There are
 * two layouts: the main one (nameEditText with mainJoinButton) and a landscape one used only for
 * isPastaMOM in landscape. setOrientation copies the typed name between their two edit fields, and
 * wasMOMLandscapeLayout tells getNameText which field is current. A global-layout listener hides
 * the bottom controls when the visible area gets short in portrait.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.helpers.LimitedWidthLinearLayout;
import com.torretia.breeze2.ui.helpers.TextWithLinksHelper;

public class CallPreMeeting extends CallControls implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Bundle key for loadedDefaultName, so a recreated fragment does not load the default name
     * over what the user has already typed.
     */
    private static final String LOADED_DEFAULT_NAME = "preMeetingLoadedDefaultName";
    private View momLandscapeLayout;
    private Button mainJoinButton;
    private View mainJoinButtonLayout;
    private TextInputEditText nameEditText;
    private LimitedWidthLinearLayout nameLayout;
    private View videoMask;
    private Button momLandscapeJoinButton;
    private TextInputEditText momLandscapeEditText;
    /**
     * ID of the pre-meeting call, taken from the last parsed call and passed to
     * actionPreMeetingJoin when a join button is clicked.
     */
    private long preMeetingID;
    private View controls;
    /**
     * True while the pre-meeting call is dialing. It disables both join buttons and both name
     * fields, and it makes further join clicks be ignored.
     */
    private boolean joining;
    private boolean loadedDefaultName;
    private TextView termsTextView;
    /**
     * One-shot flag, so requestAudioAndCamera is asked for at most once per fragment instance.
     */
    private boolean momHasCheckedPermissions;
    /**
     * Margins of hangupFrame as inflated. They are captured once so that onWindowInsets can add
     * the insets to these values instead of adding them again on every callback.
     */
    private int origHangupLeftMargin;
    private int origHangupRightMargin;
    private View closeSpacer;

    @Override
    protected FrameLayout inflateFrame(LayoutInflater inflater, ViewGroup container) {
        return (FrameLayout) inflater.inflate(R.layout.fragment_call_pre_meeting, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainJoinButton = frame.findViewById(R.id.pre_meeting_join_full_width);
        nameLayout = frame.findViewById(R.id.pre_meeting_name_layout);
        nameEditText = frame.findViewById(R.id.pre_meeting_name_input);
        // Hidden at first. setOrientation shows it only for isPastaMOM while the main layout is in
        // use.
        nameLayout.setVisibility(View.GONE);
        // Both edit fields share this fragment as their TextWatcher, so typing in either one
        // re-evaluates the join buttons through afterTextChanged.
        nameEditText.addTextChangedListener(this);

        videoMask = frame.findViewById(R.id.pre_meeting_video_mask);
        videoMask.setVisibility(View.GONE);

        nameEditText.setOnFocusChangeListener(this);

        termsTextView = frame.findViewById(R.id.pre_meeting_terms);
        controls = frame.findViewById(R.id.pre_meeting_controls);

        mainJoinButtonLayout = frame.findViewById(R.id.pre_meeting_button_layout);
        momLandscapeLayout = frame.findViewById(R.id.pre_meeting_mom_landscape_layout);
        momLandscapeJoinButton = frame.findViewById(R.id.pre_meeting_join_landscape);
        momLandscapeEditText = frame.findViewById(R.id.pre_meeting_name_input_landscape);
        momLandscapeEditText.addTextChangedListener(this);
        closeSpacer = frame.findViewById(R.id.pre_meeting_invisible_close_spacer);

        // Only the default-name flag is restored. The text itself is left to the edit fields.
        if (savedInstanceState != null) {
            loadedDefaultName = savedInstanceState.getBoolean(LOADED_DEFAULT_NAME);
        }

        // Reads the base class's hangup frame here, before any inset callback has changed its
        // margins.
        LinearLayout.LayoutParams llparam = (LinearLayout.LayoutParams) hangupFrame.getLayoutParams();
        origHangupLeftMargin = llparam.leftMargin;
        origHangupRightMargin = llparam.rightMargin;

        return frame;
    }

    @Override
    protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        // Makes the pre-meeting call the call this fragment tracks, instead of the regular active
        // call.
        return phoneState.getCallPreMeeting();
    }

    @Override
    protected void setHangupButton(ECAPIPhoneState.Calls.Call call) {

    }

    @Override
    protected void parseCall(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        super.parseCall(call, phoneState);
        preMeetingID = call.id;
        // joining comes from the call's dialing state. When the dialing state ends, the next parse
        // clears it again.
        joining = StateDecorator.isDialing(call);
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        log("updateCallUI");
        super.updateCallUI(call, phoneState);

        // setOrientation(false) switches layouts only if the orientation changed since the last
        // switch, so repeated state updates do not rewrite the name fields.
        setVideoVisible(true);
        updateButtonEnabled();
        setOrientation(false);

        if (phoneState.isPastaMOM()) {
            // While the previous display name is still loading, both fields stay disabled so that
            // the loaded value cannot overwrite text the user is typing.
            if (phoneState.provisioning.pasta.old_display_name_still_loading) {
                nameEditText.setEnabled(false);
                momLandscapeEditText.setEnabled(false);
            } else {
                nameEditText.setEnabled(true);
                momLandscapeEditText.setEnabled(false);
                // The default name is copied into both fields only once. After that, the saved
                // flag stops later updates or recreations from resetting the user's edits.
                if (!loadedDefaultName) {
                    nameEditText.setText(phoneState.provisioning.pasta.old_display_name);
                    momLandscapeEditText.setText(phoneState.provisioning.pasta.old_display_name);
                    loadedDefaultName = true;
                }
            }
            TextWithLinksHelper.setupDisclaimerText(termsTextView);
            termsTextView.setVisibility(View.VISIBLE);
        } else {
            termsTextView.setVisibility(View.GONE);
        }

        if (joining) {
            // The text differs for an ad hoc "meet now" conference, which is started, and for an
            // existing meeting, which is joined. Both orientations' buttons get the same text.
            String text = ApplicationBreeze2.getStr(call.is_ad_hoc_meet_now ? R.string.conference_starting_text : R.string.call_joining);
            mainJoinButton.setText(text);
            momLandscapeJoinButton.setText(text);
            nameEditText.setEnabled(false);
            momLandscapeEditText.setEnabled(false);
        } else {
            String text = ApplicationBreeze2.getStr(call.is_ad_hoc_meet_now ? R.string.conference_startNow_button : R.string.conference_joinNow_button);
            mainJoinButton.setText(text);
            momLandscapeJoinButton.setText(text);
            // When not joining, the fields are enabled unless an isPastaMOM name is still loading.
            boolean nameStillLoading = phoneState.isPastaMOM() && phoneState.provisioning.pasta.old_display_name_still_loading;
            nameEditText.setEnabled(!nameStillLoading);
            momLandscapeEditText.setEnabled(!nameStillLoading);
        }

        // Repeated here because momCheckPermissions does nothing until the fragment is resumed, so
        // an early attempt from onStart may have returned without asking.
        momCheckPermissions();
    }

    @Override
    protected boolean showCallTimer() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOADED_DEFAULT_NAME, loadedDefaultName);
    }

    private void updateButtonEnabled() {
        // Enabled only when not joining and, for isPastaMOM, when the trimmed name is non-empty.
        // For example, a name of three spaces trims to "" and keeps both buttons disabled. Non-MOM
        // calls ignore the name entirely.
        boolean enabled = !joining && !(phoneState.isPastaMOM() && getNameText().isEmpty());
        if (enabled) {
            mainJoinButton.setEnabled(true);
            mainJoinButton.setAlpha(1);
            momLandscapeJoinButton.setEnabled(true);
            momLandscapeJoinButton.setAlpha(1);
        } else {
            mainJoinButton.setEnabled(false);
            // Disabled buttons are dimmed like the other call controls, and both orientations'
            // buttons are kept in step.
            mainJoinButton.setAlpha(CONTROL_DISABLED_ALPHA);
            momLandscapeJoinButton.setEnabled(false);
            momLandscapeJoinButton.setAlpha(CONTROL_DISABLED_ALPHA);
        }
    }

    @Override
    protected void setOnClickListenersFor(View.OnClickListener listener) {
        super.setOnClickListenersFor(listener);
        // The dial-in numbers button shares the same listener and is handled in handleClick.
        frame.findViewById(R.id.pre_meeting_dial_numbers_button).setOnClickListener(listener);
        mainJoinButton.setOnClickListener(listener);
        momLandscapeJoinButton.setOnClickListener(listener);
    }

    @Override
    protected boolean handleClick(int id) {
        // Both join buttons lead to the same action, whichever orientation is showing.
        if (id == R.id.pre_meeting_join_full_width || id == R.id.pre_meeting_join_landscape) {
            logClick(id);
            if (!joining) {
                String nameText;
                if (phoneState.isPastaMOM()) {
                    nameText = getNameText();
                } else {
                    // Non-MOM joins pass null instead of a name.
                    nameText = null;
                }
                getECAPICommands().actionPreMeetingJoin(preMeetingID, nameText);
            } else {
                // A click while dialing is still consumed, so the base class does not act on it.
                log("Ignoring request to join meeting, already dialing it");
            }
            return true;
        } else if (id == R.id.pre_meeting_dial_numbers_button) {
            logClick(id);
            // Switches the parent activity to the dial-in numbers screen.
            getParent().setPreMeetingMode(InCall.PreMeetingMode.NUMBERS);
            return true;
        } else {
            return super.handleClick(id);
        }
    }

    @Override
    protected void handleClickedMoreButton() {
        throw new IllegalStateException("Impossible");
    }

    private String getNameText() {
        String text;
        // Reads the field of the layout currently shown, because the other field may hold stale
        // text. Surrounding whitespace is trimmed before the value is used or checked for
        // emptiness.
        if (wasMOMLandscapeLayout) {
            text = momLandscapeEditText.getText().toString();
        } else {
            text = nameEditText.getText().toString();
        }
        return text.trim();
    }

    @Override
    protected boolean isMoreButtonDisabled() {
        return false;
    }

    @Override
    protected boolean isMoreButtonsExpanded() {
        return false;
    }

    @Override
    protected boolean isVideoSwitchDisabled() {
        return false;
    }

    @Override
    protected boolean isAudioSwitchVisible() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once directly so the controls are set before the first layout callback arrives.
        setWideButtonVisibility();
        frame.getViewTreeObserver().addOnGlobalLayoutListener(resizeListener);
        momCheckPermissions();
        // Forced so the layout views are set up even when wasMOMLandscapeLayout already matches
        // the current orientation, for example on the first start.
        setOrientation(true);
    }

    @Override
    protected boolean isAudioOnly() {
        return false;
    }

    @Override
    protected boolean isAudioMuteDisabled(ECAPIPhoneState.Calls.Call call) {
        return false;
    }

    /**
     * Fires on every layout pass, for example when the soft keyboard opens.
     * setWideButtonVisibility compares against the cached dimensions, so passes without a change
     * do nothing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener resizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setWideButtonVisibility();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Removed in onStop to pair with the registration in onStart, so the listener never
        // outlives the started state.
        frame.getViewTreeObserver().removeOnGlobalLayoutListener(resizeListener);
    }

    /**
     * Dimensions and density from the last check. Work is done only when one of these changes.
     */
    private int lastVisibleWidth;
    private int lastVisibleHeight;
    private float lastScreenDensity;
    private boolean lastScreenWasLandscape;
    private void setWideButtonVisibility() {
        // Before a valid phone state arrives, or before the views exist, there is nothing to lay
        // out.
        if (!phoneState.isValid()) return;
        if (controls == null) return;

        if (phoneState.isPastaMOM()) {
            Rect frameRect = new Rect();
            frame.getWindowVisibleDisplayFrame(frameRect);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float screenDensity = displayMetrics.density;
            // Orientation is judged from the full display size, not from the visible frame, which
            // shrinks when the keyboard is shown.
            @SuppressWarnings("SuspiciousNameCombination") boolean screenIsLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;
            // A density of zero would make the dp values below meaningless, so the check is
            // skipped.
            if (screenDensity == 0) return;

            if (lastVisibleHeight != frameRect.height() || lastVisibleWidth != frameRect.width() ||
                    screenDensity != lastScreenDensity || screenIsLandscape != lastScreenWasLandscape) {
                lastVisibleWidth = frameRect.width();
                lastVisibleHeight = frameRect.height();
                lastScreenDensity = screenDensity;
                lastScreenWasLandscape = screenIsLandscape;

                log("Dimensions changed to " + lastVisibleWidth + "x" + lastVisibleHeight);
                log("Dimensions in DP: " + (lastVisibleWidth / screenDensity) + "x" + (lastVisibleHeight / screenDensity));
                log("Total screen dimensions: " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + " => " +
                        displayMetrics.widthPixels / screenDensity + "x" + displayMetrics.heightPixels / screenDensity +
                        "(" + (screenIsLandscape ? "landscape)" : "portrait)"));

                int marginA;
                // Hides the controls when the visible height is under 400 dp in portrait. For
                // example, 700 px at density 2.0 is 350 dp, so the controls are hidden and the
                // bottom margin is 0. Otherwise the controls are shown and the button layout gets
                // a -12 dp margin, which is -24 px at density 2.0.
                if (lastVisibleHeight / displayMetrics.density < 400 && !screenIsLandscape) {
                    controls.setVisibility(View.GONE);
                    marginA = 0;
                } else {
                    controls.setVisibility(View.VISIBLE);
                    marginA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -12, getResources().getDisplayMetrics());
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainJoinButtonLayout.getLayoutParams();
                layoutParams.bottomMargin = marginA;
                mainJoinButtonLayout.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onWindowInsets(WindowInsets w) {
        super.onWindowInsets(w);
        // The landscape layout's margins are set to the system insets themselves, with no base
        // margin.
        LinearLayout.LayoutParams llparam = (LinearLayout.LayoutParams) momLandscapeLayout.getLayoutParams();
        llparam.leftMargin = w.getSystemWindowInsetLeft();
        llparam.rightMargin = w.getSystemWindowInsetRight();
        momLandscapeLayout.setLayoutParams(llparam);
        momLandscapeLayout.requestLayout();

        int leftInsets = w.getSystemWindowInsetLeft();
        int rightInsets = w.getSystemWindowInsetRight();

        llparam = (LinearLayout.LayoutParams) hangupFrame.getLayoutParams();
        // The hangup frame keeps its inflated margins plus the insets, so that repeated inset
        // callbacks do not grow the margins.
        llparam.leftMargin = origHangupLeftMargin + leftInsets;
        llparam.rightMargin = origHangupRightMargin + rightInsets;
        hangupFrame.setLayoutParams(llparam);

        // The invisible close spacer gets the same insets, which keeps it lined up with the hangup
        // frame.
        LinearLayout.LayoutParams spacerParam = (LinearLayout.LayoutParams) closeSpacer.getLayoutParams();
        spacerParam.leftMargin = leftInsets;
        spacerParam.rightMargin = rightInsets;
        closeSpacer.setLayoutParams(spacerParam);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit in either name field re-evaluates whether the join buttons are enabled.
        updateButtonEnabled();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the main layout's name field shows the video mask while it has focus. The landscape
        // field has no focus listener.
        if (v == nameEditText)
            videoMask.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isHangupButtonDisabled() {
        return false;
    }

    @Override
    protected boolean isVideoMuteDisabled() {
        return false;
    }

    private void momCheckPermissions() {
        // The check happens once, only while resumed, and only for isPastaMOM calls.
        if (momHasCheckedPermissions) return;
        if (!isResumed()) return;
        if (!phoneState.isPastaMOM()) return;

        // The flag is set before the request, so any later call returns early whatever the request
        // does.
        momHasCheckedPermissions = true;
        getParent().requestAudioAndCamera();
    }

    @Override
    protected void updateContactStrings(StateDecorator phoneState, ECAPIPhoneState.Calls.Call call) {

    }

    @Override
    protected void onLandscape() {
        super.onLandscape();
        setOrientation(false);
    }

    private void setOrientation(boolean force) {
        // The landscape layout is used only for isPastaMOM in landscape. Other landscape calls
        // stay on the main layout, where the name field is hidden.
        if (phoneState.isPastaMOM() && isLandscape()) {
            // Without force, the method returns when this layout is already showing, so the name
            // text is not copied again.
            if (wasMOMLandscapeLayout && !force) return;

            wasMOMLandscapeLayout = true;
            momLandscapeLayout.setVisibility(View.VISIBLE);
            mainJoinButtonLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.GONE);
            // Carries the name typed in the main field over to the landscape field.
            momLandscapeEditText.setText(nameEditText.getText().toString());
        } else {
            if (!wasMOMLandscapeLayout && !force) return;

            wasMOMLandscapeLayout = false;
            momLandscapeLayout.setVisibility(View.GONE);
            mainJoinButtonLayout.setVisibility(View.VISIBLE);
            // Copies the landscape text back, so the name survives rotation in both directions.
            nameEditText.setText(momLandscapeEditText.getText());
            nameLayout.setVisibility(phoneState.isPastaMOM() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True while the landscape layout is showing. getNameText reads it to pick the current field.
     */
    private boolean wasMOMLandscapeLayout = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-check the layout once the pending work on the handler has run.
        getTempHandler().post(new Runnable() {
            @Override
            public void run() {
                // Re-measures once the configuration change has taken effect in a later pass.
                setWideButtonVisibility();
            }
        });
    }

    @Override
    protected void onPortrait() {
        super.onPortrait();
        // Both orientation callbacks call setOrientation(false), which returns early when the
        // layout already matches.
        setOrientation(false);
    }
}
