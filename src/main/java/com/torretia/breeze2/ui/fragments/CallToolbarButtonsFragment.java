/*
 * Builds the in-call toolbar of action buttons (screen share, audio route, camera switch, keypad,
 * raise hand, record, chat, participants, invite) and keeps each button's visibility, enabled look
 * and label in step with the call state. onCreateView inflates the layout, attaches this fragment
 * as the single click listener for every button id and caches the child views. updateState then
 * recomputes every button from the call given by phoneState.getAnyCall() and from the audio,
 * camera and screen-share singletons, while onClick sends presses to the parent InCall activity.
 * Several fields written in updateState (the clickable flags, hasChat, raisedHand) gate onClick,
 * and updateState uses the cached views, so it must run after onCreateView. The class also reports
 * whether no buttons, or only the keypad, ended up visible.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.audio.SpeakerMode;
import com.torretia.breeze2.audio.SpeakerSwitch;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.video.CameraSwitch;
import com.torretia.breeze2.video.ScreenShare;

/**
 * phoneState, getParent(), log and logClick are not declared here and come through
 * CallSheetFragment.
 */
public class CallToolbarButtonsFragment extends CallSheetFragment implements View.OnClickListener {
    /**
     * Recording state last drawn on the record button; updateState compares it with
     * canStopRecording and rewrites the label and icons only when the two differ, so starting
     * false means the first update touches them only if recording can be stopped.
     */
    private boolean isRecording;
    private boolean hasChat;
    /**
     * These three flags mirror the enabled look set in updateState. The listener stays attached
     * while a button is drawn dimmed, so onClick returns early when the matching flag is false.
     */
    private boolean participantsButtonClickable;
    private boolean shareButtonClickable;
    private boolean chatButtonClickable;
    /**
     * Both flags are recomputed on every updateState and read through isNoButtonsVisible and
     * onlyDTMFVisible; before the first update both are false.
     */
    private boolean noButtonsVisible;
    private boolean onlyDTMFVisible;
    /**
     * True when the call's raised_hand_seq is positive; onClick sends its negation, so the button
     * toggles.
     */
    private boolean raisedHand;

    /**
     * Ids of the views that receive this fragment as click listener in onCreateView; an id handled
     * in the onClick switch must also be listed here, or it never gets clicks.
     */
    private int[] buttons = {
            R.id.call_buttons_share_screen_button,
            R.id.call_buttons_audio_button,
            R.id.call_buttons_camera_button,
            R.id.call_buttons_keypad_button,
            R.id.call_buttons_raise_hand_button,
            R.id.call_buttons_record_button,
            R.id.call_buttons_chat_button,
            R.id.call_buttons_participants_button,
            R.id.call_buttons_invite_participants_button
    };

    private LinearLayout shareFrame;
    private FrameLayout shareButton;
    private TextView shareLabel;
    private ImageView shareIcon;
    private ImageView shareBackground;
    private ProgressBar shareSpinner;

    private LinearLayout participantsFrame;
    private TextView participantsCountText;
    private FrameLayout participantsButton;

    private LinearLayout inviteParticipantsFrame;

    private LinearLayout chatFrame;
    private ImageView chatBackground;
    private ImageView chatIcon;
    private TextView chatLabel;
    private FrameLayout chatUnreadFrame;
    private TextView chatUnreadText;
    private FrameLayout chatButton;

    private LinearLayout audioFrame;
    private ImageView audioBackgroundPlain;
    private ImageView audioBackgroundHighlighted;
    private ImageView audioIconPlain;
    private ImageView audioIconBluetooth;
    private ImageView audioIconHeadset;
    private ProgressBar audioSpinner;

    private LinearLayout cameraFrame;
    private ImageView cameraIcon;
    private ProgressBar cameraSpinner;
    private FrameLayout cameraButton;

    private LinearLayout keypadFrame;

