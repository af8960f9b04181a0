package com.torretia.breeze2.ui.fragments;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;

/**
 * Call screen whose "more" button folds away the toolbar sheet when it is up (wide screens show it
 * by default) and otherwise opens the extended controls as a full-screen page. It also shows the
 * call while it is being dialled, and counts the unread messages of the call's chat on the more
 * button.
 */
public abstract class CallControlsExtended extends CallControls {
	/**
	 * The count at the last update. It is -1 until the first update, so the first count never
	 * reads as new.
	 */
	private long unreadMessages = -1;

	@Override
	protected ECAPIPhoneState.Calls.Call getFallbackCall(StateDecorator phoneState) {
		return phoneState.getCallDialingAny();
	}

	@Override
	protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
		super.updateCallUI(call, phoneState);
		updateUnreadMessages(call);
	}

	private void updateUnreadMessages(ECAPIPhoneState.Calls.Call call) {
		// A call with no chat (empty conversation ID) counts as having none unread.
		long unread = call.conversation.conversation_id.isEmpty() ? 0 : call.conversation.unread_messages;
		if (moreUnreadFrame != null) {
			// The badge is hidden while the more buttons are expanded.
			boolean show = unread > 0 && !isMoreButtonsExpanded();
			moreUnreadFrame.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show)
				moreUnreadText.setText(Long.toString(unread));
		}
		// For example, 2 then 3 calls onNewUnreadMessages, but 3 then 0 does not.
		boolean more = unreadMessages != -1 && unread > unreadMessages;
		unreadMessages = unread;
		if (more)
			onNewUnreadMessages();
	}

	/** Called when more messages arrive in the call's chat. */
	protected void onNewUnreadMessages() {
		log("New unread messages in the call chat");
	}

	/** Shows or hides the video to suit an audio-only or a video call. */
	protected void setAudioOnlyMode() {
		setVideoVisible(!isAudioOnly());
		setParentBackground(isAudioOnly());
	}

	protected boolean isMeeting() {
		ECAPIPhoneState.Calls.Call call = getCall();
		return call != null && StateDecorator.isCallMeeting(call);
	}

	@Override
	protected boolean handleClick(int buttonId) {
		// A call still being dialled is not this fragment's main call, so hanging it up is done
		// here
		ECAPIPhoneState.Calls.Call call = getCall();
		// When getMainCall finds none, the call being shown came from getFallbackCall, meaning it
		// is being dialled.
		if (buttonId == R.id.incall_button_hangup && call != null && getMainCall(phoneState) == null) {
			logClick(buttonId);
			log("Hang up call " + call.id + " while dialling");
			getECAPICommands().actionHangup(call.id);
			return true;
		}
		return super.handleClick(buttonId);
	}

	@Override
	protected boolean isMoreButtonVisible() {
		CallToolbarButtonsFragment toolbar = getToolbarButtons();
		// Shown unless the toolbar sheet exists and has no buttons. With no sheet fragment, the
		// button stays visible.
		return toolbar == null || !toolbar.isNoButtonsVisible();
	}

	@Override
	protected boolean isMoreButtonDisabled() {
		return false;
	}

	@Override
	protected boolean isMoreButtonsExpanded() {
		return getParent().isToolbarExpandedOrDragging() || getParent().isFullScreenButtons();
	}

	@Override
	protected void handleClickedMoreButton() {
		// Clicks while the controls animate are dropped, so the sheet is not toggled mid-move.
		if (isAnimatingIn() || isAnimatingOut()) {
			log("Ignoring more button while the controls move");
			return;
		}
		CallToolbarButtonsFragment toolbar = getToolbarButtons();
		// With nothing but the keypad to offer, the keypad opens straight away
		if (toolbar != null && toolbar.onlyDTMFVisible())
			showDTMF();
		else
			getParent().toggleControlsSheet();
	}

	@Override
	protected boolean isAudioMuteDisabled(ECAPIPhoneState.Calls.Call call) {
		return StateDecorator.getIsSpotlightAudience(call);
	}

	@Override
	protected boolean isVideoMuteDisabled() {
		return isAudioOnly();
	}

	protected boolean isAnimatingIn() {
		return false;
	}

	protected boolean isAnimatingOut() {
		return false;
	}

	/** Whether the toolbar sheet is, or will be when the controls come in, shown with them. */
	protected boolean hasOrWillHaveBottomSheetControls() {
		return getParent().isToolbarExpandedOrDragging() || getParent().shouldShowBottomSheetByDefault();
	}

	protected View getBottomSheetLayout() {
		FragmentActivity activity = getActivity();
		return activity == null ? null : activity.findViewById(R.id.incall_toolbar_sheet);
	}

	private CallToolbarButtonsFragment getToolbarButtons() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return null;
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.incall_toolbar_sheet);
		return fragment instanceof CallToolbarButtonsFragment ? (CallToolbarButtonsFragment) fragment : null;
	}

	protected void setSystemHeaderFooterVisible() {
		setSystemBarsVisible(true);
	}

	protected void setSystemHeaderFooterInvisible() {
		setSystemBarsVisible(false);
	}

	private void setSystemBarsVisible(boolean visible) {
		Window window = requireActivity().getWindow();
		// API 30 and up use WindowInsetsController; older versions use the system UI flags.
		if (Build.VERSION.SDK_INT >= 30) {
			WindowInsetsController controller = window.getInsetsController();
			if (visible) {
				controller.show(WindowInsets.Type.systemBars());
			} else {
				// Hidden bars come back for a moment on a swipe, then hide again.
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
			}
		} else {
			View decor = window.getDecorView();
			// The layout flags are kept whether the bars show or not. The content is laid out as
			// if the bars were hidden, so it does not shift when they come and go.
			int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			// IMMERSIVE_STICKY matches the swipe behaviour used on API 30 and up.
			decor.setSystemUiVisibility(visible ? layoutFlags : layoutFlags
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
