/*
 * Provides the in-call controls shown while the local user shares their screen. It reuses the
 * frame and controls of CallControlsExtended, and adds a visible sharing overlay, a stop button
 * and a progress spinner. The overrides keep audio mute and hang-up enabled, hide the video
 * switch, disable video mute, show the call timer and hide the avatar. updateCallUI treats sharing
 * as busy while a stop is in progress or the share status is not LOCAL. In that state it shows the
 * spinner and disables the stop button. A stop click asks the parent activity to stop sharing and
 * refreshes the UI at once.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.video.ScreenShare;

public class CallShareScreen extends CallControlsExtended implements View.OnClickListener {

    private MaterialButton stopButton;
    private FrameLayout stopFrame;
    private ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call fills the inherited frame field used by the lookups below.
        super.onCreateView(inflater, container, savedInstanceState);

        stopButton = (MaterialButton) frame.findViewById(R.id.incall_screen_share_stop);
        stopButton.setOnClickListener(this);
        // Until the first updateCallUI, the stop button starts enabled and the spinner hidden.
        setStopButton(/* enabled */ true);

        frame.findViewById(R.id.incall_overlay_sharing).setVisibility(View.VISIBLE);

        stopFrame = (FrameLayout) frame.findViewById(R.id.incall_screen_share_stop_frame);
        stopFrame.setVisibility(View.VISIBLE);

        spinner = frame.findViewById(R.id.incall_screen_share_spinner);
        spinner.setVisibility(View.INVISIBLE);

        return frame;
    }

    @Override
    public void onStart() {
        super.onStart();
        setVideoVisible(false);
    }

    @Override
    protected boolean isAudioMuteDisabled(ECAPIPhoneState.Calls.Call call) {
        return false;
    }

    @Override
    protected boolean isHangupButtonDisabled() {
        return false;
    }

    @Override
    protected boolean isVideoSwitchVisible() {
        return false;
    }

    @Override
    protected boolean isVideoSwitchDisabled() {
        return false;
    }

    @Override
    protected boolean isVideoMuteDisabled() {
        return true;
    }

    @Override
    protected boolean showCallTimer() {
        return true;
    }

    @Override
    protected boolean showAvatar(ECAPIPhoneState.Calls.Call call, AvatarData avatarData) {
        return false;
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        super.updateCallUI(call, phoneState);
        // Example: right after a stop click, isStoppingScreenSharing is true, so busy is true, the
        // spinner becomes visible and the button is disabled.
        boolean screenShareBusy = ScreenShare.getInstance().isStoppingScreenSharing() ||
                                  phoneState.getScreenShareStatus() != Ecapi.ECAPIPCShareStatus.LOCAL;
        int visibility = screenShareBusy ? View.VISIBLE : View.INVISIBLE;
        // Visibility is changed only when it differs from the current value.
        if (spinner.getVisibility() != visibility) {
            spinner.setVisibility(visibility);
        }

        // Don't allow the user to keep clicking the button once they have clicked it and we are waiting for the request to finish.
        setStopButton(! screenShareBusy);
    }

    /**
     * Besides the enabled flag, the button's tint and text color switch between opaque red with
     * bright white text and faded red with 70% white text.
     */
    private void setStopButton(boolean enabled) {
        stopButton.setEnabled(enabled);

        ColorStateList backgroundTintList = enabled ? ContextCompat.getColorStateList(getContext(), R.color.opaque_boston_red)
                                                    : ContextCompat.getColorStateList(getContext(), R.color.boston_red_24);

        int textColor = enabled ? getResources().getColor(R.color.opaque_bright_white)
                                : getResources().getColor(R.color.white_70);

        stopButton.setBackgroundTintList(backgroundTintList);
        stopButton.setTextColor(textColor);
    }

    @Override
    protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        return phoneState.getCallOngoingAny();
    }

    @Override
    protected View getFrame() {
        return frame;
    }

    /**
     * After a stop click, updateCallUI runs right away with the current call and state so the
     * spinner and disabled button appear at once. Every id, including stop, is then passed to the
     * superclass.
     */
    @Override
    protected boolean handleClick(int id) {
        switch (id) {
            case R.id.incall_screen_share_stop:
                logClick(id);
                getParent().stopScreenSharing();
                updateCallUI(getCall(), phoneState);
                break;
        }
        return super.handleClick(id);
    }

    @Override
    public void onWindowInsets(WindowInsets insets) {
        super.onWindowInsets(insets);
        // After the base inset handling, the top and bottom insets are also applied to the stop
        // button's frame.
        setTopBottomInsets(insets, stopFrame);
    }
}