    private LinearLayout raiseHandFrame;
    private ImageView raiseHandHighlight;
    private ImageView raiseHandIcon;
    private TextView raiseHandLabel;
    private FrameLayout raiseHandButton;

    private LinearLayout recordFrame;
    private ImageView recordStartIcon;
    private ImageView recordStopIcon;
    private TextView recordLabel;
    private FrameLayout recordButton;

    /**
     * Root view, null until onCreateView runs; setAlpha checks it for that reason.
     */
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        layout = (LinearLayout) inflater.inflate(R.layout.fragment_call_toolbar_buttons, container, false);

        for (int button : buttons) {
            layout.findViewById(button).setOnClickListener(this);
        }

        shareFrame = layout.findViewById(R.id.call_buttons_share_screen);
        shareButton = layout.findViewById(R.id.call_buttons_share_screen_button);
        shareLabel = layout.findViewById(R.id.call_buttons_share_screen_label);
        shareIcon = layout.findViewById(R.id.call_buttons_share_screen_icon);
        shareBackground = layout.findViewById(R.id.call_buttons_share_screen_background);
        shareSpinner = layout.findViewById(R.id.call_buttons_share_screen_spinner);

        participantsFrame = layout.findViewById(R.id.call_buttons_participants);
        participantsCountText = layout.findViewById(R.id.call_buttons_participants_count_text);
        participantsButton = layout.findViewById(R.id.call_buttons_participants_button);

        inviteParticipantsFrame = layout.findViewById(R.id.call_buttons_invite_participants);

        chatFrame = layout.findViewById(R.id.call_buttons_chat);
        chatBackground = layout.findViewById(R.id.call_buttons_chat_background);
        chatIcon = layout.findViewById(R.id.call_buttons_chat_icon);
        chatLabel = layout.findViewById(R.id.call_buttons_chat_label);
        chatUnreadFrame = layout.findViewById(R.id.call_buttons_chat_unread_frame);
        chatUnreadText = layout.findViewById(R.id.call_buttons_chat_unread_text);
        chatButton = layout.findViewById(R.id.call_buttons_chat_button);

        audioFrame = layout.findViewById(R.id.call_buttons_audio);
        audioBackgroundPlain = layout.findViewById(R.id.call_buttons_audio_background);
        audioBackgroundHighlighted = layout.findViewById(R.id.call_buttons_audio_background_highlighted);
        audioIconPlain = layout.findViewById(R.id.call_buttons_audio_icon);
        audioIconBluetooth = layout.findViewById(R.id.call_buttons_audio_icon_bluetooth);
        audioIconHeadset = layout.findViewById(R.id.call_buttons_audio_icon_headset);
        audioSpinner = layout.findViewById(R.id.call_buttons_audio_spinner);

        cameraFrame = layout.findViewById(R.id.call_buttons_camera);
        cameraIcon = layout.findViewById(R.id.call_buttons_camera_icon);
        cameraSpinner = layout.findViewById(R.id.call_buttons_camera_spinner);
        cameraButton = layout.findViewById(R.id.call_buttons_camera_button);

        keypadFrame = layout.findViewById(R.id.call_buttons_keypad);

        raiseHandFrame = layout.findViewById(R.id.call_buttons_raise_hand);
        raiseHandHighlight = layout.findViewById(R.id.call_buttons_raise_hand_highlighted);
        raiseHandIcon = layout.findViewById(R.id.call_buttons_raise_hand_icon);
        raiseHandLabel = layout.findViewById(R.id.call_buttons_raise_hand_label);
        raiseHandButton = layout.findViewById(R.id.call_buttons_raise_hand_button);

        recordFrame = layout.findViewById(R.id.call_buttons_record);
        recordStartIcon = layout.findViewById(R.id.call_buttons_record_start_icon);
        recordStopIcon = layout.findViewById(R.id.call_buttons_record_stop_icon);
        recordLabel = layout.findViewById(R.id.call_buttons_record_label);
        recordButton = layout.findViewById(R.id.call_buttons_record_button);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // The press is logged before the parent check, so it is recorded even when it is then
        // ignored.
        logClick(view.getId());
        InCall parent = getParent();
        // Every action below goes through the parent InCall, so without one the press does
        // nothing.
        if (parent == null) return;

