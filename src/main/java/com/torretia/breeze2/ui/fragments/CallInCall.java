/*
 * Runs the in-call screen: each phone-state update refreshes the on-screen controls, the mute and
 * recording icons, a rotate hint and a connection warning banner. The ControlsFader object picks a
 * ControlsState from the call (ringing, ongoing, audio only) and either pins the buttons and
 * header on or off or lets them fade and toggle. Its fade callbacks update the shared flags
 * isFadingIn, isFadingOut and controlsWantSystemControls, which then decide whether the system
 * bars are shown. The proximity sensor is registered from onResume to onPause and feeds
 * LockModeTracker. Between onStart and onStop, ConnectionWarning is the lock-mode callback that
 * blanks the screen and mutes video.
 */
package com.torretia.breeze2.ui.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.service.LockModeTracker;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.animation.ViewAnimFader;

import java.util.HashSet;

/**
 * Acts as its own proximity sensor listener, click listener and PIP tap callback; the PIP callback
 * is attached in ConnectionWarning.onStart and removed in onStop.
 */
public class CallInCall extends CallControlsExtended implements SensorEventListener, View.OnClickListener, PIPClickView.Callback {

	private View proximityOverlay;
    private TextView rotateHint;

    private View recordingIcon;

	/**
	 * Caches the system bar visibility last applied, so updateSystemControls acts only when the
	 * wanted visibility differs from this value.
	 */
	private boolean systemHeaderFooterVisible = true;

	/**
	 * Records whether the controls were already visible when the speaking-while-muted warning
	 * began, so the controls are faded out again only if that warning brought them in.
	 */
	private boolean alreadyFadedIn = false;
	/**
	 * Set when a fade-in starts and cleared in onFadedIn; isFadingOut works the same way with
	 * fadeOut or onFadeOut and onFadedOut. While either is set, toggle ignores taps.
	 */
	private boolean isFadingIn;
	private boolean isFadingOut;

	// Whether a user has ever faded in for this call
	private boolean fadedInOnceDuringLifetime = false;

	private View mutedIcon;

	/**
	 * Obtained in onCreateView and used to add the proximity listener in onResume and remove it in
	 * onPause.
	 */
	private SensorManager sensorManager;
	private PIPClickView pipClickView;

	/**
	 * Copied from the call's show_quality_indicator in parseCall; while true, the connection
	 * warning banner is shown whatever the media availability.
	 */
	private boolean smartpathWarning;

	private HashSet<DownPointer> pointersDown = new HashSet<>(1);

	// Do we really want to show system controls?
	// If we're in proximity mode (eg in-call, held up to face) then don't bring up system controls
	// as they're hard to get off
	private boolean controlsWantSystemControls = true;
	// Actual state of proximity
	private boolean proximityHidingDisplay = false;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
		// The superclass builds the layout first; every lookup below searches within frame, which
		// this method then returns.
		super.onCreateView( inflater, container, savedInstanceState );

		mutedIcon = frame.findViewById(R.id.incall_mic_mute_icon);
        recordingIcon = frame.findViewById(R.id.incall_recording_icon);
        rotateHint = frame.findViewById(R.id.incall_rotate_hint);

		pipClickView = frame.findViewById(R.id.incall_background);
		pipClickView.setVisibility(View.VISIBLE);

		// Takes the icons found just above, so those lookups must come first. Until this runs,
		// animButtons is null and ControlsFader methods return early.
		controlsFader.init(frame, getParent().getAnimatedOffsetUpdateCallback(), mutedIcon, recordingIcon);
		setVideoMuteControl();
		connectionWarning.onCreate(frame);

		proximityOverlay = frame.findViewById(R.id.incall_blank);

		// Only the reference is taken here; listening starts in onResume.
		sensorManager = (SensorManager) getContext().getSystemService( Context.SENSOR_SERVICE );

