package com.torretia.breeze2.ui.fragments;

import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.video.CameraSwitch;

/**
 * Call screen with the standard controls: besides mute and hang up, the camera switch for video
 * calls and the keypad button for voice calls.
 */
public abstract class CallControls extends CallStandard {

	@Override
	protected void setOnClickListenersFor(View.OnClickListener l) {
		super.setOnClickListenersFor(l);
		// The switch frame may be absent from the layout.
		if (videoSwitchFrame != null)
			videoSwitchFrame.setOnClickListener(l);
	}

	@Override
	protected boolean handleClick(int buttonId) {
		if (buttonId == R.id.incall_video_switch) {
			logClick(buttonId);
			CameraSwitch.getInstance().startSwitchCameras();
			return true;
		}
		return super.handleClick(buttonId);
	}

	@Override
	protected boolean isVideoSwitchVisible() {
		// Shown only for video calls on a device with at least two cameras.
		return !isAudioOnly() && phoneState.device_selection.cameras.devices.size() > 1;
	}

	@Override
	protected boolean isVideoSwitchDisabled() {
		// Stays disabled while a switch is under way, as long as the spinner shows.
		return CameraSwitch.getInstance().shouldShowSpinner();
	}

	@Override
	protected boolean isAudioSwitchDisabled() {
		return false;
	}

	@Override
	protected boolean isDTMFButtonVisible() {
		// The keypad is offered only in voice calls; video calls get the camera switch instead.
		return isAudioOnly();
	}

	@Override
	protected boolean isDTMFButtonDisabled() {
		// Digits only reach the other side once the call is connected
		ECAPIPhoneState.Calls.Call call = getCall();
		return call == null || StateDecorator.isDialing(call);
	}

	@Override
	protected void handleClickedDTMFButton() {
		showDTMF();
	}
}
