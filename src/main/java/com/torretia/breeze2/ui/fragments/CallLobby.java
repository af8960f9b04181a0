/*
 * Shows the lobby screen for a call waiting in a conference lobby, built on the extended call
 * controls. It drives the UI from the lobby call, maps the lobby type to a message and, for
 * host-overage types, shows a host title and a button that asks to recoup the host licence. A
 * clickable overlay covers the screen and closes the controls sheet when tapped. Click ids from
 * the host button and the overlay are handled in handleClick, and every other id is passed to the
 * superclass.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.Ecapi;

public class CallLobby extends CallControlsExtended implements View.OnClickListener {
    private LinearLayout container;
    private View overlay;
    private TextView text;
    private TextView hostTitleText;
    private MaterialButton hostButton;
    /**
     * Records the last state applied by setNextButtonEnabled. Because it starts true, a first call
     * with true changes nothing and the button keeps the look it was inflated with.
     */
    private boolean buttonWasEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below read frame straight after this call, so super.onCreateView must have
        // inflated and assigned it.
        super.onCreateView(inflater, container, savedInstanceState);
        text = (TextView) frame.findViewById(R.id.incall_lobby_text);
        ViewGroup viewGroup = (ViewGroup) frame.findViewById(R.id.incall_lobby_container);
        viewGroup.setVisibility(View.VISIBLE);
        overlay = frame.findViewById(R.id.incall_overlay);
        // Being clickable, the overlay consumes touches instead of letting them reach the views
        // beneath it; its id is handled in handleClick.
        overlay.setClickable(true);
        overlay.setOnClickListener(this);
        hostTitleText = (TextView) frame.findViewById(R.id.incall_lobby_host_title);
        hostButton = (MaterialButton) frame.findViewById(R.id.incall_lobby_host_button);
        // The host controls stay hidden until updateCallUI sees a host-overage lobby type.
        hostTitleText.setVisibility(View.GONE);
        hostButton.setVisibility(View.GONE);
        return frame;
    }

    @Override
    protected void setOnClickListenersFor(View.OnClickListener listener) {
        super.setOnClickListenersFor(listener);
        // The host button gets the same listener as the inherited buttons, so its id reaches
        // handleClick as well.
        hostButton.setOnClickListener(listener);
    }

    @Override
    protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        return phoneState.getCallLobby();
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        super.updateCallUI(call, phoneState);
        updateContactStrings(phoneState, call);
        Ecapi.ECAPICallLobby lobbyType = phoneState.getLobbyType(call);
        log("Lobby type is " + lobbyType);
        // With no lobby type the method returns early, leaving the previous text, host controls,
        // overlay and video state untouched.
        if (lobbyType == null) {
            return;
        }
        boolean showHost = false;
        boolean disableHostButton = false;
        switch (lobbyType) {
            case CALL_LOBBY_WAIT:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_onlyParticipant));
                break;
            case CALL_LOBBY_WAIT_ORGANISER:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_waitingForOrganizer));
                break;
            case CALL_LOBBY_WAIT_PRESENTER:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_waitingForPresenter));
                break;
            case CALL_LOBBY_LOCKED:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_meetingLocked));
                break;
            case CALL_LOBBY_OVERAGE_HOST:
            case CALL_LOBBY_RECOUPING_HOST_LICENCE:
                // Both host types show the host controls, but only the recouping type disables the
                // button. For example, OVERAGE_HOST gives an enabled button and
                // RECOUPING_HOST_LICENCE a disabled one while the licence is being recouped.
                showHost = true;
                disableHostButton = (lobbyType == Ecapi.ECAPICallLobby.CALL_LOBBY_RECOUPING_HOST_LICENCE);
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_hostOverage_text));
                break;
            case CALL_LOBBY_OVERAGE_ORG:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_orgOverage_title));
                break;
            case CALL_LOBBY_OVERAGE_USER:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_userOverage));
                break;
            case CALL_LOBBY_FULL:
                text.setText(ApplicationBreeze2.getStr(R.string.conference_placeholder_full));
                break;
            case CALL_LOBBY_NONE:
                // CALL_LOBBY_NONE keeps the old text, but the code below still hides the host
                // controls and shows the overlay.
                log("Bogus update in lobby type " + lobbyType + " for call " + call.id);
                break;
        }
        hostTitleText.setVisibility(showHost ? View.VISIBLE : View.GONE);
        hostButton.setVisibility(showHost ? View.VISIBLE : View.GONE);
        // The enabled state changes only while the button is visible, so a hidden button keeps
        // whatever state it last had.
        if (showHost) {
            setNextButtonEnabled(!disableHostButton);
        }
        overlay.setVisibility(View.VISIBLE);
        // onStart shows video unconditionally; this corrects it to hidden for audio-only calls
        // once call state arrives.
        setVideoVisible(!StateDecorator.isCallAudioOnly(call));
    }

    private void setNextButtonEnabled(boolean enable) {
        // Repeated requests for the same state are skipped. Enabled uses the green tint with
        // bright white text, and disabled uses the faded green tint with 70% white text.
        if(buttonWasEnabled == enable){
            return;
        }
        buttonWasEnabled = enable;
        hostButton.setEnabled(enable);
        ColorStateList buttonColor = enable ? ContextCompat.getColorStateList(getContext(), R.color.starleafgreen) : ContextCompat.getColorStateList(getContext(), R.color.starleafgreen_24);
        int txtColor = enable ? getResources().getColor(R.color.opaque_bright_white) : getResources().getColor(R.color.white_70);
        hostButton.setBackgroundTintList(buttonColor);
        hostButton.setTextColor(txtColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Video starts visible before any call update; updateCallUI may hide it later for an
        // audio-only call.
        setVideoVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected boolean showAvatar(ECAPIPhoneState.Calls.Call call, AvatarData avatarData) {
        return false;
    }

    @Override
    protected boolean showCallTimer() {
        return true;
    }

    @Override
    protected boolean isHangupButtonDisabled() {
        return false;
    }

    @Override
    protected boolean handleClick(int id) {
        switch (id) {
            case R.id.incall_lobby_host_button:
                logClick(id);
                long callID = getCallID();
                // -1 means there is no current call ID. The click is logged as an error but still
                // reported as handled.
                if (callID != -1) {
                    ECAPICommands.get().actionRecoupHostLicence(callID);
                } else {
                    loge("Not in a call?!");
                }
                return true;
            case R.id.incall_overlay:
                logClick(id);
                //Ensure no click throughs
                getParent().closeControlsSheet();
                // Returning true keeps the superclass from also handling the overlay's id.
                return true;
        }
        // Ids not handled here fall through to the inherited controls.
        return super.handleClick(id);
    }
}