		return frame;
	}

	@Override
	protected void setHeaderInsets(WindowInsets insets) {
		// Both faders get the same four insets and differ only in the final flag, which is true
		// for the buttons and false for the header.
		int topInset;
		int bottomInset;
		int leftInset;
		int rightInset;
		// Prefer the stable insets, falling back to the system window insets
		if ( insets.hasStableInsets()) {
			topInset = insets.getStableInsetTop();
			bottomInset = insets.getStableInsetBottom();
			leftInset = insets.getStableInsetLeft();
			rightInset = insets.getStableInsetRight();
		} else {
			// With neither stable nor system window insets present, the offsets from an earlier
			// call are left unchanged.
			if ( !insets.hasInsets() ) {
				log( "No insets");
				return;
			}
			topInset = insets.getSystemWindowInsetTop();
			bottomInset = insets.getSystemWindowInsetBottom();
			leftInset = insets.getSystemWindowInsetLeft();
			rightInset = insets.getSystemWindowInsetRight();
		}
		controlsFader.animButtons.setOffsets(topInset, bottomInset, leftInset, rightInset, true);
		controlsFader.animHeader.setOffsets(topInset, bottomInset, leftInset, rightInset, false);
	}

	@Override
	protected void setOnClickListenersFor( View.OnClickListener listener) {
		super.setOnClickListenersFor(listener);
		// Routes taps on the warning backdrop through the shared listener, and handleClick turns
		// them into a banner toggle.
		frame.findViewById( R.id.incall_warning_backdrop ).setOnClickListener(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Distance to sensor, 4 or less counts as near
		boolean isNear = event.values[0]<=4;
		// LockModeTracker decides the lock mode from this reading, and
		// ConnectionWarning.onLockModeChanged then gets the result. For example, a reading of 0
		// counts as near and 5 counts as far.
		LockModeTracker.get().onProximity(isNear);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void parseCall(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
		super.parseCall(call, phoneState);
		// Stored after the superclass parse, so updateConnectionWarning reads the latest value
		// when updateCallUI runs.
		this.smartpathWarning = call.show_quality_indicator;
	}

	@Override
	protected void updateCallUI( ECAPIPhoneState.Calls.Call inCall, StateDecorator phoneState ) {
		super.updateCallUI(inCall, phoneState);
		log("update call " + inCall.id + " for state " + phoneState.counter);

		// Any call with a positive participant_count switches the screen to audio-only mode.
		if ( inCall.participant_count > 0L) {
			setAudioOnlyMode();
			logv(" pc:" + inCall.evsip_pc_availability + " video:" + inCall.evsip_video_availability);
		}
		// Make sure we show the mic mute warning if enabled and they are speaking
		if ( phoneState.endpoint.capabilities.enable_talking_whilst_muted_warning_v1) {
			// The audio error arrives as a raw value and is compared with the enum's getVal().
			if ( phoneState.audio.audio_error == Ecapi.ECAPIAudioError.SPEAKING_WHILE_MUTED.getVal()) {
				log("Detected speaking whilst muted");
				// Remembers whether the controls were already up, so they are faded out again
				// only if this warning brought them in.
				if ( !talkingWhilstMuted)
					alreadyFadedIn = controlsFader.isVisible();
				// Integer.MAX_VALUE is the same timeout that SHOW_PERMANENTLY uses, so the
				// controls stay up while the user speaks on mute.
				talkingWhilstMuted = true;
				controlsFader.fadeIn(Integer.MAX_VALUE);
				getParent().showCenterToast( ApplicationBreeze2.getStr(R.string.call_microphoneMutedWarning));
			} else if (talkingWhilstMuted) {
				log("No longer speaking whilst muted");
				talkingWhilstMuted = false;
				getParent().fadeCenterToast();
				if ( !alreadyFadedIn)
					controlsFader.fadeOut();
			}
		}

		// Runs on every update. A plain UPDATE only changes the controls when the computed
		// ControlsState has changed.
		controlsFader.updateControls();
		connectionWarning.updateConnectionWarning();
		updateIcons(inCall);
		// Passing false hides the hint while the header is fully opaque or the controls are
		// visible.
		updateRotateHint(false);
	}

	@Override
	protected void onNewUnreadMessages() {
		super.onNewUnreadMessages();

		// On older Android versions the controls may not be shown after unlocking, so make
		// sure they are visible when a message arrives
		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			return;
		if (controlsFader.isVisible())
			return;

		log("Showing the controls when got a message while locked on old Android");
		// Pins the controls on only when they can toggle; in other states updateControls ignores
		// the request type.
		controlsFader.updateControls(ControlsUpdateType.SHOW_PERMANENTLY);
	}

	private void updateIcons(ECAPIPhoneState.Calls.Call inCall) {
		// Each icon needs its condition and its bit in local_rendering_mask. For example, with
		// recording active but only the mute bit set, the recording icon is hidden.
		boolean showRecording = inCall.recording_active &&
				(inCall.local_rendering_mask & MessageTypes.CALL_LOCAL_RENDERING.CALL_LOCAL_RENDERING_RECORDING.getVal()) != 0;
		boolean showMute = isAudioMuted(inCall) &&
				(inCall.local_rendering_mask & MessageTypes.CALL_LOCAL_RENDERING.CALL_LOCAL_RENDERING_MUTE.getVal()) != 0;

		recordingIcon.setVisibility(showRecording ? View.VISIBLE : View.GONE);
		mutedIcon.setVisibility(showMute ? View.VISIBLE : View.GONE);
	}

	/**
	 * Holds the fade currently running on the hint; it is cancelled or replaced before another
	 * fade starts.
	 */
	private ValueAnimator rotateHintAnimation;

	/**
	 * showHint is true only from onFadeIn, when the controls start appearing; every other caller
	 * passes false. If the hint is visible, showHint makes it fade out. If the hint is hidden, it
	 * fades in. If it is visible and showHint is false, nothing changes.
	 */
	private void updateRotateHint(boolean showHint) {
	    // Any one of these conditions hides the hint at once. For example, in landscape, on a wide
	    // layout, during any screen share, or before the controls have faded in once since the
	    // last onStop.
	    boolean hideHint = phoneState == null
                || !phoneState.endpoint.capabilities.enable_app_mobile_device_rotate_hint_v1
                || !isMeeting()
                || !fadedInOnceDuringLifetime
                || isLandscape()
                || getParent().isWide()
                || phoneState.getScreenShareStatus() != Ecapi.ECAPIPCShareStatus.NONE
                || ((header.getAlpha() == 1 || controlsFader.isVisible()) && !showHint);

	        if ( hideHint ) {
	            if (rotateHintAnimation != null) {
	                rotateHintAnimation.cancel();
	                rotateHintAnimation = null;
                }
                rotateHint.setAlpha(0);
	            rotateHint.setVisibility(View.GONE);
	            return;
            }

	        // Visibility, not alpha, marks whether the hint is shown, because a fade-in sets
	        // VISIBLE at alpha 0.
	        boolean wasVisible = rotateHint.getVisibility() == View.VISIBLE;
	        if (wasVisible && showHint) {
                // A second request during a running fade jumps straight to hidden instead of
                // stacking another animation.
                if (rotateHintAnimation != null && rotateHintAnimation.isRunning()) {
                    rotateHintAnimation.cancel();
                    rotateHintAnimation = null;
                    rotateHint.setAlpha(0);
                    rotateHint.setVisibility(View.GONE);
                    return;
                }
                // Starts from the current alpha so a half-shown hint fades out smoothly. The final
                // frame gives exactly 0, which sets the hint to GONE.
                rotateHintAnimation = ValueAnimator.ofFloat(rotateHint.getAlpha(), 0);
                rotateHintAnimation.setDuration(200);
                rotateHintAnimation.addUpdateListener(valueAnimator -> {
                    float scale = (float)valueAnimator.getAnimatedValue();
                    rotateHint.setAlpha(scale);
                    if (scale == 0) {
                        rotateHint.setVisibility(View.GONE);
                    }
                });
                rotateHintAnimation.start();
            } else if (!wasVisible) {
	            if (rotateHintAnimation != null && rotateHintAnimation.isRunning()) {
	                rotateHintAnimation.cancel();
                }
                // Made visible but transparent so the delayed animator can raise alpha from 0.
                rotateHint.setAlpha(0);
                rotateHint.setVisibility(View.VISIBLE);

                rotateHintAnimation = ValueAnimator.ofFloat(0, 1);
                rotateHintAnimation.setDuration(300);
                // Waits 500 before a 300-long fade, so a brief state change does not flash the
                // hint.
                rotateHintAnimation.setStartDelay(500);
                rotateHintAnimation.addUpdateListener(valueAnimator -> {
                    float scale = (float)valueAnimator.getAnimatedValue();
                    rotateHint.setAlpha(scale);
                });
                rotateHintAnimation.start();
            }
    }

	// Called once we transition to connected
	public void onConnectedSetup() {
		// Re-evaluates the controls for the new call state; a change into CAN_TOGGLE_FADE shows
		// them with a timeout.
		controlsFader.updateControls();
	}

	/**
	 * Computed by getControlsState. ALWAYS_ON and ALWAYS_OFF pin the controls, and CAN_TOGGLE_FADE
	 * lets the request type decide.
	 */
	private enum ControlsState {
		ALWAYS_ON,
		ALWAYS_ON_FADE_IN,
		ALWAYS_OFF,
		CAN_TOGGLE_FADE
	}

	/**
	 * Order matters: a ringing call wins even if another call is ongoing. For example, an ongoing
	 * audio-only call gives ALWAYS_ON, and an ongoing video call gives CAN_TOGGLE_FADE. Reads
	 * phoneState, so it must not be null.
	 */
	private ControlsState getControlsState() {
		if ( phoneState.getCallRinging() != null)
			return ControlsState.ALWAYS_OFF;
		if ( !phoneState.isCallOngoing())
			return ControlsState.ALWAYS_ON;
		if ( isAudioOnly())
			return ControlsState.ALWAYS_ON;
		return ControlsState.CAN_TOGGLE_FADE;
	}

	@Override
	protected boolean handleClick( int id ) {
		// Ignore clicks in proximity mode
		if ( LockModeTracker.get().getLockMode()== LockModeTracker.SCREEN_LOCK_MODE.OFF) {
			log( "Ignoring click in proximity mode");
			return true;
		}

		// Interacting with controls that are waiting on a timeout pins them on.
		if ( controlsFader != null &&  controlsFader.isVisible() && controlsFader.hasTimeout()) {
			log( "Cancelling fade out timeout");
			controlsFader.updateControls(ControlsUpdateType.SHOW_PERMANENTLY);
		} else if ( controlsFader != null && isFadingOut) {
			log( "Cancelling fade out due to interaction");
			controlsFader.updateControls(ControlsUpdateType.SHOW_PERMANENTLY);
		} else if ( controlsFader != null && !controlsFader.isVisible() && id!= R.id.incall_background) {
			// Not sure how this can happen, but guard against it anyway
			log( "Cancelling fade out due to late click");

			// The background is left out of this check so that a tap on it can bring hidden
			// controls back through the toggle below.
			controlsFader.updateControls(ControlsUpdateType.SHOW_PERMANENTLY);
		}

		// The switch runs after the checks above, so a background tap that was just pinned on
		// still goes to onClickBackground.
		switch (id) {
		case R.id.incall_background:
			onClickBackground();
			return true;
		case R.id.incall_warning_backdrop: {
			logClick(id);
			connectionWarning.toggleWarningBanner();
			return true;
		}
		default:
			return super.handleClick(id);
		}
	}

	@Override
	public void onClickBackground() {
		logClick( R.id.incall_background);
		// canToggle is true only when the last state was CAN_TOGGLE_FADE. For example, during an
		// audio-only call the state is ALWAYS_ON, so taps are only logged.
		if ( controlsFader.canToggle()) {
			boolean isVisible = controlsFader.isVisible();

			controlsFader.updateControls(ControlsUpdateType.TOGGLE);
		} else {
			log("Ignoring background tap since cannot toggle controls " + controlsFader.lastControlsState);
		}
	}

	@Override
	public boolean onClickVideoPIP() {
		log( "Clicked on video PIP");
		// Switches the layout to video only when a remote screen share is shown in speaker-only
		// layout; in any other case it returns false.
		if ( phoneState.getScreenShareStatus()== Ecapi.ECAPIPCShareStatus.REMOTE &&
				getConferenceLayout() == MessageTypes.ConferenceLayoutEVSIP.CONFERENCE_LAYOUT_SPEAKER_ONLY) {
			ECAPICommands.get().actionInternalLayout("video");
			return true;
		}
        return false;
	}

	@Override
	protected void onLandscape() {
		updateRotateHint(false);
	}

	@Override
	protected void onPortrait() {
		updateRotateHint(false);
	}

	@Override
	public boolean onClickContentPIP() {
		log( "Clicked on content PIP");
		if ( phoneState.getScreenShareStatus()== Ecapi.ECAPIPCShareStatus.REMOTE &&
				getConferenceLayout() == MessageTypes.ConferenceLayoutEVSIP.CONFERENCE_LAYOUT_SPEAKER_ONLY) {
			// The same conditions as the video PIP apply, but this asks for the shared PC layout.
			ECAPICommands.get().actionInternalLayout("shared_pc");
			return true;
		}
		return false;
	}

	@Override
	public boolean onClickSelfPIP() {
		log( "Clicked on self view");
		// Taps on the self view are never handled here.
		return false;
	}

	private MessageTypes.ConferenceLayoutEVSIP getConferenceLayout() {
		// Uses only the ongoing call, as given by getMainCall.
		return phoneState.getConferenceLayout(getMainCall(phoneState));
	}

	private void updateSystemControls() {
		// The system bars are wanted only after the controls have faded in and while proximity is
		// not blanking the display.
		boolean shouldBeVisible = controlsWantSystemControls && !proximityHidingDisplay;

		if ( shouldBeVisible == systemHeaderFooterVisible)
			return;

		systemHeaderFooterVisible = shouldBeVisible;

		// The parent may not be attached yet
		if ( getParent()==null)
			return;

		// Chromebooks keep the system controls as they are
		if ( getParent().isChromebook())
			return;

		// If we're not a chrome book we go fullscreen
		if ( shouldBeVisible) {
			log("Making system controls visible");
			setSystemHeaderFooterVisible();
		} else {
			log("Making system controls invisible");
			setSystemHeaderFooterInvisible();
		}
	}

	@Override
	protected boolean isAudioMuteDisabled(ECAPIPhoneState.Calls.Call call) {
		// Audio mute is disabled for calls where the user is a spotlight audience member.
		return StateDecorator.getIsSpotlightAudience(call);
	}

	@Override
	protected boolean isVideoMuteDisabled() {
		// Video cannot be muted or unmuted in audio-only mode
		return isAudioOnly();
	}

	@Override
	protected ViewGroup getFrame() {
		return frame;
	}

	@Override
	protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
		// Ignores ringing calls, so the layout and the PIP handling follow only the connected
		// call.
		return phoneState.getCallOngoingOnly();
	}

	/**
	 * Keeps the buttons fader and the header fader in step and records the last computed
	 * ControlsState. Only the buttons fader reports fade events back to this object.
	 */
	private class ControlsFader implements ViewAnimFader.Callback {
		private ViewAnimFader animButtons;
		private ViewAnimFader animHeader;

		/**
		 * Stays null until the first update, so the first UPDATE in CAN_TOGGLE_FADE counts as a
		 * change and shows the controls with a timeout.
		 */
		private ControlsState lastControlsState = null;

		public void init(View frame, ViewAnimFader.UpdateOffsetCallback callback, View mutedIcon, View recordingIcon) {
			View headerShadow = frame.findViewById(R.id.incall_header_shadow );
			animButtons = new ViewAnimFader( buttonsPanel, null, buttonsPanel, false, callback, headerShadow, null, recordingIcon);
			animHeader = new ViewAnimFader( header, headerWarningFrame,
					headerTopPadding, true, null, null, mutedIcon, null);
			// Only the buttons fader gets the callback, so fade events are not reported twice.
			animButtons.setCallback(this);
		}

		private void updateControls() {
			updateControls(ControlsUpdateType.UPDATE);
		}

		/**
		 * In the ALWAYS_* states the request type is ignored; HIDE, SHOW, SHOW_PERMANENTLY and
		 * TOGGLE only matter in CAN_TOGGLE_FADE.
		 */
		private void updateControls(ControlsUpdateType controlsUpdateType) {
			if ( animButtons==null)
				return;

			ControlsState controlsState = getControlsState();
			log( "Update controls: " + controlsState + " type " + controlsUpdateType + " was " + lastControlsState);

			// For example, when a call goes from audio only to video, the state moves from
			// ALWAYS_ON to CAN_TOGGLE_FADE and the controls show with a timeout. Later UPDATEs in
			// that state leave them alone.
			boolean wasDifferent = lastControlsState != controlsState;
			lastControlsState = controlsState;

			switch( controlsState) {
			case ALWAYS_OFF: {
				disableFade(false);
				break;
			}
			case ALWAYS_ON: {
				disableFade( true);
				break;
			}
			case ALWAYS_ON_FADE_IN: {
				fadeIn( Integer.MAX_VALUE);
				break;
			}

			case CAN_TOGGLE_FADE: {
				switch (controlsUpdateType) {
				case UPDATE:
					if ( wasDifferent) {
						showWithTimeout();
					}
					break;
				case HIDE:
					fadeOut();
					break;
				case SHOW:
					showWithTimeout();
					break;
				case SHOW_PERMANENTLY:
					fadeIn( Integer.MAX_VALUE);
					break;
				case TOGGLE:
					toggle();
					break;
				}
			}
			}

		}

		private void showWithTimeout() {
			// Keep the controls shown without a timeout while the toolbar or participants are open
			if ( getParent().isToolbarExpandedOrDragging() || getParent().isParticipantsOpenNowOrSoon()) {
				disableFade(true);
				return;
			}
			// The timeout of 5000 lets the controls fade out by themselves after being shown.
			fadeIn(5000);
		}

		private void fadeIn(int timeout) {
			if ( animButtons==null)
				return;

			// If the controls are already in, only the timeout is reset and no new animation
			// starts.
			if ( animButtons.hasFadedIn()) {
				// Refresh the timeout
				animButtons.setFadeTimeout( timeout);
				animHeader.setFadeTimeout( timeout);
				return;
			}

			// The parent can refuse the fade, and then nothing is started and no flag is set.
			if ( !getParent().fadeIn()) {
				log("Cannot fade in at the moment");
				return;
			}

			// Set before the animations start, so taps during the fade are ignored by toggle until
			// onFadedIn clears the flag.
			isFadingIn = true;
			// When bottom sheet controls are used, the sheet fades along with the header.
			boolean useBottomSheet = hasOrWillHaveBottomSheetControls();
			animButtons.setNoAnimateCallback(false);
			if ( useBottomSheet) {
				View sheet = getBottomSheetLayout();
				if ( sheet!=null)
					animHeader.setExtraFadeCallback(sheet);
			} else {
				animHeader.setExtraFadeCallback( null);
			}

			animButtons.fadeIn( timeout);
			animHeader.fadeIn( timeout);
		}

		private void fadeOut() {
			if ( animButtons==null)
				return;

			// Already-hidden controls return early, so isFadingOut is not set without a later
			// onFadedOut to clear it.
			if ( animButtons.hasFadedOut())
				return;

			if ( !getParent().fadeOut()) {
				log("Cannot fade out at the moment");
				return;
			}

			isFadingOut = true;

			// If we have bottom sheet controls, the header fade also drives the bottom sheet
			if ( hasOrWillHaveBottomSheetControls()) {
				// With a bottom sheet, the buttons fader does not animate its offset callback, and
				// the header fade moves the sheet instead.
				animButtons.setNoAnimateCallback(true);

				View sheet = getBottomSheetLayout();
				if ( sheet!=null)
					animHeader.setExtraFadeCallback(sheet);
			} else {
				animButtons.setNoAnimateCallback(false);
				animHeader.setExtraFadeCallback( null);
			}

			animButtons.fadeOut();
			animHeader.fadeOut();
		}

		/** @return true if the controls were visible and are now fading out */
		private boolean toggle() {
			if ( animButtons==null)
				return false;

			// Ignore clicks when fading to avoid screwing with things
			Logger.get().log( 3, getClass().getCanonicalName(), "toggle()");
			// The visibility is read before the fading check so it can be returned as the result.
			boolean fadedIn = animButtons.isVisible();

			if ( isFadingIn || isFadingOut) {
				log( "Ignoring double tap");
				return false;
			}
			if ( fadedIn) {
				fadeOut();
			} else {
				fadeIn(Integer.MAX_VALUE);
			}
			// For example, a tap on visible, idle controls starts a fade-out and returns true; a
			// tap during any fade returns false and changes nothing.
			return fadedIn;
		}

		/**
		 * Pins both faders together, shown when showControls is true and hidden otherwise.
		 */
		private void disableFade(boolean showControls) {
			if ( animButtons==null)
				return;

			animButtons.disableFade(showControls);
			animHeader.disableFade( showControls);
		}

		@Override
		public void onFadeIn() {
			// Called as the controls start to appear, and the only caller that passes true to
			// updateRotateHint.
			updateRotateHint(true);
		}

		@Override
		public void onFadedIn() {
			log("Faded in");
			// The flags are set before updateSystemControls and updateControls run, because both
			// read them.
			fadedInOnceDuringLifetime = true;
			controlsWantSystemControls = true;
			getParent().onFadedIn();
			isFadingIn = false;
			updateSystemControls();
			updateControls();
		}

		@Override
		public boolean onFadeOut() {
			if ( !getParent().fadeOut())
				return false;

			isFadingOut = true;
			return true;
		}


		@Override
		public void onFadedOut() {
			log("Faded out");
			// Clearing this hides the system bars on the updateSystemControls call below.
			controlsWantSystemControls = false;
			getParent().onFadedOut();
			isFadingOut =false;
			updateSystemControls();
			updateRotateHint(false);
			updateControls();
		}

		public void setupPadding(boolean noCancelAnimations) {
			// The buttons keep origButtonsBottomPadding at the bottom; the header gets no extra
			// padding.
			animButtons.setupPadding(frame, 0, 0, 0, origButtonsBottomPadding, noCancelAnimations );
			animHeader.setupPadding( frame, 0,0,0,0, noCancelAnimations);
		}

		public boolean isVisible() {
			return animButtons.isVisible();
		}

		public boolean hasTimeout() {
			return animButtons.hasTimeout();
		}

		public boolean canToggle() {
			return lastControlsState == ControlsState.CAN_TOGGLE_FADE;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes true so fades already running are not cancelled when the layout is redone for the
		// new configuration.
		controlsFader.setupPadding(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Sensor proxy = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Registered on each resume and removed on each pause, so the sensor is only read while
		// the fragment is in the foreground.
		sensorManager.registerListener( this, proxy, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		sensorManager.unregisterListener( this);
		// Reports far on pause so the lock mode is not left stuck in the proximity state.
		LockModeTracker.get().onProximity( false);

		// Just in case!
		ECAPICommands.get().actionVideoMute( false, SLEnums.MUTE_REASON.APP_PROXIMITY);
	}

	@Override
	public void onStop() {
		super.onStop();
		connectionWarning.onStop();
		CallTimeTracker.getInstance().unsubscribe(this);
		// Reset so that after a restart the rotate hint waits for the controls to fade in again.
		fadedInOnceDuringLifetime = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Passes false so any running fade is cancelled before padding is reapplied.
		controlsFader.setupPadding(false /* noCancelAnimations */);
		// Bottom-sheet layouts pin the controls on; otherwise they show with the usual timeout.
		controlsFader.updateControls(getParent().shouldShowBottomSheetByDefault()
                ? ControlsUpdateType.SHOW_PERMANENTLY
                : ControlsUpdateType.SHOW);
		connectionWarning.onStart();
		// Brings the system bars in line with the flags, which may have changed while stopped.
		updateSystemControls();
	}

	@Override
	protected boolean isVideoSwitchVisible() {
		return super.isVideoSwitchVisible();
	}

	private TextView connectionWarningBannerText;
	/**
	 * Set by ConnectionWarning.onStart. It lets setWarningBanner expand again even when
	 * connectionWarningExpanded is still true, and it makes updateConnectionWarning treat the
	 * banner as hidden.
	 */
	private boolean connectionWarningForceSet;
	private boolean connectionWarningExpanded;
	private ViewPropertyAnimator connectionWarningAnimator;
	private View connectionWarningMainLayout;
	private View connectionWarningBackdrop;
	private boolean talkingWhilstMuted = false;

	/**
	 * Created on first expand and bound to the looper of the thread running setWarningBanner; it
	 * carries the delayed auto-collapse.
	 */
	private Handler bannerSwitchHandler;

	/**
	 * Expands and collapses the connection warning banner by scaling its backdrop and fading its
	 * text. It also handles lock-mode changes, between its onStart and onStop.
	 */
	private class ConnectionWarning implements LockModeTracker.LockModeCallback {

		private void toggleWarningBanner() {
			log( "toggleWarningBanner");
			if ( connectionWarningMainLayout==null)
				return;
			if ( connectionWarningExpanded)
				setWarningCollapsed();
			else
				setWarningBanner();
		}

		private void setWarningBanner() {
			log( "setWarningBanner");

			if ( connectionWarningMainLayout==null)
				return;
			if ( connectionWarningAnimator!=null) {
				connectionWarningAnimator.cancel();
				connectionWarningAnimator =null;
			}

			// A repeated expand is ignored unless onStart forced a reset.
			if ( connectionWarningExpanded && !connectionWarningForceSet)
				return;
			connectionWarningExpanded = true;
			connectionWarningForceSet =false;

			// The expand starts from scale 1 with the text transparent; the animator scales up and
			// raises the text alpha with it.
			connectionWarningBackdrop.setScaleX(1.0f);
			connectionWarningBackdrop.setScaleY(1.0f);
			connectionWarningBannerText.setAlpha(0);

			double scaleFactor = getAnimationMaxScale();
			log( "Scale factor " + scaleFactor);

			log( "Expanding connection warning banner");

			connectionWarningAnimator = connectionWarningBackdrop.animate();
			connectionWarningAnimator.scaleX( (float)scaleFactor);
			connectionWarningAnimator.scaleY( (float)scaleFactor);
			connectionWarningAnimator.setDuration(500);
			final ArgbEvaluator evaluator = new ArgbEvaluator();

			connectionWarningAnimator.setUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					// Uses the interpolated fraction so the text fade follows the same easing as
					// the scale.
					double v = arg0.getInterpolator().getInterpolation(arg0.getAnimatedFraction());
					connectionWarningBannerText.setAlpha( (float)v);
					connectionWarningBannerText.invalidate();
				}

			});
			connectionWarningAnimator.start();

      if ( bannerSwitchHandler == null) {
        bannerSwitchHandler = new Handler();
      }

      // Collapse the banner again after a while
      bannerSwitchHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
              if (!isStarted()) return;
              setWarningCollapsed();
          }
      }, 5000);
		}

		/**
		 * Gives the scale at which the 40 dp backdrop covers twice the longer screen side. For
		 * example, at density 2 it is 80 px, and on a 1080 by 2340 screen the result is 2340 * 2 /
		 * 80 = 58.5.
		 */
		private double getAnimationMaxScale() {
			final float px = 40;
			// Size of the effect in dp
			int max = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
			return (double) Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 2 / max;
		}

		private void setWarningCollapsed() {
			log( "setWarningCollapsed");

			if ( connectionWarningMainLayout==null)
				return;
			if ( connectionWarningAnimator!=null) {
				connectionWarningAnimator.cancel();
				connectionWarningAnimator =null;
			}

			if ( !connectionWarningExpanded)
				return;

			connectionWarningExpanded = false;
			connectionWarningForceSet =false;

			log( "Collapsing connection warning banner");

			double scaleFactor = getAnimationMaxScale();
			// Jumps to the fully expanded look first, so a collapse that interrupts an expand
			// still animates from full size down to 1.
			connectionWarningBackdrop.setScaleX((float)scaleFactor);
			connectionWarningBackdrop.setScaleY((float)scaleFactor);
			connectionWarningBannerText.setAlpha(1.0f);

			scaleFactor = getAnimationMaxScale();
			log( "Scale factor " + scaleFactor);

			log( "Expanding connection warning banner");

			connectionWarningAnimator = connectionWarningBackdrop.animate();
			connectionWarningAnimator.scaleX( 1.0f);
			connectionWarningAnimator.scaleY( 1.0f);
			connectionWarningAnimator.setDuration(500);
			final ArgbEvaluator evaluator = new ArgbEvaluator();

			connectionWarningAnimator.setUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					double v = arg0.getInterpolator().getInterpolation(arg0.getAnimatedFraction());
					connectionWarningBannerText.setAlpha( (float) (1.0 - v));
					connectionWarningBannerText.invalidate();
				}

			});
			connectionWarningAnimator.start();

      // Drops any pending auto-collapse, because the banner is already collapsing.
      if ( bannerSwitchHandler != null) {
        bannerSwitchHandler.removeCallbacksAndMessages(null);
      }
		}

		/**
		 * Undoes what onStart set up: it stops animations and delayed collapses, then detaches the
		 * lock-mode and PIP callbacks.
		 */
		public void onStop() {
			if ( connectionWarningAnimator!=null) {
				connectionWarningAnimator.cancel();
				connectionWarningAnimator =null;
			}
      if ( bannerSwitchHandler != null) {
        bannerSwitchHandler.removeCallbacksAndMessages(null);
      }
			LockModeTracker.get().unregisterLockModeCallback(this);
			pipClickView.clearCallback(CallInCall.this);
		}

		public void onStart() {
			log( "onStart");
			// Force this UI element off
			connectionWarningForceSet = true;
			connectionWarningMainLayout.setVisibility( View.GONE);
			connectionWarningBackdrop.setVisibility( View.GONE);

			LockModeTracker.get().registerLockModeCallback(this);
			pipClickView.setCallback( CallInCall.this);
		}

		private void updateConnectionWarning() {
			log( "updateConnectionWarning");

			if ( connectionWarningMainLayout==null)
				return;

			// A forced reset counts as not visible, so the banner is shown and expanded again.
			boolean wasVisible = connectionWarningMainLayout.getVisibility()==View.VISIBLE &&
					!connectionWarningForceSet;
			log( "Was visible " + wasVisible + " availability " + phoneState.getMediaAvailability());

			if ( shouldShowConnectionWarningBanner()) {
				// Only a change from hidden to shown triggers the expand animation; later updates
				// leave it alone.
				if ( !wasVisible) {
					log( "Showing banner");
					connectionWarningMainLayout.setVisibility(View.VISIBLE);
					connectionWarningBackdrop.setVisibility(View.VISIBLE);
					setWarningBanner();
				}
			} else {
				connectionWarningMainLayout.setVisibility(View.GONE);
				connectionWarningBackdrop.setVisibility(View.GONE);
			}
		}

		private boolean shouldShowConnectionWarningBanner() {
			// For example, an audio-only call whose media availability is AUDIO_ONLY shows the
			// banner even without the quality indicator.
			if ( smartpathWarning)
				return true;

			if ( isAudioOnly() && phoneState.getMediaAvailability() ==
					MessageTypes.MediaAvailability.AUDIO_ONLY)
				return true;
			return false;
		}

		private void clearConnectionWarning() {
			if ( connectionWarningMainLayout==null)
				return;

			connectionWarningMainLayout.setVisibility(View.GONE);
			connectionWarningBackdrop.setVisibility( View.GONE);
		}

		public void onCreate(View frame) {
			// These views are found once here; the null checks on connectionWarningMainLayout
			// elsewhere cover calls made before this has run.
			connectionWarningMainLayout = frame.findViewById(R.id.incall_warning_main_layout);
			connectionWarningBannerText = frame.findViewById(R.id.incall_warning_banner_text);
			connectionWarningBackdrop = frame.findViewById(R.id.incall_warning_backdrop);
			connectionWarningMainLayout.setVisibility(View.GONE);
			connectionWarningBackdrop.setVisibility( View.GONE);
		}

		@Override
		public void onLockModeChanged(LockModeTracker.SCREEN_LOCK_MODE screenLockMode, boolean appHoldingLock) {

			// Screen lock mode OFF is the proximity state, in which the call UI is covered by a
			// blank overlay.
			boolean hideDisplay = screenLockMode== LockModeTracker.SCREEN_LOCK_MODE.OFF;

			// Nothing to do, similar mode
			if ( proximityHidingDisplay == hideDisplay)
				return;

			proximityHidingDisplay = hideDisplay;

			// The overlay and the system bar update follow only a real change, because the
			// same-mode case returns above.
			proximityOverlay.setVisibility( hideDisplay ? View.VISIBLE : View.GONE);
			log( hideDisplay ? "Blanking out call UI due to proximity" : "Making call UI visible after proximity cleared");
			updateSystemControls();

			// Actively disable video
			ECAPICommands.get().actionVideoMute( proximityHidingDisplay, SLEnums.MUTE_REASON.APP_PROXIMITY);
		}

	}

	/**
	 * The kind of request passed to updateControls; it is acted on only in the CAN_TOGGLE_FADE
	 * state.
	 */
	public enum ControlsUpdateType {
		UPDATE,
		SHOW,
		SHOW_PERMANENTLY,
		HIDE,
		TOGGLE
	}

	/**
	 * Both helpers exist from construction, but the fader does nothing until init runs in
	 * onCreateView.
	 */
	private ControlsFader controlsFader = new ControlsFader();
	private ConnectionWarning connectionWarning = new ConnectionWarning();

	@Override
	protected boolean isAnimatingIn() {
		// Exposes the fade flags so the superclass can tell when the controls are mid-animation.
		return isFadingIn;
	}

	@Override
	protected boolean isAnimatingOut() {
		return isFadingOut;
	}

	/**
	 * Equality and hash both use the wrapped view's identity, so two wrappers around the same view
	 * count as one entry in a set.
	 */
	private class DownPointer {
		View view;

		public DownPointer( View v) {
			this.view = v;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DownPointer that = (DownPointer) o;

			return that.view == view;
		}

		@Override
		public int hashCode() {
			return view.hashCode();
		}
	}

	@Override
	protected boolean isHangupButtonDisabled() {
		return false;
	}

	@Override
	protected boolean showCallTimer() {
		return true;
	}
}