        switch (view.getId()) {

            case R.id.call_buttons_camera_button:
                CameraSwitch.getInstance().startSwitchCameras();
                break;

            case R.id.call_buttons_audio_button:
                SpeakerSwitch.getInstance().toggle();
                break;

            case R.id.call_buttons_share_screen_button:
                // Set from screenShareSupported in updateState; a dimmed share button ignores
                // presses.
                if (!shareButtonClickable) return;
                if (isSharingContent()) {
                    log("Stop sharing screen...");
                    parent.stopScreenSharing(); // TODO: any benefit to waiting for the command to take effect?
                    // Re-runs updateState with the current phoneState so the share button is
                    // redrawn straight after the stop request rather than on the next state
                    // change.
                    updateState(phoneState);
                } else {
                    log("Share screen...");
                    parent.tryScreenShare();
                }
                break;

            case R.id.call_buttons_participants_button:
                if (!participantsButtonClickable) return;
                //TODO: hide the sheet we are currently showing?
                parent.showParticipantsToolbar();
                break;

            case R.id.call_buttons_chat_button:
                if (!chatButtonClickable) return;
                log("Chat button clicked");
                if (!hasChat) {
                    log("No chat");
                    // This shouldn't be possible, but leaving in a log in case it happens so we can know about it.
                } else {
                    parent.tryOpenChat();
                }
                //TODO: hide the sheet we are currently showing?
                break;

            case R.id.call_buttons_record_button:
                parent.toggleRecording();
                break;

            case R.id.call_buttons_keypad_button:
                parent.showDTMF();
                break;

            case R.id.call_buttons_invite_participants_button:
                parent.showInviteParticipantsDialog();
                //TODO: hide the sheet we are currently showing?
                break;

            case R.id.call_buttons_raise_hand_button:
                // raisedHand only changes in updateState from raised_hand_seq, so a second press
                // before the next update sends the same request again.
                parent.setRaisedHand(!raisedHand);
                break;
        }

    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        // The rest of the method reads the inherited phoneState field rather than the parameter,
        // so this superclass call stays first.
        super.updateState(newPhoneState);
        ECAPIPhoneState.Calls.Call callState = phoneState.getAnyCall();
        // With no call, nothing is updated and every button keeps what the previous update drew.
        if (callState == null) return;

        // evsip_pc_availability is cast to int and used as an ordinal into
        // CallFeatureAvailability, so its numbering has to follow the enum's declaration order.
        MessageTypes.CallFeatureAvailability screenShareRequest = MessageTypes.CallFeatureAvailability.values()[(int) callState.evsip_pc_availability];
        // Sharing counts as supported only when the call allows starting content sharing and the
        // availability is ENABLED or AVAILABLE; any other value leaves the button dimmed and
        // unclickable.
        boolean screenShareSupported = callState.can_start_content_sharing && (screenShareRequest == MessageTypes.CallFeatureAvailability.ENABLED || screenShareRequest == MessageTypes.CallFeatureAvailability.AVAILABLE);

        boolean audioCall = StateDecorator.isCallAudioOnly(callState);
        boolean callMeeting = StateDecorator.isCallMeeting(callState);
        boolean callInMeeting = StateDecorator.isCallInCall(callState);

        // Hidden on audio-only calls, but the rest of the share button's state is still refreshed
        // below.
        shareFrame.setVisibility(audioCall ? View.GONE : View.VISIBLE);
        // Both flags start true for audio-only calls and are cleared as other buttons become visible
        noButtonsVisible = audioCall;
        onlyDTMFVisible = audioCall;

