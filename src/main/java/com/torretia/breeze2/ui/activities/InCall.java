package com.torretia.breeze2.ui.activities;

import android.app.KeyguardManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.audio.SpeakerSwitch;
import com.torretia.breeze2.ecapi.ECAPIConferenceInviteOptions;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.service.LockModeTracker;
import com.torretia.breeze2.service.SystemReporter;
import com.torretia.breeze2.ui.fragments.CallBase;
import com.torretia.breeze2.ui.fragments.CallControlsExtended;
import com.torretia.breeze2.ui.fragments.CallEnded;
import com.torretia.breeze2.ui.fragments.CallFullScreenExtendedButtons;
import com.torretia.breeze2.ui.fragments.CallInCall;
import com.torretia.breeze2.ui.fragments.CallLobby;
import com.torretia.breeze2.ui.fragments.CallParticipantsFragment;
import com.torretia.breeze2.ui.fragments.CallPreMeeting;
import com.torretia.breeze2.ui.fragments.CallPreMeetingCountries;
import com.torretia.breeze2.ui.fragments.CallPreMeetingNumbers;
import com.torretia.breeze2.ui.fragments.CallRinging;
import com.torretia.breeze2.ui.fragments.CallShareScreen;
import com.torretia.breeze2.ui.fragments.CallToolbarButtonsFragment;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;
import com.torretia.breeze2.ui.helpers.animation.ViewAnimFader;
import com.torretia.breeze2.ui.helpers.sheets.CallSideSheetController;
import com.torretia.breeze2.uihelpers.AppVisibility;
import com.torretia.breeze2.uihelpers.InCallVisibility;
import com.torretia.breeze2.video.CameraSwitch;
import com.torretia.breeze2.video.GLView;
import com.torretia.breeze2.video.ScreenShare;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The call window, in a task of its own. It shows the fragment that fits the calls in the phone
 * state (ringing, pre-meeting, lobby, in call, sharing the screen, ended) over the video, and
 * hosts what the fragments share: the keypad, the centre toast, the toolbar and participants
 * sheets, window insets and permission requests. It closes once no call is left. Over a call on
 * a locked phone it asks for the keyguard to go while LockModeTracker wishes it released.
 */
public class InCall extends BaseInner implements LockModeTracker.LockModeCallback {

	public interface InsetListener {
		void onWindowInsets(WindowInsets insets);
	}

	public enum PreMeetingMode {
		MAIN,
		NUMBERS,
		COUNTRIES
	}

	private static final int REQUEST_SCREEN_SHARE = 200;
	/** How long the ended screen stays once the last call is gone. */
	private static final long ENDED_LINGER_MS = 3000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<InsetListener> insetListeners = new ArrayList<>();
	private final VideoOffsets videoOffsets = new VideoOffsets();

	private WindowInsets lastInsets;
	private View root;
	private GLView videoView;
	private TextView centerToast;
	private View keypad;
	private TextView keypadDigits;
	private View participantsSheetView;
	private CallParticipantsFragment participantsFragment;
	private CallSideSheetController<CallToolbarButtonsFragment> toolbarSheet;
	private CallSideSheetController<CallParticipantsFragment> participantsSheet;

