/*
 * Drives the in-call screen for meetings. It inflates one call layout and keeps references to its
 * controls. On each call-state update it parses the call, then redraws the mute, more, hangup,
 * audio switch, DTMF and video switch controls from queries that subclasses answer or may
 * override. Clicks go through onClick and handleClick, which turn them into engine commands,
 * permission requests, the hangup dialog or subclass hooks, while one shared touch handler shows
 * each button's pressed overlay and decides whether a release counts as a click. Window insets
 * from the parent activity become header padding and top and bottom margins, and inset and timer
 * registration follow onStart and onStop.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.audio.SpeakerMode;
import com.torretia.breeze2.audio.SpeakerSwitch;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.video.AndroidCameraCapture;

/**
 * The in call screen for normal meetings
 */
public abstract class CallStandard extends CallBase
		implements InCall.InsetListener,
		View.OnClickListener,
		CallTimeTracker.CallTimeCallback
{
	/**
	 * Views found in onCreateView; those that are null-checked wherever they are used may be
	 * absent from the layout, while the rest are dereferenced directly and must exist.
	 */
	protected ImageView audioMute;
	protected ImageView videoMute;
	
	protected View audioMuteFrame;
	protected View videoMuteFrame;
	protected View videoSwitchFrame;

	protected ViewGroup frame;
	
	protected View buttonsPanel;
	/**
	 * Bottom padding of the buttons panel as inflated from the layout, read once in onCreateView.
	 */
	protected int origButtonsBottomPadding;
	
	protected View header;
	protected View headerTopPadding;
	protected View headerMain;
	protected View headerWarningFrame;
	
	protected TextView moreUnreadText;
	protected FrameLayout moreUnreadFrame;
	
	protected View hangupBackground;
	protected View hangupPressed;
	protected ImageView hangupImage;
	protected View hangupFrame;
	
	private TextView titleView;
	private TextView subtitleView;
	
	/**
	 * Avatar shown inside the audio-only frame; built in onCreateView and released in onDestroy.
	 */
	AvatarViews avatarViews;
	/**
	 * One instance reused for every update: setAvatarData refills it before showAvatar decides
	 * whether it is shown.
	 */
	private AvatarData avatarData = new AvatarData();
	
	private View audioMuteBackground, videoMuteBackground;
	private View audioMutePressed, videoMutePressed;
	private ImageView videoSwitchPressed;
	private ImageView backButton;
	
	private View moreIconCollapsed, moreIconExpanded;
	private View moreBackground;
	private View morePressed;
	private View moreFrame;
	
	private View audioSwitchFrame;
	private ImageView audioSwitchBackground;
	private ImageView audioSwitchBackgroundHighlight;
	private ImageView audioSwitchBluetooth;
	private ImageView audioSwitchHeadset;
	private ImageView audioSwitchIcon;
	private View audioSwitchPressed;
	private ProgressBar audioSwitchSpinner;
	
	private ImageView dtmfBackground;
	private ImageView dtmfIcon;
	private ImageView dtmfPressed;
	private View dtmfFrame;
	
	private FrameLayout audioOnlyFrame;
	
	/**
	 * Id of the call last passed to parseCall; stays -1 until the first parse.
	 */
	private long callID = -1;
	/**
	 * Mute state as last drawn by setAudioMuteControl, forced to true while the control is
	 * disabled; toggleMuteAudio sends its opposite.
	 */
	private boolean isAudioMuted;
	/**
	 * Disabled state of the audio mute control from the last setAudioMuteControl call; the touch
	 * handler and handleClick read this cached value instead of asking isAudioMuteDisabled again.
	 */
	private boolean wasAudioMuteDisabled;
	
	/**
	 * A single listener is shared by every button frame; it tells the buttons apart by comparing
	 * the touched view with the frame fields.
	 */
	private TouchHandler pressedStatesListener = new TouchHandler();

	/**
	 * Whether the call is audio only
	 */
	private boolean isAudioOnly;

	@Override
	protected View getFrame() {
		// The inflated root view, null until onCreateView has run.
		return frame;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Layout comes from inflateFrame, so a subclass can supply another layout as long as it
		// uses the same view ids.
		frame = inflateFrame( inflater, container );
		titleView = frame.findViewById( R.id.incall_title );
		// Title and status line start empty until showContactStrings and updateCallTimers fill
		// them.
		if( titleView != null )
			titleView.setText( "" );
		audioMute = frame.findViewById( R.id.incall_audiomute_button );
		videoMute = frame.findViewById( R.id.incall_videomute_button );
		audioMuteFrame = frame.findViewById( R.id.incall_audiomute );
		videoMuteFrame = frame.findViewById( R.id.incall_videomute );
		audioMuteBackground = frame.findViewById( R.id.incall_audiomute_button_background );
		videoMuteBackground = frame.findViewById( R.id.incall_videomute_button_background );
		audioMutePressed = frame.findViewById( R.id.incall_audiomute_button_pressed );
		videoMutePressed = frame.findViewById( R.id.incall_videomute_button_pressed );
		videoSwitchFrame = frame.findViewById( R.id.incall_video_switch );
		videoSwitchPressed = frame.findViewById( R.id.incall_video_switch_button_pressed );
		audioOnlyFrame = frame.findViewById( R.id.incall_audio_only );
		// The avatar starts hidden; showContactStrings makes it visible only when showAvatar
		// allows.
		avatarViews = new AvatarViews( audioOnlyFrame, AvatarViews.Size.LARGE );
		avatarViews.setVisibility( View.GONE );
		buttonsPanel = frame.findViewById( R.id.incall_buttons_panel );
		header = frame.findViewById( R.id.incall_header );
		headerTopPadding = frame.findViewById( R.id.incall_header_top_padding );
		headerMain = frame.findViewById( R.id.incall_header_main );
		headerWarningFrame = frame.findViewById( R.id.incall_warning_frame );
		// Read here, before any inset handling, so it holds the layout's own value.
		origButtonsBottomPadding = buttonsPanel.getPaddingBottom();
		hangupImage = frame.findViewById( R.id.incall_button_hangup_image );
		hangupBackground = frame.findViewById( R.id.incall_button_hangup_background );
		hangupFrame = frame.findViewById( R.id.incall_button_hangup );
		hangupPressed = frame.findViewById( R.id.incall_button_hangup_pressed );
		backButton = frame.findViewById( R.id.incall_back );
		subtitleView = frame.findViewById( R.id.incall_status_line );
		if( subtitleView != null )
			subtitleView.setText( "" );
		
		View micMuteIcon = frame.findViewById( R.id.incall_mic_mute_icon );
		View recordingIcon = frame.findViewById( R.id.incall_recording_icon );  

        // Both indicator icons start hidden whenever the view is created.
        if( micMuteIcon != null ) 
            micMuteIcon.setVisibility( View.GONE );
        if( recordingIcon != null ) 
            recordingIcon.setVisibility( View.GONE );        
		
		moreFrame = frame.findViewById( R.id.incall_more );
		moreIconCollapsed = frame.findViewById( R.id.incall_more_icon_collapsed );
		moreIconExpanded = frame.findViewById( R.id.incall_more_icon_expanded );
		moreBackground = frame.findViewById( R.id.incall_more_background );
		morePressed = frame.findViewById( R.id.incall_more_button_pressed );
		if( morePressed != null )
			morePressed.setVisibility( View.GONE );
		
		moreUnreadFrame = frame.findViewById( R.id.incall_more_unread_frame );
		moreUnreadText = frame.findViewById( R.id.incall_more_unread_counter );
		// The unread counter starts hidden.
		if( moreUnreadFrame != null )
			moreUnreadFrame.setVisibility( View.GONE );
		
		audioSwitchFrame = frame.findViewById( R.id.incall_audioswitch );
		audioSwitchBackground = frame.findViewById( R.id.incall_audioswitch_background );
		audioSwitchBackgroundHighlight = frame.findViewById( R.id.incall_audioswitch_background_highlighted );
		audioSwitchBluetooth = frame.findViewById( R.id.incall_audioswitch_bluetooth );
		audioSwitchHeadset = frame.findViewById( R.id.incall_audioswitch_headset );
		audioSwitchIcon = frame.findViewById( R.id.incall_audioswitch_icon );
		audioSwitchPressed = frame.findViewById( R.id.incall_audioswitch_button_pressed );
		audioSwitchSpinner = frame.findViewById( R.id.incall_audioswitch_spinner );
		// The audio switch starts hidden; setAudioSwitch later shows it when isAudioSwitchVisible
		// is true, which by default means an audio-only call.
		if( audioSwitchFrame != null ) 
			audioSwitchFrame.setVisibility( View.GONE );
		
		dtmfFrame = frame.findViewById( R.id.incall_dtmf_button_frame );
		dtmfBackground = frame.findViewById( R.id.incall_dtmf_button_background );
		dtmfPressed = frame.findViewById( R.id.incall_dtmf_button_pressed );
		dtmfIcon = frame.findViewById( R.id.incall_dtmf_button_icon );
		

		return frame;
	}

	/**
	 * Inflate the call frame
	 */
	protected ViewGroup inflateFrame(LayoutInflater inflater, ViewGroup container) {
		// Inflated with attachToRoot false because the fragment machinery attaches the returned
		// view to the container itself.
		return (ViewGroup)inflater.inflate( R.layout.fragment_in_call, container, false );
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so insets only reach this fragment while it is
		// started.
		getParent().registerInsetListener( this );
		// Every pressed overlay is reset to hidden on each start, so no button looks pressed
		// before a new ACTION_DOWN arrives.
		audioMutePressed.setVisibility( View.GONE );
		videoMutePressed.setVisibility( View.GONE );
		if( hangupPressed != null )
			hangupPressed.setVisibility( View.GONE );
		if( audioSwitchPressed != null )
			audioSwitchPressed.setVisibility( View.GONE );
		if( dtmfPressed != null )
			dtmfPressed.setVisibility( View.GONE );
		if( videoSwitchPressed != null )
			videoSwitchPressed.setVisibility( View.GONE );
		// onStop unsubscribes under the same condition, so showCallTimer has to return the same
		// answer at start and at stop for subscribe and unsubscribe to pair up.
		if( showCallTimer() )
			CallTimeTracker.getInstance().subscribe( this );
	}

	/**
	 * Whether we want to show the call timer
	 */
	protected abstract boolean showCallTimer();
	
	@Override
	protected void setOnClickListeners() {
		super.setOnClickListeners();
		// The fragment itself is the click listener; the touch listener added below only drives
		// the pressed overlays and calls performClick on release.
		setOnClickListenersFor( this );
		audioMuteFrame.setOnTouchListener( pressedStatesListener );
		videoMuteFrame.setOnTouchListener( pressedStatesListener );
		
		// The hangup frame gets the touch handler only when the layout has a pressed overlay for
		// it; otherwise it keeps the view's default touch handling.
		if( hangupFrame != null && hangupPressed != null ) 
			hangupFrame.setOnTouchListener( pressedStatesListener );
		if( moreFrame != null )
			moreFrame.setOnTouchListener( pressedStatesListener );
		if( audioSwitchFrame != null )
			audioSwitchFrame.setOnTouchListener( pressedStatesListener );
		if( dtmfFrame != null )
			dtmfFrame.setOnTouchListener( pressedStatesListener );
		if( videoSwitchFrame != null )
			videoSwitchFrame.setOnTouchListener( pressedStatesListener );
	}
	
	@Override
	protected void clearOnClickListeners() {
		super.clearOnClickListeners();
		// Passing null removes every click listener that setOnClickListenersFor installed.
		setOnClickListenersFor(null);
		audioMuteFrame.setOnTouchListener(null);
		videoMuteFrame.setOnTouchListener(null);
		
		hangupFrame.setOnTouchListener(null);
		if (moreFrame != null)
			moreFrame.setOnTouchListener(null);
		if (audioSwitchFrame != null)
			audioSwitchFrame.setOnTouchListener(null);
		if (dtmfFrame != null)
			dtmfFrame.setOnTouchListener(null);
		if (videoSwitchFrame != null)
			videoSwitchFrame.setOnTouchListener(null);
	}

	/**
	 * Sets one listener on all clickable frames; audio mute, video mute and hangup frames are
	 * dereferenced unconditionally, so the layout must contain them.
	 */
	protected void setOnClickListenersFor(View.OnClickListener l) {
		audioMuteFrame.setOnClickListener( l );
		videoMuteFrame.setOnClickListener( l );
		
		hangupFrame.setOnClickListener( l );
		if( moreFrame != null )
			moreFrame.setOnClickListener( l );
		if( audioSwitchFrame != null )
			audioSwitchFrame.setOnClickListener( l );
		if( backButton != null )
			backButton.setOnClickListener( l );
		if( dtmfFrame != null )
			dtmfFrame.setOnClickListener( l );
	}

	@Override
	public void onStop() {
		super.onStop();
		getParent().unregisterInsetListener( this );
		if( showCallTimer() )
			CallTimeTracker.getInstance().unsubscribe( this );
	}
	
	@Override
	protected void parseCall( ECAPIPhoneState.Calls.Call call, StateDecorator phoneState ) {
		super.parseCall( call, phoneState );
		// The call id and audio-only flag are kept so the drawing and click code can use them
		// between updates.
		callID = call.id;
		boolean wasAudioOnly = isAudioOnly;
		isAudioOnly = StateDecorator.isCallAudioOnly( call );
		// Logged only when the value changes, not on every state update.
		if( wasAudioOnly != isAudioOnly )
			log( "Changing audio only from " + wasAudioOnly + " to " + isAudioOnly );
	}
	
	@Override
	protected void updateCallUI( ECAPIPhoneState.Calls.Call call, StateDecorator phoneState ) {
		// Called first because it refreshes isAudioMuted and wasAudioMuteDisabled, which the touch
		// handler and handleClick read until the next update.
		setAudioMuteControl( call );
		setVideoMuteControl();
		setMoreButton();
		setHangupButton( call );
		setAudioSwitch();
		setDTMFButton();
		updateContactStrings( phoneState, call );
		updateVideoSwitchVisibility();
		// The parent background follows the audio-only flag computed in parseCall.
		setParentBackground(isAudioOnly);
    }
	
	/**
	 * Set the appearance of the DTMF button, if available
	 */
	protected void setDTMFButton() {
		if( dtmfFrame == null )
			return;
		// Both answers default to false, so the DTMF button stays hidden unless a subclass
		// overrides them.
		boolean disabled = isDTMFButtonDisabled();
		boolean visible = isDTMFButtonVisible();
		int expectedVisibility = visible ? View.VISIBLE : View.GONE;
		// Visibility is compared first so the view is only changed when the value actually
		// differs.
		if( expectedVisibility != dtmfFrame.getVisibility() )
			dtmfFrame.setVisibility( expectedVisibility );
		// Disabling the frame stops its clicks; the lower alpha dims the background and icon to
		// show it.
		dtmfFrame.setEnabled( !disabled );
		if( disabled ) {
			dtmfBackground.setAlpha( CONTROL_DISABLED_ALPHA );
			dtmfIcon.setAlpha( CONTROL_DISABLED_ALPHA );
		} else {
			dtmfBackground.setAlpha( 1f );
			dtmfIcon.setAlpha( 1f );
		}
	}
	
	/**
	 * Whether the DTMF button should be disabled
	 */
	protected boolean isDTMFButtonDisabled() {
		return false;
	}
	
	/**
	 * Whether the DTMF button should be visible
	 */
	protected boolean isDTMFButtonVisible() {
		return false;
	}

	protected void setHangupButton(ECAPIPhoneState.Calls.Call call) {
		// Only the look changes here; clicks on a disabled hangup button are dropped in
		// handleClick and by the touch handler.
		float hangupAlpha = isHangupButtonDisabled() ? CONTROL_DISABLED_ALPHA : 1f;
		if( hangupBackground != null )
			hangupBackground.setAlpha( hangupAlpha );
		if( hangupImage != null )
			hangupImage.setAlpha( hangupAlpha );

		// A call whose classification equals the REGULAR ordinal gets the end-call label; every
		// other classification gets the leave-meeting label.
		String tooltip = call.classification == Ecapi.ECAPICallClassification.REGULAR.ordinal() ?
				ApplicationBreeze2.getStr( R.string.call_end_button_long ) :
				ApplicationBreeze2.getStr( R.string.call_meetingLeave_button );
		// View tooltips need API 26 (O), so older devices get the text only as the content
		// description.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			hangupFrame.setTooltipText( tooltip );
		hangupFrame.setContentDescription( tooltip );
	}

	/**
	 * Whether the hangup button should be disabled
	 */
	protected abstract boolean isHangupButtonDisabled();

	/**
	 * Set the appearance of the audio mute button
	 */
	protected void setAudioMuteControl( ECAPIPhoneState.Calls.Call call ) {
		// Both cached fields are updated before the null check, so the click and touch paths see
		// current values even when the layout has no mute image.
		isAudioMuted = isAudioMuted( call );
		wasAudioMuteDisabled = isAudioMuteDisabled( call );
		if( audioMute == null )
			return;
		// Example: the engine reports unmuted but the control is disabled, so the image and
		// tooltip show the muted state while toggleMuteAudio would still send the opposite of the
		// forced true.
		if( wasAudioMuteDisabled ) {
			audioMute.setAlpha( CONTROL_DISABLED_ALPHA );
			audioMuteBackground.setAlpha( CONTROL_DISABLED_ALPHA );
			// A disabled control is shown as muted
			isAudioMuted = true;
		} else {
			audioMute.setAlpha( 1f );
			audioMuteBackground.setAlpha( 1f );
		}
		// The icon and tooltip follow the effective mute state: a muted microphone shows the
		// mic-off image and the unmute tooltip.
		int muteAudioResource = isAudioMuted ? R.drawable.ic_black_mic_off : R.drawable.ic_black_mic;
		audioMute.setImageDrawable( getResources().getDrawable( muteAudioResource ) );
		String tooltip = ApplicationBreeze2.getStr( isAudioMuted ? R.string.call_micUnmuteButton_tooltip : R.string.call_micMuteButton_tooltip );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			audioMuteFrame.setTooltipText( tooltip );
		audioMuteFrame.setContentDescription( tooltip );
	}

	/**
	 * Whether the audio mute button should be disabled
	 */
	protected abstract boolean isAudioMuteDisabled( ECAPIPhoneState.Calls.Call call );
	
	/**
	 * Set the appearance of the more button
	 */
	protected void setMoreButton() {
		if( moreFrame == null )
			return;
		boolean visible = isMoreButtonVisible();
		int expectedVisibility = visible ? View.VISIBLE : View.GONE;
		// Shown by default; a subclass can hide it by overriding isMoreButtonVisible.
		if( expectedVisibility != moreFrame.getVisibility() )
			moreFrame.setVisibility( expectedVisibility );

		boolean disabled = isMoreButtonDisabled();
		boolean expanded = isMoreButtonsExpanded();
		
		moreFrame.setEnabled( !disabled );
		if( disabled ) {
			moreIconExpanded.setAlpha( CONTROL_DISABLED_ALPHA );
			moreIconCollapsed.setAlpha( CONTROL_DISABLED_ALPHA );
			moreBackground.setAlpha( CONTROL_DISABLED_ALPHA );
		} else {
			moreIconExpanded.setAlpha( 1f );
			moreIconCollapsed.setAlpha( 1f );
			moreBackground.setAlpha( 1f );
		}
		// The tooltip describes the next action: when expanded it offers to hide the toolbar,
		// otherwise to show it.
		String tooltip = expanded ?
				ApplicationBreeze2.getStr( R.string.call_hideToolbar_mobile_tooltip ) :
				ApplicationBreeze2.getStr( R.string.call_showToolbar_mobile_tooltip );
		// Exactly one of the two icons is visible, chosen by the expanded state.
		moreIconExpanded.setVisibility( expanded ? View.VISIBLE : View.GONE );
		moreIconCollapsed.setVisibility( expanded ? View.GONE : View.VISIBLE );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			moreFrame.setTooltipText( tooltip );
		moreFrame.setContentDescription( tooltip );
	}

	/**
	 * Whether we should show the more button
	 */
	protected boolean isMoreButtonVisible() {
		return true;
	}

	/**
	 * Whether we should disable the more button
	 */
	protected abstract boolean isMoreButtonDisabled();

	/**
	 * Whether the more button and the buttons under it are
	 * expanded
	 */
	protected abstract boolean isMoreButtonsExpanded();
	
	/**
	 * Set the switch audio button
	 */
	protected void setAudioSwitch() {
		if( audioSwitchFrame == null )
			return;
		boolean visible = isAudioSwitchVisible();
		boolean disabled = isAudioSwitchDisabled();
		
		int expectedVisibility = visible ? View.VISIBLE : View.GONE;
		if( audioSwitchFrame.getVisibility() != expectedVisibility )
			audioSwitchFrame.setVisibility( expectedVisibility );
		
		// One alpha is applied to every part of the switch; the bluetooth icon's alpha is
		// overwritten again at the end of this method.
		float alpha = disabled ? CONTROL_DISABLED_ALPHA : 1f;
		audioSwitchBackground.setAlpha( alpha );
		audioSwitchBackgroundHighlight.setAlpha( alpha );
		audioSwitchBluetooth.setAlpha( alpha );
		audioSwitchHeadset.setAlpha( alpha );
		audioSwitchIcon.setAlpha( alpha );
		audioSwitchSpinner.setAlpha( alpha );
		audioSwitchPressed.setAlpha( alpha );
		
		// The switch is drawn from the audio route reported by the SpeakerSwitch singleton, not
		// from the call state.
		SpeakerMode mode = SpeakerSwitch.getInstance().getCurrentMode();
		// The highlighted background appears only in speakerphone mode.
		boolean speakerPhoneHighlight = mode == SpeakerMode.SPEAKERPHONE;
		audioSwitchBackgroundHighlight.setVisibility(
				speakerPhoneHighlight ? View.VISIBLE : View.GONE );
		audioSwitchFrame.setContentDescription( mode.getContentDescription() );
		boolean bluetooth = mode.isBluetooth();
		boolean headset = mode.isWiredHeadphonesOrHeadset();
		// The generic icon is shown only when neither bluetooth nor a wired headset is active; it
		// is blue for speakerphone and black otherwise.
		audioSwitchIcon.setVisibility( bluetooth || headset ? View.GONE : View.VISIBLE );
		if( !bluetooth && !headset ) {
			audioSwitchIcon.setImageTintList(
					ContextCompat.getColorStateList( getContext(),
							speakerPhoneHighlight ? R.color.starleafblue : R.color.opaque_black ) );
		}
		audioSwitchBluetooth.setVisibility( bluetooth ? View.VISIBLE : View.GONE );
		audioSwitchHeadset.setVisibility( headset ? View.VISIBLE : View.GONE );

		// The spinner shows while bluetooth is still connecting (BLUETOOTH_PENDING).
		int bluetoothSpinnerVisibility = mode == SpeakerMode.BLUETOOTH_PENDING ? View.VISIBLE : View.GONE;
		if( audioSwitchSpinner.getVisibility() != bluetoothSpinnerVisibility )
			audioSwitchSpinner.setVisibility( bluetoothSpinnerVisibility );
		
		// Unless the mode is bluetooth enabled, use a dimmer button.
		audioSwitchBluetooth.setAlpha( mode == SpeakerMode.BLUETOOTH_ENABLED ? 1f : 0.2f );
	}
	
	/**
	 * Whether we should display the audio switch button,
	 * defaults to only show this for audio only calls
	 */
	protected boolean isAudioSwitchVisible() {
		// Tied to the audio-only flag from the last parseCall.
		return isAudioOnly;
	}
	
	/**
	 * Whether we should show the video mute button
	 */
	private boolean isVideoMuteVisible() {
		// The opposite of isAudioSwitchVisible's default: audio-only calls hide video mute and
		// video calls show it.
		return !isAudioOnly;
	}
	
	/**
	 * Whether the audio switch is disabled or not
	 */
	protected abstract boolean isAudioSwitchDisabled();

	/**
	 * Set the visibility of the video mute button
	 */
	protected void setVideoMuteControl() {
		if( videoMute == null )
			return;
		boolean visible = isVideoMuteVisible();
		int expectedVisibility = visible ? View.VISIBLE : View.GONE;
		if( expectedVisibility != videoMuteFrame.getVisibility() )
			videoMuteFrame.setVisibility( expectedVisibility );

		// isVideoMuted is also true for audio-only calls and without camera permission, so those
		// cases show the camera-off image.
		boolean videoMuted = isVideoMuted();
		int muteVideoResource = videoMuted ? R.drawable.ic_black_video_cam_off : R.drawable.ic_black_video_cam;
		boolean videoMuteDisabled = isVideoMuteDisabled();
		// The control is also dimmed when camera permission is granted but the capture layer still
		// finds no cameras. Without permission it stays at full alpha, so tapping it can request
		// the permission.
		boolean disableVideoControl = videoMuteDisabled ||
				(AndroidCameraCapture.isReallyNoCameras() && hasCameraPermission());
		// Only the alpha changes here; clicks are filtered in handleClick through
		// isVideoMuteDisabled.
		if( disableVideoControl ) {
			videoMute.setAlpha( CONTROL_DISABLED_ALPHA );
			videoMuteBackground.setAlpha( CONTROL_DISABLED_ALPHA );
		} else {
			videoMute.setAlpha( 1f );
			videoMuteBackground.setAlpha( 1f );
		}
		videoMute.setImageDrawable( getResources().getDrawable( muteVideoResource ) );
		String tooltip = ApplicationBreeze2.getStr( videoMuted ? R.string.call_videoUnmuteButton_tooltip : R.string.call_videoMuteButton_tooltip );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			videoMuteFrame.setTooltipText( tooltip );
		videoMuteFrame.setContentDescription( tooltip );
	}

	/**
	 * Whether the video mute button should be disabled
	 */
	protected abstract boolean isVideoMuteDisabled();

	/**
	 * Whether the video is muted
	 */
	protected boolean isVideoMuted() {
		// True when any of the three holds, so lacking the camera permission reads as muted even
		// if the engine has video on.
		return phoneState.isVideoMuted() || isAudioOnly || !hasCameraPermission();
	}


	/**
	 * Whether the audio is muted. Restricts based on permission.
	 */
	protected boolean isAudioMuted(ECAPIPhoneState.Calls.Call call ) {
		// Example: the engine reports unmuted but the microphone permission is denied, so this
		// returns true and the control shows muted.
		return phoneState.isAudioMuted( call ) || !hasAudioPermission();
	}

	@Override
	protected boolean isAudioOnly() {
		return isAudioOnly;
	}

	protected void updateVideoSwitchVisibility() {
		if( videoSwitchFrame == null )
			return;
		boolean visible = isVideoSwitchVisible();
		boolean disabled = isVideoSwitchDisabled();
		// Unlike the other controls, visibility is set on every update without comparing first,
		// and disabling dims the whole frame to 0.2.
		videoSwitchFrame.setVisibility( visible ? View.VISIBLE : View.GONE );
		videoSwitchFrame.setEnabled( !disabled );
		videoSwitchFrame.setAlpha( disabled ? 0.2f : 1.0f );
	}

	/**
	 * Whether we should display the video switch button
	 */
	protected abstract boolean isVideoSwitchVisible();

	/**
	 * Whether the video switch should be disabled
	 */
	protected abstract boolean isVideoSwitchDisabled(); 
	
	@Override
	protected void showContactStrings( ECAPIPhoneState.Calls.Call call, String mainStatus ) {
		// Without a title view the avatar is not updated either.
		if( titleView == null )
			return;
		titleView.setText( mainStatus );
		// The shared avatarData is refilled before showAvatar judges it.
		setAvatarData( avatarData, call );
		if( showAvatar( call, avatarData ) ) {
			avatarViews.set( avatarData );
			avatarViews.setVisibility( View.VISIBLE );
		} else {
			avatarViews.setVisibility( View.GONE );
		}
	}

	/**
	 * Whether to show the avatar or not
	 */
	protected boolean showAvatar(ECAPIPhoneState.Calls.Call call, AvatarData avatarData ) {
		// By default the avatar shows only for audio-only calls with valid avatar data.
		return avatarData.isValid() && isAudioOnly();
	}

	/**
	 * Set the avatar data
	 * @param call The call to set avatar data for
	 */
	protected void setAvatarData( AvatarData data, ECAPIPhoneState.Calls.Call call ) {
		// Fills the data from the call's avatar and title fields.
		data.set( call.avatar, call.title );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded because onCreateView, which creates avatarViews, may not have run.
		if( avatarViews != null )
			avatarViews.cleanup();
	}
	
	@Override
	public void onWindowInsets( WindowInsets insets ) {
		// The header and buttons panel are adjusted first, then the audio-only frame receives the
		// same top and bottom margins.
		setHeaderInsets( insets );
		setTopBottomInsets( insets, audioOnlyFrame );
	}

	/**
	 * Set the insets at top and bottom
	 */
	protected void setHeaderInsets(WindowInsets insets) {
		// A top inset greater than zero turns the spacer view into a block of exactly that height;
		// for example a 63 px inset gives a 63 px tall spacer above the header.
		int topPadding = insets.getSystemWindowInsetTop();
		if( topPadding > 0 ) {
			headerTopPadding.setVisibility( View.VISIBLE );
			ViewGroup.LayoutParams params = headerTopPadding.getLayoutParams();
			// The layout is only requested again when the height actually changes.
			if( params.height != topPadding ) {
				log( "Set top padding height to " + topPadding );
				params.height = topPadding;
				headerTopPadding.setLayoutParams( params );
				headerTopPadding.requestLayout();
			}
		} else {
			headerTopPadding.setVisibility( View.GONE );
		}
		
		// Left and right insets become horizontal padding on each header part, keeping content
		// clear of side cutouts or navigation bars in landscape.
		int leftPadding = insets.getSystemWindowInsetLeft();
		int rightPadding = insets.getSystemWindowInsetRight();
		headerTopPadding.setPadding( leftPadding, 0, rightPadding, 0 );
		if( headerMain != null )
			headerMain.setPadding( leftPadding, 0, rightPadding, 0 );
		if( headerWarningFrame != null )
			headerWarningFrame.setPadding( leftPadding, 0, rightPadding, 0 );
		// The buttons panel gets the top and bottom insets as margins.
		setTopBottomInsets( insets, buttonsPanel );
	}
	
	/**
	 * Sets the view's top and bottom margins to the system window insets. The LayoutParams class
	 * depends on the parent, so each supported parent type needs its own cast.
	 */
	public static void setTopBottomInsets( WindowInsets insets, View frame ) {
		int bottomMargin = insets.getSystemWindowInsetBottom();
		int topMargin = insets.getSystemWindowInsetTop();
		View parentFrame = (View)frame.getParent();
		if( parentFrame instanceof FrameLayout) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
			// Margins are only written, and a layout requested, when either value differs from the
			// current one.
			if( bottomMargin != params.bottomMargin || topMargin != params.topMargin ) {
				params.bottomMargin = bottomMargin;
				params.topMargin = topMargin;
				frame.setLayoutParams( params );
				frame.requestLayout();
			}
		} else if( parentFrame instanceof LinearLayout) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)frame.getLayoutParams();
			if( bottomMargin != params.bottomMargin || topMargin != params.topMargin ) {
				params.bottomMargin = bottomMargin;
				params.topMargin = topMargin;
				frame.setLayoutParams( params );
				frame.requestLayout();
			}
		} else if( parentFrame instanceof CoordinatorLayout) {
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)frame.getLayoutParams();
			if( bottomMargin != params.bottomMargin || topMargin != params.topMargin ) {
				params.bottomMargin = bottomMargin;
				params.topMargin = topMargin;
				frame.setLayoutParams( params );
				frame.requestLayout();
			}
		} else {
			// A parent of any other type, or no parent at all, makes this throw.
			throw new RuntimeException( "Do not know what to do with " + parentFrame + " for " + frame);
		}
	}

	@Override
	public void onClick(View v) {
		// Everything goes through handleClick using the view id, so subclasses can extend the id
		// switch.
		handleClick(v.getId());
	}
	
	/**
	 * Returns false only for ids the switch does not know; every known id returns true, including
	 * clicks that are ignored because the control is disabled.
	 */
	protected boolean handleClick(int buttonId) {
		logClick(buttonId);
		switch( buttonId ) {
		case R.id.incall_videomute:
			// Rechecked here because the video mute control is only dimmed, never disabled with
			// setEnabled, so its clicks still arrive.
			if( isVideoMuteDisabled() ) {
				log( "Video mute disabled, ignoring click" );
				return true;
			}
			if( !isAudioOnly() )
				toggleMuteVideo();
			else
				log( "Audio only, ignoring click on video mute" );
			break;
		case R.id.incall_audiomute:
			log( "Toggle audio mute" );
			// Uses the flag cached by the last setAudioMuteControl, the same one the touch handler
			// checks.
			if( wasAudioMuteDisabled ) {
				log( "Audio mute disabled, ignoring click" );
				return true;
			}
			toggleMuteAudio();
			break;
		case R.id.incall_more:
			handleClickedMoreButton();
		    break;
		case R.id.incall_button_hangup:
			if( isHangupButtonDisabled() ) {
				log( "Hangup button disabled, ignoring click" );
				return true;
			}
			log( "Hang up" );
			hangup();
			break;
		case R.id.incall_audioswitch:
			// Cycles the audio route through the SpeakerSwitch singleton; the icons catch up on
			// the next setAudioSwitch.
			SpeakerSwitch.getInstance().toggle();
			break;
        case R.id.incall_back:
        	getParent().onBackPressed();
            break;
        case R.id.incall_dtmf_button_frame:
        	handleClickedDTMFButton();
            break;
		default:
			loge( "In call view doesn't know this button " + buttonId );
			return false;
		}
		return true;
	}
	
	/**
	 * Let us know what to do when more button is clicked
	 */
	protected abstract void handleClickedMoreButton();
	
	/**
	 * Handle click on the DTMF button
	 */
	protected void handleClickedDTMFButton() {
		// By default DTMF clicks throw; the button is hidden by default, and a subclass that shows
		// it supplies its own handling here.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Hang up the call
	 */
	private void hangup() {
		// The main call comes from the subclass's getMainCall; with no call nothing is sent.
		final ECAPIPhoneState.Calls.Call call = getMainCall(phoneState);
		if( call == null ) {
			log( "No call?!" );
			return;
		}
		// The call's hangup_policy is used as an index into the enum values, so a value outside
		// that range throws.
		Ecapi.ECAPICallHangupPolicy hangupPolicy = Ecapi.ECAPICallHangupPolicy.values()[(int)call.hangup_policy];
		// The plain hangup policy leaves at once. Every other policy asks first: ending the
		// meeting ends the conference for everyone, and leaving hangs up only this call.
		if( hangupPolicy == Ecapi.ECAPICallHangupPolicy.CALL_HANGUP_POLICY_HANGUP ) {
			getECAPICommands().actionHangup( call.id );
		} else {
		    DialogBuilder dialog = new DialogBuilder( getContext(), "incall_host_hangup" );
		    dialog.setTitle( ApplicationBreeze2.getStr( R.string.call_organizerEndCallConfirmation_title ) );
		    // The extra explanation appears only for the OFFER_END_MEETING_HOST_ORG policy; other
		    // non-hangup policies show the title alone.
		    if( hangupPolicy == Ecapi.ECAPICallHangupPolicy.CALL_HANGUP_POLICY_OFFER_END_MEETING_HOST_ORG ) {
		    	dialog.setMessage( ApplicationBreeze2.getStr( R.string.call_organizerEndCallConfirmation_hostPricing_description  ) );
		    }
		    dialog.setPositiveButton( ApplicationBreeze2.getStr( R.string.call_meetingEnd_button ),
		            new DialogInterface.OnClickListener(){
		                @Override
		                public void onClick( DialogInterface dialog, int which ) {
		                    getECAPICommands().actionEndConference(call.id);
		                }
		            });
		    dialog.setNegativeButton( ApplicationBreeze2.getStr( R.string.call_meetingLeave_button ),
	                new DialogInterface.OnClickListener(){
	                    @Override
	                    public void onClick( DialogInterface dialog, int which ) {
	                        getECAPICommands().actionHangup(call.id);
	                    }
	                });
		    dialog.show();
	    }
	}
	
	/**
	 * Disable/enable the video, requesting the camera permission
	 * if it has not been granted
	 */
	private void toggleMuteVideo() {
		log( "Toggle video mute" );
		// Without camera permission it requests the permission. If the engine has video muted it
		// sends an explicit unmute, so video can start once the permission is granted, instead of
		// toggling.
		if( !hasCameraPermission() ) {
			getParent().requestCamera();
			
			if( phoneState.isVideoMuted() )
				getECAPICommands().actionVideoMute( false );
			return;
		}
		// With permission, the engine's own toggle is used rather than a state computed here.
		getECAPICommands().actionVideoMute();
	}

	/**
	 * Toggle audio mute, request permission if needed
	 */
	private void toggleMuteAudio() {
		log("Toggling audio mute");
		// Same pattern as video: request the permission and, if the engine reports muted, send an
		// explicit unmute. The UI still shows muted, because isAudioMuted also counts the missing
		// permission.
		if( !hasAudioPermission()) {
			getParent().requestAudio();

			ECAPIPhoneState.Calls.Call call = getMainCall(phoneState);

			if(phoneState.isAudioMuted( call ) )
				getECAPICommands().actionAudioMute( false );
		} else {
			// Change the mute state
			getECAPICommands().actionAudioMute( !isAudioMuted );
		}
	}

	/**
	 * Whether there are no cameras available
	 * @return true if there are no cameras
	 */
	protected boolean noCamera() {
		// True when the device selection state lists no cameras.
		return phoneState.device_selection.cameras.devices.isEmpty();
	}
	
	/**
	 * Shows and hides the pressed overlay for each button and turns a release inside the button
	 * into performClick.
	 */
	private class TouchHandler implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only one flag can be true because each compares against a different frame. A
			// disabled control gets no flag, so its touches fall through to the unknown branch and
			// return false.
			boolean audioMute = v == audioMuteFrame && ! wasAudioMuteDisabled;
			boolean videoMute = v == videoMuteFrame && !isVideoMuteDisabled(); 
			boolean hangup = v == hangupFrame && !isHangupButtonDisabled();
			boolean more = v == moreFrame && !isMoreButtonDisabled();
			boolean audioSwitch = v == audioSwitchFrame && !isAudioSwitchDisabled();
			boolean dtmf = v == dtmfFrame && !isDTMFButtonDisabled();
			boolean videoSwitch = v == videoSwitchFrame && !isVideoSwitchDisabled();
			
			String debugName = null;
			View imageForDownUpCancelEvent = null;
			
			if( audioMute ) {
				debugName = "Audio mute";
				imageForDownUpCancelEvent = audioMutePressed;
			} else if( videoMute ) {
				debugName = "Video mute";
				imageForDownUpCancelEvent = videoMutePressed;
			} else if( hangup ) {
				debugName = "Hangup";
				imageForDownUpCancelEvent = hangupPressed;
			} else if( more ) {
				debugName = "More";
				imageForDownUpCancelEvent = morePressed;
			} else if( audioSwitch ) {
				debugName = "Audio switch";
				imageForDownUpCancelEvent = audioSwitchPressed;
			} else if( dtmf ) {
				debugName = "DTMF keypad";
				imageForDownUpCancelEvent = dtmfPressed;
			} else if( videoSwitch ) {
				debugName = "Video switch";
				imageForDownUpCancelEvent = videoSwitchPressed;
			} else {
				log( "Unknown touch event: " + event + " on " + v );
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
			
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				// The subclass hook runs before the overlay is shown; returning true on DOWN makes
				// the frame receive the rest of the gesture.
				onDown( event, v );
				log( debugName + " ACTION_DOWN" );
				if( imageForDownUpCancelEvent != null )
					imageForDownUpCancelEvent.setVisibility( View.VISIBLE );
				return true;
			case MotionEvent.ACTION_UP:
				onUp( event, v );
				log( debugName + " ACTION_UP" );
				if( imageForDownUpCancelEvent != null )
					imageForDownUpCancelEvent.setVisibility( View.GONE );
				// The release counts as a click only inside the view's bounds, edges included; for
				// example on a 120 px wide button, lifting at x = 130 logs and skips the click.
				if( event.getX() >= 0 && event.getY() >= 0 && 
						event.getX() <= v.getWidth() && event.getY() <= v.getHeight() )
					v.performClick();
				else 
					log( "ACTION_UP outside the view, ignoring" );
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancel runs the same onUp hook as a release and hides the overlay, but never
				// clicks.
				onUp(event, v);
				log( debugName + " ACTION_CANCEL" );
				if( imageForDownUpCancelEvent != null )
					imageForDownUpCancelEvent.setVisibility( View.GONE );
				return true;
			case MotionEvent.ACTION_MOVE: 
				// Do nothing
				return true;
			}
			return false;
		}
	}

	/**
	 * Allow subclasses to react to a press on one of the buttons
	 */
	protected void onDown( MotionEvent event, View v ) {}

	/**
	 * Allow subclasses to react to a release or cancel on one of the buttons
	 */
	protected void onUp( MotionEvent event, View v ) {}

	@Override
	public void updateCallTimers() {
		// A value of -1 means the tracker has no clock for this call, so the status line is left
		// unchanged.
		long callClockMS = CallTimeTracker.getInstance().getCallClockMS( getCallID() );
		if( callClockMS == -1 )
			return;
		subtitleView.setText( generateCallTimeText( callClockMS ) );
    }
	
	@Override
	protected abstract ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState);
}