        boolean isSharing = isSharingContent();
        // While this device is sharing, the button reads as a stop action with a red tint;
        // otherwise it reads as share.
        String shareScreenString = ApplicationBreeze2.getStr(isSharing ? R.string.call_shareScreen_stop_button : R.string.call_shareScreen_button);
        int color = isSharing ? R.color.opaque_red : R.color.starleafgreen;
        shareIcon.setImageTintList(ContextCompat.getColorStateList(getContext(), color));
        shareLabel.setText(shareScreenString);
        shareButton.setContentDescription(shareScreenString);

        // update the alpha of the share view depending whether it's active
        shareIcon.setAlpha(screenShareSupported ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        shareLabel.setAlpha(screenShareSupported ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        shareBackground.setAlpha(screenShareSupported ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        shareButtonClickable = screenShareSupported;

        // Set ripple highlight based on clickable
        if (screenShareSupported) {
            shareButton.setBackgroundResource(R.drawable.ripple_28dp);
        } else {
            shareButton.setBackground(null);
        }

        // update the visibility of the spinner and icon
        boolean loading = ScreenShare.getInstance().isWaitingForCloud();
        setVisibility(shareSpinner, loading);
        setVisibility(shareIcon, !loading);

        // The participants frame appears only for meetings whose endpoint has the
        // participant-management capability. Being in the meeting then decides the rest: for
        // example, a meeting not yet joined shows the frame dimmed, with no count, and presses are
        // ignored.
        boolean participantsVisible = callMeeting && phoneState.endpoint.capabilities.mobile_app_participant_management;
        setVisibility(participantsFrame, participantsVisible);
        long participantCount = callState.participant_count;
        participantsCountText.setText(Long.toString(participantCount));
        participantsCountText.setVisibility(callInMeeting ? View.VISIBLE : View.GONE);
        participantsFrame.setAlpha(callInMeeting ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        participantsFrame.setEnabled(callInMeeting);
        participantsButtonClickable = callInMeeting;
        // Set ripple highlight based on clickable
        if (callInMeeting) {
            participantsButton.setBackgroundResource(R.drawable.ripple_28dp);
        } else {
            participantsButton.setBackground(null);
        }

        // The invite button has no dimmed state: it is either shown or removed.
        boolean canInviteParticipants = callState.can_invite_participant;
        setVisibility(inviteParticipantsFrame, canInviteParticipants);

        // supports_chat decides whether the chat frame is shown, while a non-empty conversation id
        // decides whether it is enabled; a call that supports chat but has no conversation yet
        // shows a dimmed button that ignores presses.
        boolean supportsText = callState.supports_chat;
        //TODO: enable button if it does otherwise?
        hasChat = !callState.conversation.conversation_id.isEmpty();
        // The unread badge stays hidden unless there is a conversation with at least one unread
        // message.
        boolean unreadMessagesVisible = false;

        chatIcon.setAlpha(hasChat ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        chatLabel.setAlpha(hasChat ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        chatBackground.setAlpha(hasChat ? 1.0F : CallBase.CONTROL_DISABLED_ALPHA);
        chatButtonClickable = hasChat;
        // Set ripple highlight based on clickable
        if (chatButtonClickable) {
            chatButton.setBackgroundResource(R.drawable.ripple_28dp);
        } else {
            chatButton.setBackground(null);
        }

        // A visible chat button counts as a non-keypad button, so both flags clear.
        if (supportsText) {
            noButtonsVisible = false;
            onlyDTMFVisible = false;
        }

        if (hasChat && (callState.conversation.unread_messages > 0)) {
            long unreadMessages = callState.conversation.unread_messages;
            unreadMessagesVisible = true;
            chatUnreadText.setText(Long.toString(callState.conversation.unread_messages));
            // One unread message uses the singular description; any other count, e.g. 3, uses the
            // plural string formatted with that count.
            String descr = unreadMessages == 1 ? ApplicationBreeze2.getStr(R.string.messages_unreadCount_description)
                    : ApplicationBreeze2.getStr(R.string.messages_unreadCount_plural_description, unreadMessages);
            chatUnreadFrame.setContentDescription(descr);
        }
        setVisibility(chatFrame, supportsText);
        setVisibility(chatUnreadFrame, unreadMessagesVisible);

        // The audio button is always shown on video calls; on audio-only calls only when the
        // parent reports full-screen buttons.
        boolean audioVisible = !audioCall || isFullScreen();
        setVisibility(audioFrame, audioVisible);
        if (audioVisible) {
            noButtonsVisible = false;
            onlyDTMFVisible = false;
        }
        SpeakerMode currentSpeakerMode = SpeakerSwitch.getInstance().getCurrentMode();
        // Speakerphone, bluetooth and wired headset are read from the same current mode, so the
        // icon choice below stays consistent with one route.
        boolean speakerphoneOn = currentSpeakerMode == SpeakerMode.SPEAKERPHONE;
        boolean bluetooth = currentSpeakerMode.isBluetooth();
        boolean wiredHeadphonesOrHeadset = currentSpeakerMode.isWiredHeadphonesOrHeadset();
        // Update the states of the audio button + its highlight
        audioBackgroundPlain.setVisibility(speakerphoneOn ? View.GONE : View.VISIBLE);
        audioBackgroundHighlighted.setVisibility(speakerphoneOn ? View.VISIBLE : View.GONE);
        audioIconPlain.setContentDescription(currentSpeakerMode.getContentDescription());
        // Update the state of audio button icon(s)
        audioIconPlain.setVisibility((bluetooth || wiredHeadphonesOrHeadset) ? View.GONE : View.VISIBLE);
        if (!bluetooth && !wiredHeadphonesOrHeadset) {
            audioIconPlain.setImageTintList(ContextCompat.getColorStateList(getContext(), speakerphoneOn ? R.color.starleafblue : R.color.opaque_black));
        }
        audioIconBluetooth.setVisibility(bluetooth ? View.VISIBLE : View.GONE);
        audioIconHeadset.setVisibility(wiredHeadphonesOrHeadset ? View.VISIBLE : View.GONE);
        // Update the state & alpha of audio button spinner
        boolean loadingAudioButton = currentSpeakerMode == SpeakerMode.BLUETOOTH_PENDING;
        setVisibility(audioSpinner, loadingAudioButton);
        // Update the alpha of audio button icon depending on state
        audioIconBluetooth.setAlpha(currentSpeakerMode == SpeakerMode.BLUETOOTH_ENABLED ? 1.0F : 0.2F);
        audioIconHeadset.setAlpha(wiredHeadphonesOrHeadset ? 1.0F : 0.2F);

        // Camera switching needs a video call and more than one camera; a device with a single
        // camera gets no button.
        boolean cameraVisible = !audioCall && phoneState.device_selection.cameras.devices.size() > 1;
        if (cameraVisible) {
            noButtonsVisible = false;
            onlyDTMFVisible = false;
        }
        setVisibility(cameraFrame, cameraVisible);

        // While a camera switch is in progress the spinner replaces the icon and the button stops
        // taking clicks.
        boolean loadingCameraButton = CameraSwitch.getInstance().shouldShowSpinner();
        setVisibility(cameraSpinner, loadingCameraButton);
        setVisibility(cameraIcon, !loadingCameraButton);
        cameraButton.setClickable(!loadingCameraButton);

        if (!loadingCameraButton) {
            // The tooltip names the camera to switch to: with the front camera active it offers
            // the rear one. It is left unchanged while the spinner shows.
            String cameraButtonText = ApplicationBreeze2.getStr(phoneState.isFrontCamera() ?
                    R.string.camera_swichToRear_tooltip : R.string.camera_swichToFront_tooltip);
            TooltipCompat.setTooltipText(cameraButton, cameraButtonText);
            cameraButton.setContentDescription(cameraButtonText);
        }

        // The keypad is hidden while dialing. A visible keypad clears only noButtonsVisible, and a
        // hidden one clears only onlyDTMFVisible. For example, on an audio-only call past dialing,
        // with no chat, raise hand, record or full-screen audio button, noButtonsVisible ends
        // false and onlyDTMFVisible ends true.
        boolean keypadVisible = !StateDecorator.isDialing(callState);
        if (keypadVisible) {
            noButtonsVisible = false;
        } else {
            onlyDTMFVisible = false;
        }
        setVisibility(keypadFrame, keypadVisible);

        boolean raiseHandVisible = callState.can_raise_and_lower_hand;
        if (raiseHandVisible) {
            noButtonsVisible = false;
            onlyDTMFVisible = false;
        }
        raisedHand = callState.raised_hand_seq > 0;
        setVisibility(raiseHandFrame, raiseHandVisible);
        // setVisibility returns true only when the highlight actually changes, so tint and label
        // are rewritten only on a toggle. If the highlight already has the wanted state, e.g. GONE
        // on the first update with the hand lowered, the layout's own tint and label stay.
        if (setVisibility(raiseHandHighlight, raisedHand)) { // If changed
            color = raisedHand ? R.color.starleafblue : R.color.opaque_black;
            raiseHandIcon.setImageTintList(ContextCompat.getColorStateList(getContext(), color));
            int handRaiseStringRes = raisedHand ? R.string.call_handLower_button : R.string.call_handRaise_button;
            String handRaiseString = ApplicationBreeze2.getStr(handRaiseStringRes);
            raiseHandLabel.setText(handRaiseString);
            raiseHandButton.setContentDescription(handRaiseString);
        }


        // Recording
        boolean canRecord = phoneState.canCallStartRecording(callState);
        boolean canStopRecording = phoneState.canCallStopRecording(callState);
        boolean recordingVisible = canRecord || canStopRecording;
        if (recordingVisible) {
            noButtonsVisible = false;
            onlyDTMFVisible = false;
        }

        setVisibility(recordFrame, recordingVisible);

        if (isRecording != canStopRecording) { // If changed
            isRecording = canStopRecording;
            int recordStringRes = canStopRecording ? R.string.call_record_stop_button : R.string.call_record_button;
            String recordString = ApplicationBreeze2.getStr(recordStringRes);
            recordButton.setContentDescription(recordString);
            recordLabel.setText(recordString);
            recordStartIcon.setVisibility(canStopRecording ? View.GONE : View.VISIBLE);
            recordStopIcon.setVisibility(canStopRecording ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Uses GONE rather than INVISIBLE so hidden buttons take no space, and reports whether the
     * visibility changed so callers can skip redundant work.
     */
    private boolean setVisibility(View view, boolean visible) {
        int toSet = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != toSet) {
            view.setVisibility(toSet);
            return true;
        }
        return false;
    }

    /**
     * Only the LOCAL share status counts as sharing; any other status leaves the share button
     * offering to start.
     */
    private boolean isSharingContent() {
        return (phoneState.getScreenShareStatus() == Ecapi.ECAPIPCShareStatus.LOCAL);
    }

    /**
     * Without a parent this returns false, which keeps the audio button hidden on audio-only
     * calls.
     */
    private boolean isFullScreen() {
        InCall parent = getParent();
        return parent != null && parent.isFullScreenButtons();
    }

    /**
     * Both getters return what the last updateState computed, not the views' current visibility.
     */
    public boolean isNoButtonsVisible() {
        return noButtonsVisible;
    }

    public boolean onlyDTMFVisible() {
        return onlyDTMFVisible;
    }

    @Override
    public void setAlpha(double alpha) {
        // Calls made before onCreateView are ignored.
        if (layout == null) return;
        layout.setAlpha((float) alpha);
    }
}
