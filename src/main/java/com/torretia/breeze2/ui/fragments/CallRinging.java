/*
 * Shows an incoming ringing call with answer and reject buttons. The call is taken from the phone
 * state's ringing call. updateState first notes any ongoing or dialing call, so the answer button
 * can read as "end call and answer". updateCallUI then fills in the name, number and avatar and
 * switches between voice and video styling. On each orientation change the layout is inflated
 * again, and the texts and avatar shown before are carried over. Answer is passed to the parent
 * activity, while reject sends the stored ringing-call id to the command API.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.helpers.AvatarViews;

public class CallRinging extends CallBase implements View.OnClickListener, InCall.InsetListener {

    private View incomingCallControls;
    private TextView incomingCallName;
    private TextView incomingCallEmail;
    private TextView incomingCallText;
    private ImageView incomingCallAnswerIcon;
    private TextView incomingCallAnswerText;

    private AvatarViews avatarViewsIncomingCall;
    /**
     * Created once and reused by setup after each re-inflation, so the avatar survives orientation
     * changes.
     */
    private AvatarData avatarDataIncomingCall = new AvatarData();

    /**
     * -1 means no call is known; existingCallID holding anything else is what secondIncomingCall
     * tests.
     */
    private long incomingCallID = -1;
    private long existingCallID = -1;
    private boolean isAudioOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so this root gets no layout params from the container.
        incomingCallControls = inflater.inflate(R.layout.element_incoming_call, null);
        setup(incomingCallControls, null, null, null);
        return incomingCallControls;
    }

    /** Do any setup that is common to landscape and portrait.
     * @param view The top level view for the incoming call UI.
     * @param oldIncomingCallName can be null if we are creating a new view
     * @param oldIncomingCallEmail can be null if we are creating a new view
     * @param oldIncomingCallText can be null if we are creating a new view
     */
    private void setup(View view, String oldIncomingCallName, String oldIncomingCallEmail, String oldIncomingCallText) {
        incomingCallName = view.findViewById(R.id.incall_incoming_call_name);
        incomingCallEmail = view.findViewById(R.id.incall_incoming_call_email);
        incomingCallText = view.findViewById(R.id.incall_incoming_call_text);
        incomingCallAnswerIcon = view.findViewById(R.id.incall_incoming_call_answer_icon);
        incomingCallAnswerText = view.findViewById(R.id.incall_incoming_call_answer_text);

        avatarViewsIncomingCall = new AvatarViews(view.findViewById(R.id.incall_incoming_call_avatar), AvatarViews.Size.HUGE);

        // The old texts are null on first creation; resetLayout passes the previous views' texts
        // so they are not lost.
        if (oldIncomingCallName != null) {
            incomingCallName.setText(oldIncomingCallName);
        }

        if (oldIncomingCallEmail != null) {
            incomingCallEmail.setText(oldIncomingCallEmail);
        }

        if (oldIncomingCallText != null) {
            incomingCallText.setText(oldIncomingCallText);
        }

        if (avatarDataIncomingCall  != null) {
            avatarViewsIncomingCall.set(avatarDataIncomingCall);
        }
    }

    @Override
    protected void setOnClickListeners() {
        super.setOnClickListeners ();
        setOnClickListeners(this);
    }

    @Override
    protected void clearOnClickListeners() {
        super.setOnClickListeners();
        setOnClickListeners(null);
    }

    /**
     * Finds the two buttons through getFrame; passing null removes the listeners.
     */
    protected void setOnClickListeners(View.OnClickListener listener) {
        getFrame().findViewById(R.id.incall_incoming_call_reject).setOnClickListener(listener);
        getFrame().findViewById(R.id.incall_incoming_call_answer).setOnClickListener(listener);
    }

    @Override protected void onLandscape() {
        super.onLandscape();
        resetLayout();
    }

    @Override protected void onPortrait() {
        super.onPortrait();
        resetLayout();
    }

    /**
     * Steps run in order: drop the listeners, read the current texts, inflate a new tree, and make
     * it the only child of the fragment's root view, stretched to fill it. After that, setup
     * restores text and avatar and the listeners are attached again.
     */
    private void resetLayout() {
        clearOnClickListeners();
        // The text views are null only if setup has never run.
        String oldIncomingCallName = incomingCallName != null ? incomingCallName.getText().toString() : null;
        String oldIncomingCallEmail = incomingCallEmail != null ? incomingCallEmail.getText().toString() : null;
        String oldIncomingCallText = incomingCallText != null ? incomingCallText.getText().toString() : null;

        View controls = LayoutInflater.from(this.getContext()).inflate(R.layout.element_incoming_call, null);
        ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViews();
        parent.addView(controls);
        ViewGroup.LayoutParams layoutParams = controls.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        controls.setLayoutParams(layoutParams);
        setup(controls, oldIncomingCallName, oldIncomingCallEmail, oldIncomingCallText);
        setOnClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the existingCallID from the most recent updateState to choose the answer label.
        setSecondIncomingCall();
    }

    @Override
    protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        return phoneState.getCallRinging();
    }

    private void setSecondIncomingCall() {
        if (secondIncomingCall()) {
            incomingCallAnswerText.setText(ApplicationBreeze2.getStr(R.string.call_incoming_endCallAndAnswer_button));
        } else {
            incomingCallAnswerText.setText(ApplicationBreeze2.getStr(R.string.call_incoming_answer_button));
        }
    }

    private boolean secondIncomingCall() {
        return existingCallID != -1;
    }

    @Override
    public void updateState(StateDecorator phoneState) {
        // existingCallID is reset to -1 first so a call that has ended is not kept. An ongoing
        // call takes priority over a dialing one, and all of this runs before the base class
        // update.
        ECAPIPhoneState.Calls.Call existingCall = phoneState.getCallOngoingAny();
        existingCallID = -1;
        ECAPIPhoneState.Calls.Call existingCall2 = phoneState.getCallDialingAny();
        if (existingCall != null) {
            existingCallID = existingCall.id;
        } else if (existingCall2 != null) {
            existingCallID = existingCall2.id;
        }
        super.updateState(phoneState);
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        updateContactStrings(phoneState, call);

        incomingCallControls.setVisibility(View.VISIBLE);

        // The field is stored before setAudioOnlyModeIncomingCall reads it, and the isAudioOnly
        // override also returns it.
        boolean audioOnly = StateDecorator.isCallAudioOnly(call);
        isAudioOnly = audioOnly;
        setVideoVisible(!audioOnly);
        setAudioOnlyModeIncomingCall();

        setSecondIncomingCall();
        setParentBackground(audioOnly);
    }

    @Override
    protected void parseCall(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        super.parseCall(call, phoneState);
        incomingCallID = call.id;
    }

    @Override
    protected void showContactStrings(ECAPIPhoneState.Calls.Call call, String contactStatusString) {
        if (avatarDataIncomingCall == null) {
            return;
        }

        incomingCallName.setText(contactStatusString);

        avatarDataIncomingCall.set(call.avatar, call.title);
        avatarViewsIncomingCall.set(avatarDataIncomingCall);
        avatarViewsIncomingCall.setVisibility(View.VISIBLE);

        // The call number is shown by default. For a PSTN contact the label is shown instead, with
        // a single pair of enclosing double quotes removed: "\"Front desk\"" becomes Front desk,
        // while a bare "\"\"" (length 2) is shown as it is.
        String emailAddress = call.number;
        if (avatarDataIncomingCall.type == MessageTypes.ContactEntityType.PSTN) {
            String callLabel = call.label;
            if (callLabel.length() > 2 && callLabel.charAt(0) == '"' && callLabel.charAt(callLabel.length() - 1) == '"') {
                emailAddress = callLabel.substring(1, callLabel.length() - 1);
            } else {
                emailAddress = callLabel;
            }
        }
        incomingCallEmail.setText(emailAddress);
    }


    @Override
    protected boolean isAudioOnly() {
        return isAudioOnly;
    }

    private void setAudioOnlyModeIncomingCall(){
        boolean audioOnly = isAudioOnly;

        // Voice calls get a transparent background; video calls get a dimmed black_55 background
        // over the video.
        if (audioOnly) {
            incomingCallControls.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            incomingCallControls.setBackgroundColor(getResources().getColor(R.color.black_55));
        }

        if (audioOnly) {
            incomingCallText.setText(ApplicationBreeze2.getStr(R.string.call_incoming_voice_title));
            incomingCallAnswerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_call));
        } else {
            incomingCallText.setText(ApplicationBreeze2.getStr(R.string.call_incoming_video_title));
            incomingCallAnswerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_video_cam));
        }
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        // Answer goes through the parent activity; reject uses incomingCallID, which parseCall
        // took from the ringing call.
        switch (v.getId()) {
            case R.id.incall_incoming_call_answer:
                getParent().answerCall();
                break;
            case R.id.incall_incoming_call_reject:
                getECAPICommands().actionReject(incomingCallID);
                break;
            default:
                loge("In call view doesn't know this button " + v.getId());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The avatar views are null if the view was never created.
        if (avatarViewsIncomingCall != null) {
            avatarViewsIncomingCall.cleanup();
        }
    }

    @Override
    protected View getFrame() {
        return incomingCallControls;
    }

    @Override
    public void onWindowInsets(WindowInsets insets) {
    }
}