	private PreMeetingMode preMeetingMode = PreMeetingMode.MAIN;
	private boolean fullScreenButtons;
	private Class<? extends CallBase> shownFragment;
	/** LockModeTracker's wish that the keyguard be released, while this window is resumed. */
	private boolean keyguardWanted;

	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			log("No calls left, closing the call window");
			finishAndRemoveTask();
		}
	};

	private final Runnable fadeCenterToastRunnable = new Runnable() {
		@Override
		public void run() {
			fadeCenterToast();
		}
	};

	private final SimpleECAPIResponseHandler.Callback<ECAPIConferenceInviteOptions> inviteCallback = new SimpleECAPIResponseHandler.Callback<ECAPIConferenceInviteOptions>() {
		@Override
		public void onSuccess(ECAPIConferenceInviteOptions response) {
			if (isFinishing())
				return;
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, response.custom_invite_plain_text);
			startActivity(Intent.createChooser(send, ApplicationBreeze2.getStr(R.string.call_inviteParticipants_title)));
		}

		@Override
		public void onError(ECAPIConferenceInviteOptions response) {
			if (isFinishing())
				return;
			showError(response, null);
		}
	};

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.IN_CALL;
	}

	@Override
	protected boolean supportsMOM() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_call);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		InCallVisibility.getInstance().onActive();

		root = findViewById(R.id.incall_root);
		setEdgeToEdgeLayout(root);
		root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				lastInsets = insets;
				for (InsetListener listener : new ArrayList<>(insetListeners))
					listener.onWindowInsets(insets);
				participantsFragment.setInsets(insets);
				return v.onApplyWindowInsets(insets);
			}
		});

		videoView = findViewById(R.id.incall_video);
		videoView.setOffsetCallback(videoOffsets);
		videoView.setup();
		centerToast = findViewById(R.id.incall_center_toast);
		setupKeypad();
		setupSheets(savedInstanceState == null);

		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppVisibility.getInstance().setCallVisible();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppVisibility.getInstance().setCallInvisible();
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.onResume();
		LockModeTracker.get().registerLockModeCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.onPause();
		LockModeTracker.get().unregisterLockModeCallback(this);
		keyguardWanted = false;
	}

	@Override
	public void onLockModeChanged(LockModeTracker.SCREEN_LOCK_MODE lockMode, boolean wantKeyguardLock) {
		keyguardWanted = wantKeyguardLock;
		dismissKeyguard();
	}

	/**
	 * Over a call on a locked phone, asks for the keyguard to go; a ringing call is answered over
	 * the keyguard first.
	 */
	private void dismissKeyguard() {
		if (keyguardWanted && phoneState.getCallOngoingAny() != null && getSystemService(KeyguardManager.class).isKeyguardLocked()) {
			keyguardWanted = false;
			switchActivity(IECAPIListener.Choice.DISMISS_KEYGUARD);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		videoView.shutdown();
		InCallVisibility.getInstance().onFinished();
		super.onDestroy();
	}

	// ********************************** Calls and fragments **********************************

	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		if (!phoneState.isValid() || isFinishing())
			return;
		videoOffsets.update(phoneState);

		handler.removeCallbacks(finishRunnable);
		if (phoneState.getAnyCall() == null) {
			// The ended screen stays up for a moment so its reason can be read
			handler.postDelayed(finishRunnable, shownFragment == CallEnded.class ? ENDED_LINGER_MS : 0);
			return;
		}

		if (phoneState.getCallPreMeeting() == null)
			preMeetingMode = PreMeetingMode.MAIN;
		if (phoneState.getCallOngoingAny() == null && phoneState.getCallDialingAny() == null)
			fullScreenButtons = false;

		// Once the cloud confirms our screen share, step aside so the screen being shared is seen
		if (phoneState.getScreenShareStatus() == Ecapi.ECAPIPCShareStatus.LOCAL &&
				ScreenShare.getInstance().tryFinishStartSharing()) {
			log("Screen sharing confirmed, moving the call window to the back");
			moveTaskToBack(true);
		}

		updateFragment();
		dismissKeyguard();
	}

	private Class<? extends CallBase> chooseFragment() {
		if (phoneState.getCallRinging() != null)
			return CallRinging.class;
		if (phoneState.getCallPreMeeting() != null) {
			switch (preMeetingMode) {
				case NUMBERS:
					return CallPreMeetingNumbers.class;
				case COUNTRIES:
					return CallPreMeetingCountries.class;
				default:
					return CallPreMeeting.class;
			}
		}
		if (phoneState.getCallLobby() != null)
			return CallLobby.class;
		if (phoneState.getCallOngoingAny() != null || phoneState.getCallDialingAny() != null) {
			if (fullScreenButtons)
				return CallFullScreenExtendedButtons.class;
			if (phoneState.getScreenShareStatus() == Ecapi.ECAPIPCShareStatus.LOCAL)
				return CallShareScreen.class;
			return CallInCall.class;
		}
		if (phoneState.getCallEndedAny() != null)
			return CallEnded.class;
		return CallInCall.class;
	}

	private void updateFragment() {
		Class<? extends CallBase> fragmentClass = chooseFragment();
		if (fragmentClass == shownFragment)
			return;
		FragmentManager fm = getSupportFragmentManager();
		// Switched on the next update after the activity starts again
		if (fm.isStateSaved())
			return;
		log("Showing " + fragmentClass.getSimpleName());
		Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
		fm.beginTransaction().replace(R.id.placeholder_in_call, fragment).commit();
		shownFragment = fragmentClass;

		if (!CallControlsExtended.class.isAssignableFrom(fragmentClass)) {
			// Only the call controls have sheets and a keypad
			toolbarSheet.close();
			participantsSheet.close();
			hideKeypad();
		} else if (fragmentClass == CallInCall.class && shouldShowBottomSheetByDefault()) {
			toolbarSheet.open();
		}
	}

	/** Redraws the call fragment, e.g. after a sheet opened or closed. */
	private void refreshCallFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.placeholder_in_call);
		if (fragment instanceof CallBase && fragment.isAdded() && phoneState.isValid())
			((CallBase) fragment).updateState(phoneState);
	}

	public void setPreMeetingMode(PreMeetingMode mode) {
		log("Pre-meeting mode " + mode);
		preMeetingMode = mode;
		updateFragment();
	}

	public void answerCall() {
		ECAPIPhoneState.Calls.Call ringing = phoneState.getCallRinging();
		if (ringing == null) {
			log("No ringing call to answer");
			return;
		}
		// Answering a second call ends the one we are in (or are dialling)
		ECAPIPhoneState.Calls.Call existing = phoneState.getCallOngoingAny();
		if (existing == null)
			existing = phoneState.getCallDialingAny();
		answer(existing == null ? -1 : existing.id, ringing.id);
	}

	private void answer(long hangupID, long answerID) {
		ECAPIPhoneState.Calls.Call call = phoneState.isValid() ? phoneState.getCallByID(answerID) : null;
		boolean audioOnly = call != null && StateDecorator.isCallAudioOnly(call);
		log("Answer call " + answerID + (hangupID == -1 ? "" : " ending call " + hangupID));
		SpeakerSwitch.getInstance().setForCall(audioOnly, true);
		checkCallPermissions(true, !audioOnly, false);
		if (hangupID == -1)
			ECAPIcommands.actionAnswer(answerID);
		else
			ECAPIcommands.actionHangupAnswer(hangupID, answerID);
	}

	/**
	 * The ringing notification opens this activity with OPEN, ACCEPT (data "...,ringingID") or
	 * HANGUP_ACCEPT (data "...,inCallID,ringingID").
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		log("Started with action " + action);
		if ("ACCEPT".equals(action)) {
			long[] ids = getCallIDs(intent.getData());
			answer(-1, ids[0]);
		} else if ("HANGUP_ACCEPT".equals(action)) {
			long[] ids = getCallIDs(intent.getData());
			answer(ids[0], ids[1]);
		}
		intent.setAction(null);
	}

	/** The numbers after the "data:text/plain;charset=utf-8," prefix. */
	private static long[] getCallIDs(Uri data) {
		String[] parts = data.getSchemeSpecificPart().split(",");
		long[] ids = new long[parts.length - 1];
		for (int i = 1; i < parts.length; i++)
			ids[i - 1] = Long.parseLong(parts[i].trim());
		return ids;
	}

	// ************************************* Call actions *************************************

	public void requestAudioAndCamera() {
		checkCallPermissions(true, true, false);
	}

	public void requestAudio() {
		checkCallPermissions(true, false, true);
	}

	public void requestCamera() {
		checkCallPermissions(false, true, true);
	}

	@Override
	protected void onCallPermissions(Boolean hasVideo, Boolean hasAudio) {
		super.onCallPermissions(hasVideo, hasAudio);
		// The mute buttons show what the permissions allow
		StateTracker.get().forceStateUpdate();
	}

	/** Dials a meeting's dial-in number with the phone's own dialler. */
	public void dialPSTNExternal(String number) {
		log("Dialling dial-in number externally");
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	public void tryScreenShare() {
		MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
		startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_SHARE);
	}

	public void stopScreenSharing() {
		ScreenShare.getInstance().stopSharing(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SCREEN_SHARE)
			return;
		if (resultCode == RESULT_OK) {
			ScreenShare.getInstance().setup(this, resultCode, data);
		} else {
			log("Screen capture refused");
		}
	}

	public void toggleRecording() {
		ECAPIPhoneState.Calls.Call call = phoneState.getCallOngoingAny();
		if (phoneState.canCallStopRecording(call)) {
			ECAPIcommands.actionStopRecording();
		} else if (phoneState.canCallStartRecording(call)) {
			ECAPIcommands.actionStartRecording();
		} else {
			log("Recording cannot be changed now");
		}
	}

	public void setRaisedHand(boolean raise) {
		ECAPIPhoneState.Calls.Call call = phoneState.getCallOngoingAny();
		if (call == null)
			return;
		if (raise)
			ECAPIcommands.actionRaiseHand(call.id);
		else
			ECAPIcommands.actionLowerHand(call.id);
	}

	public void tryOpenChat() {
		ECAPIPhoneState.Calls.Call call = phoneState.getCallOngoingAny();
		if (call == null || call.conversation.conversation_id.isEmpty()) {
			log("No chat in this call");
			return;
		}
		switchToInCallChat();
	}

	/** Asks for the meeting's invitation and offers it to other apps to send. */
	public void showInviteParticipantsDialog() {
		ECAPIPhoneState.Calls.Call call = phoneState.getCallOngoingAny();
		if (call == null)
			return;
		ECAPIcommands.requestConferenceInviteOptions(call.id, TimeZone.getDefault().getID(),
				new SimpleECAPIResponseHandler<>(inviteCallback));
	}

	// ************************************* Sheets *************************************

	private void setupSheets(boolean create) {
		FragmentManager fm = getSupportFragmentManager();
		if (create) {
			fm.beginTransaction()
					.add(R.id.incall_toolbar_sheet, new CallToolbarButtonsFragment())
					.add(R.id.incall_participants_sheet, new CallParticipantsFragment())
					.commitNow();
		}
		participantsSheetView = findViewById(R.id.incall_participants_sheet);
		if (isWide()) {
			// Beside the video on wide screens, over it otherwise
			ViewGroup.LayoutParams params = participantsSheetView.getLayoutParams();
			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, getResources().getDisplayMetrics());
			participantsSheetView.setLayoutParams(params);
		}
		participantsFragment = (CallParticipantsFragment) fm.findFragmentById(R.id.incall_participants_sheet);

		toolbarSheet = new CallSideSheetController<>(findViewById(R.id.incall_toolbar_sheet),
				(CallToolbarButtonsFragment) fm.findFragmentById(R.id.incall_toolbar_sheet), true,
				new CallSideSheetController.Callback<CallToolbarButtonsFragment>() {
					@Override
					public void onSheetOpening(CallToolbarButtonsFragment fragment) {
						refreshCallFragment();
					}

					@Override
					public void onSheetClosing(CallToolbarButtonsFragment fragment) {
						refreshCallFragment();
					}

					@Override
					public void onSheetClosed(CallToolbarButtonsFragment fragment) {
					}

					@Override
					public void onSheetMoved(CallToolbarButtonsFragment fragment) {
					}
				});

		participantsSheet = new CallSideSheetController<>(participantsSheetView, participantsFragment, false,
				new CallSideSheetController.Callback<CallParticipantsFragment>() {
					@Override
					public void onSheetOpening(CallParticipantsFragment fragment) {
						fragment.onStartSlideIn();
						refreshCallFragment();
					}

					@Override
					public void onSheetClosing(CallParticipantsFragment fragment) {
						fragment.onSlideOut();
					}

					@Override
					public void onSheetClosed(CallParticipantsFragment fragment) {
						fragment.onFinishSlideOut();
						refreshCallFragment();
					}

					@Override
					public void onSheetMoved(CallParticipantsFragment fragment) {
						// On wide screens the video keeps clear of the sheet
						videoOffsets.sheetOffset = !isWide() || participantsSheetView.getVisibility() != View.VISIBLE ? 0 :
								Math.round(participantsSheetView.getWidth() - participantsSheetView.getTranslationX());
					}
				});
	}

	/**
	 * Folds away the toolbar sheet when it is up (wide screens show it by default), otherwise opens
	 * the full-screen buttons, which on wide screens also hold the layout buttons.
	 */
	public void toggleControlsSheet() {
		if (toolbarSheet.isOpenOrDragging()) {
			toolbarSheet.close();
		} else {
			fullScreenButtons = true;
			updateFragment();
		}
	}

	public void closeControlsSheet() {
		toolbarSheet.close();
	}

	public boolean isToolbarExpandedOrDragging() {
		return toolbarSheet.isOpenOrDragging();
	}

	public boolean isParticipantsOpenNowOrSoon() {
		return participantsSheet.isOpenNowOrSoon();
	}

	/** On wide screens the toolbar sheet comes with the call controls. */
	public boolean shouldShowBottomSheetByDefault() {
		return isWide();
	}

	public void showParticipantsToolbar() {
		if (fullScreenButtons)
			dismissFullScreenButtons();
		toolbarSheet.close();
		participantsSheet.open();
	}

	public boolean isFullScreenButtons() {
		return fullScreenButtons;
	}

	public void dismissFullScreenButtons() {
		fullScreenButtons = false;
		updateFragment();
	}

	// ********************************* Keypad and toasts *********************************

	private void setupKeypad() {
		keypad = findViewById(R.id.incall_keypad);
		keypadDigits = findViewById(R.id.incall_keypad_digits);
		ViewGroup keys = findViewById(R.id.incall_keypad_keys);
		for (int i = 0; i < keys.getChildCount(); i++) {
			final TextView key = (TextView) keys.getChildAt(i);
			key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					char digit = key.getText().charAt(0);
					// The digit itself is not logged
					logClick(R.id.incall_keypad_keys);
					ECAPIcommands.actionDTMF(digit);
					keypadDigits.append(String.valueOf(digit));
				}
			});
		}
		findViewById(R.id.incall_keypad_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logClick(v.getId());
				hideKeypad();
			}
		});
		keypad.setVisibility(View.GONE);
	}

	public void showDTMF() {
		keypadDigits.setText("");
		keypad.setVisibility(View.VISIBLE);
	}

	/** The keypad, asked for from the full-screen buttons: back to the call with the keypad open. */
	public void showFullScreenDTMF() {
		dismissFullScreenButtons();
		showDTMF();
	}

	private void hideKeypad() {
		keypad.setVisibility(View.GONE);
	}

	public void showCenterToast(String text) {
		showCenterToast(text, Integer.MAX_VALUE);
	}

	/** Shows text in the middle of the call; Integer.MAX_VALUE keeps it until fadeCenterToast. */
	public void showCenterToast(String text, int durationMs) {
		handler.removeCallbacks(fadeCenterToastRunnable);
		centerToast.animate().cancel();
		centerToast.setText(text);
		centerToast.setAlpha(1f);
		centerToast.setVisibility(View.VISIBLE);
		if (durationMs != Integer.MAX_VALUE)
			handler.postDelayed(fadeCenterToastRunnable, durationMs);
	}

	public void fadeCenterToast() {
		handler.removeCallbacks(fadeCenterToastRunnable);
		centerToast.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				centerToast.setVisibility(View.GONE);
			}
		});
	}

	public void showKeyboardSoon(final EditText editText) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				getSystemService(InputMethodManager.class).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public void hideKeyboardNow(EditText editText) {
		getSystemService(InputMethodManager.class).hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	// ********************************* Controls and video *********************************

	/** Whether the controls may come in now. */
	public boolean fadeIn() {
		return !isFinishing();
	}

	/** Whether the controls may go now: not while the keypad or the participants are up. */
	public boolean fadeOut() {
		return keypad.getVisibility() != View.VISIBLE && !participantsSheet.isOpenNowOrSoon();
	}

	public void onFadedIn() {
		if (shouldShowBottomSheetByDefault() && shownFragment == CallInCall.class)
			toolbarSheet.open();
	}

	public void onFadedOut() {
		// The toolbar sheet went with the controls
		toolbarSheet.close();
	}

	public ViewAnimFader.UpdateOffsetCallback getAnimatedOffsetUpdateCallback() {
		return videoOffsets;
	}

	public void setVideoVisible(boolean visible) {
		videoView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setAudioOnlyBackground(boolean audioOnly) {
		root.setBackgroundColor(getResources().getColor(audioOnly ? R.color.starleafblue : R.color.opaque_black));
	}

	public void registerInsetListener(InsetListener listener) {
		if (!insetListeners.contains(listener))
			insetListeners.add(listener);
		if (lastInsets != null)
			listener.onWindowInsets(lastInsets);
		else
			root.requestApplyInsets();
	}

	public void unregisterInsetListener(InsetListener listener) {
		insetListeners.remove(listener);
	}

	public boolean isWide() {
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isChromebook() {
		return SystemReporter.isChromebook();
	}

	@Override
	public void innerBackPressed() {
		if (keypad.getVisibility() == View.VISIBLE) {
			hideKeypad();
		} else if (participantsSheet.isOpenNowOrSoon()) {
			participantsSheet.close();
		} else if (fullScreenButtons) {
			dismissFullScreenButtons();
		} else if (toolbarSheet.isOpenNowOrSoon()) {
			toolbarSheet.close();
		} else {
			super.innerBackPressed();
		}
	}

	/**
	 * What the video renderer needs, kept up to date on the main thread and read on the render
	 * thread.
	 */
	private class VideoOffsets implements GLView.OffsetCallback, ViewAnimFader.UpdateOffsetCallback {
		private volatile int buttonsOffset;
		private volatile int sheetOffset;
		private volatile boolean selfOnly;
		private volatile boolean content;
		private volatile boolean videoMuted;
		private volatile boolean mirror;
		private volatile boolean switching;
		private volatile double dpPixels = 1;

		void update(StateDecorator state) {
			// Until the call connects there is only our own picture to show
			selfOnly = state.getCallOngoingAny() == null;
			content = state.getScreenShareStatus() == Ecapi.ECAPIPCShareStatus.REMOTE;
			videoMuted = state.isVideoMuted();
			mirror = state.isFrontCamera();
			switching = CameraSwitch.getInstance().shouldShowSpinner();
			dpPixels = getResources().getDisplayMetrics().density;
		}

		@Override
		public void onOffsetUpdate(int visiblePixels) {
			buttonsOffset = visiblePixels;
		}

		/** The part of the screen the call buttons cover. */
		@Override
		public int getOffset() {
			return buttonsOffset;
		}

		/** The part of the screen the participants sheet covers. */
		@Override
		public int getRightOffset() {
			return sheetOffset;
		}

		@Override
		public boolean getDisablePIP() {
			return selfOnly;
		}

		@Override
		public boolean showContent() {
			return content;
		}

		@Override
		public boolean getForceSelfOnly() {
			return selfOnly;
		}

		@Override
		public boolean localVideoMuted() {
			return videoMuted;
		}

		@Override
		public boolean getMirrorPIP() {
			return mirror;
		}

		@Override
		public boolean getSwitchingCameras() {
			return switching;
		}

		@Override
		public double getDpPixels() {
			return dpPixels;
		}
	}
}
