package com.torretia.breeze2.ui.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespSendFeedback;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;
import com.torretia.breeze2.service.QuiesceTracker;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every activity of the app: permission requests and their results, callbacks for
 * activity results, resume and saved state, keyboard helpers, the standard error dialogs, links
 * and e-mail, and the tasks of the call window, the in-call chat and the main screens.
 */
public abstract class BaseActivity extends ECAPIListener {

	private static final String TAG = "BaseActivity";

	/** Permission request code of checkCallPermissions; the codes 1 to 3 belong to callers */
	private static final int REQUEST_CALL_PERMISSIONS = 1000;

	public static class ErrorText {
		public final String title;
		public final String message;

		public ErrorText(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}

	public interface PermissionsCallback {
		/**
		 * @param results every permission asked for, true if granted
		 */
		void onPermissions(Map<String, Boolean> results);
	}

	public interface ActivityResultCallback {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public interface PersistWithActivityCallback {
		void onSaveInstanceState(Bundle bundle);
	}

	public interface OnResumeCallback {
		void onResume();
	}

	private final SparseArray<PermissionsCallback> permissionsCallbacks = new SparseArray<>();
	/** The permissions of each request still waiting for its result, by request code */
	private final SparseArray<String[]> requestedPermissions = new SparseArray<>();
	private final SparseArray<ActivityResultCallback> activityResultCallbacks = new SparseArray<>();
	private final ArrayList<PersistWithActivityCallback> persistCallbacks = new ArrayList<>();
	private final ArrayList<OnResumeCallback> resumeCallbacks = new ArrayList<>();

	/** Held here because SimpleECAPIResponseHandler only keeps a weak reference to it */
	private SimpleECAPIResponseHandler.Callback<ECAPIRespSendFeedback> feedbackCallback;

	// ******************************* Callback registries *******************************

	public void registerPermissionsCallback(int requestCode, PermissionsCallback callback) {
		permissionsCallbacks.put(requestCode, callback);
	}

	public void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
		activityResultCallbacks.put(requestCode, callback);
	}

	public void registerPersistWithActivityCallback(PersistWithActivityCallback callback) {
		persistCallbacks.add(callback);
	}

	public void registerOnResumeCallback(OnResumeCallback callback) {
		resumeCallbacks.add(callback);
	}

	/**
	 * Asks for the permissions; the result goes to the callback registered for the request code,
	 * with every permission asked for in its map even if the request was interrupted.
	 */
	public void safeRequestPermissions(String[] permissions, int requestCode) {
		log("Requesting permissions " + Arrays.toString(permissions) + " with request code " + requestCode);
		requestedPermissions.put(requestCode, permissions);
		// Stops the app quiescing while the system dialog hides it
		QuiesceTracker.getInstance().setWaitingForPermission(true);
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		QuiesceTracker.getInstance().setWaitingForPermission(false);

		// An interrupted request comes back with no results, so whatever was asked for counts as
		// refused.
		Map<String, Boolean> results = new HashMap<>();
		String[] requested = requestedPermissions.get(requestCode);
		requestedPermissions.remove(requestCode);
		if (requested != null) {
			for (String permission : requested) {
				results.put(permission, false);
			}
		}
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			results.put(permissions[i], granted);
			Logger.get().logAction(getClass(), granted ? Logger.SIMPLE_USER_ACTION.GRANTED_PERMISSION : Logger.SIMPLE_USER_ACTION.DENIED_PERMISSION, permissions[i]);
		}

		if (requestCode == REQUEST_CALL_PERMISSIONS) {
			// A permission that was not asked for stays null
			onCallPermissions(results.get(Manifest.permission.CAMERA), results.get(Manifest.permission.RECORD_AUDIO));
			return;
		}

		PermissionsCallback callback = permissionsCallbacks.get(requestCode);
		if (callback == null) {
			logw("No callback for permissions request code " + requestCode);
			return;
		}
		callback.onPermissions(results);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ActivityResultCallback callback = activityResultCallbacks.get(requestCode);
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		for (PersistWithActivityCallback callback : persistCallbacks) {
			callback.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		for (OnResumeCallback callback : resumeCallbacks) {
			callback.onResume();
		}
	}

	// ********************************* Call permissions *********************************

	/**
	 * @param audio   the call needs the microphone
	 * @param video   the call wants the camera
	 * @param explain if the microphone was refused before, explain why it is needed before asking
	 *                again
	 * @return true if the permissions are held; otherwise they are asked for and
	 * onCallPermissions follows
	 */
	protected boolean checkCallPermissions(boolean audio, boolean video, boolean explain) {
		boolean needAudio = audio && !hasPermission(Manifest.permission.RECORD_AUDIO);
		boolean needVideo = video && !hasPermission(Manifest.permission.CAMERA);

		if (!needAudio && !needVideo) {
			return true;
		}

		if (explain && needAudio && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
			log("Microphone permission was refused before, explaining first");
			showMicConfirmation(needVideo, false);
			return false;
		}

		requestCallPermissions(needAudio, needVideo);
		return false;
	}

	private void requestCallPermissions(boolean audio, boolean video) {
		ArrayList<String> permissions = new ArrayList<>();
		if (audio) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (video) {
			permissions.add(Manifest.permission.CAMERA);
		}
		safeRequestPermissions(permissions.toArray(new String[0]), REQUEST_CALL_PERMISSIONS);
	}

	/**
	 * Result of checkCallPermissions; null for a permission that was not asked for.
	 */
	protected void onCallPermissions(Boolean cameraGranted, Boolean micGranted) {
		log("Call permissions: camera " + cameraGranted + " microphone " + micGranted);
	}

	protected boolean hasCallPermissions() {
		return hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.CAMERA);
	}

	protected boolean hasMicPermission() {
		return hasPermission(Manifest.permission.RECORD_AUDIO);
	}

	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Explains that calls need the microphone. Going on either asks for it again (with the camera
	 * if video) or, with openSettings, opens the app's system settings, where a permission refused
	 * for good can still be granted. Leaving the dialog any other way counts as a refusal.
	 */
	protected void showMicConfirmation(final boolean video, final boolean openSettings) {
		final boolean[] accepted = {false};
		DialogBuilder builder = new DialogBuilder(this, "mic_permission_confirm");
		builder.setTitle(R.string.android_permissions_mic_title);
		builder.setMessage(R.string.android_permissions_mic_text);
		builder.setPositiveButton(openSettings ? R.string.android_permissions_settings_button : R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				accepted[0] = true;
				if (openSettings) {
					openAppSettings();
				} else {
					requestCallPermissions(true, video);
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!accepted[0]) {
					onCallPermissions(video ? false : null, false);
				}
			}
		});
		builder.show();
	}

	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			loge("Cannot open the app settings", e);
		}
	}

	// ************************************* Keyboard *************************************

	/**
	 * The view the soft keyboard types into; none by default.
	 */
	protected View getKeyboardView() {
		return null;
	}

	protected void showKeyboard() {
		View view = getKeyboardView();
		if (view == null) {
			return;
		}
		view.requestFocus();
		getInputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Shows the keyboard a moment later, after the window has settled, forcing it even where an
	 * implicit request would be ignored (e.g. while the activity is still resuming).
	 */
	protected void hackShowKeyboard() {
		getTempHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				View view = getKeyboardView();
				if (view == null) {
					return;
				}
				view.requestFocus();
				getInputMethodManager().showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
	}

	protected void hideKeyboard() {
		View view = getKeyboardView();
		if (view == null) {
			view = getCurrentFocus();
		}
		if (view == null) {
			view = getWindow().getDecorView();
		}
		getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	// *************************************** Back ***************************************

	@Override
	public void onBackPressed() {
		innerBackPressed();
	}

	/**
	 * What back does; by default the activity finishes.
	 */
	protected void innerBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up (or close) button goes back
		if (item.getItemId() == android.R.id.home) {
			Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, "home", null);
			innerBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setCloseIconInActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			logw("No action bar to set the close icon in");
			return;
		}
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_black_close).mutate();
		drawable.setColorFilter(ContextCompat.getColor(this, R.color.opaque_bright_white), PorterDuff.Mode.SRC_ATOP);
		actionBar.setHomeAsUpIndicator(drawable);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	// ********************************* Errors and dialogs *********************************

	/**
	 * Shows the error of a failed request. No response at all means the request timed out
	 * unanswered, which is shown as being offline, like network errors.
	 */
	public void showError(ECAPIResponse response, Runnable onDismiss) {
		if (response == null) {
			showErrorDisconnected(onDismiss);
			return;
		}
		SLEnums.ACTION_ERROR error = response.getErrorCode();
		if (error == SLEnums.ACTION_ERROR.ACTION_ERROR_NETWORK || error == SLEnums.ACTION_ERROR.ACTION_ERROR_TIMEOUT) {
			showError(getErrorTextDisconnected(), response, onDismiss);
		} else {
			showError(new ErrorText(ApplicationBreeze2.getStr(R.string.error_generic_operation_error_title),
					ApplicationBreeze2.getStr(R.string.error_generic_operation_error_text)), response, onDismiss);
		}
	}

	/**
	 * @param response the failed request, logged; may be null
	 * @param onDismiss run when the dialog goes away; may be null
	 */
	public void showError(ErrorText text, ECAPIResponse response, final Runnable onDismiss) {
		if (response != null) {
			log("Showing error for code " + response.error_code + ": \"" + response.error_message + "\"");
		}
		log("Showing error: title=" + text.title + " text=" + text.message);
		if (isFinishing()) {
			log("Finishing, not showing the error");
			return;
		}

		DialogBuilder builder = new DialogBuilder(this, "error");
		if (text.title != null) {
			builder.setTitle(text.title);
		}
		builder.setMessage(text.message);
		builder.setPositiveButton(R.string.dialog_ok, null);
		if (onDismiss != null) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismiss.run();
				}
			});
		}
		builder.show();
	}

	public void showErrorDisconnected(Runnable onDismiss) {
		showError(getErrorTextDisconnected(), null, onDismiss);
	}

	protected ErrorText getErrorTextDisconnected() {
		if (isFlightModeOn()) {
			return new ErrorText(ApplicationBreeze2.getStr(R.string.error_phone_offline_flight_mode_title),
					ApplicationBreeze2.getStr(R.string.error_phone_offline_flight_mode));
		}
		return new ErrorText(ApplicationBreeze2.getStr(R.string.error_online_not_connected_title),
				ApplicationBreeze2.getStr(R.string.error_online_not_connected));
	}

	protected boolean isFlightModeOn() {
		return Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	// ***************************** Links, e-mail and feedback *****************************

	public void linkToWebURL(String url) {
		log("Opening URL " + Logger.redact(url));
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			loge("No app can open " + Logger.redact(url), e);
		}
	}

	public void linkToAppStore() {
		log("Opening the app store page");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			// No store app, so the store's web page instead
			linkToWebURL("https://play.google.com/store/apps/details?id=" + getPackageName());
		}
	}

	public void linkToSupport() {
		linkToWebURL(ApplicationBreeze2.getStr(R.string.about_url_support));
	}

	public void linkToPrivacyPolicy() {
		linkToWebURL(ApplicationBreeze2.getStr(R.string.about_url_privacy));
	}

	public void linkToTermsAndConditions() {
		linkToWebURL(ApplicationBreeze2.getStr(R.string.about_url_terms));
	}

	/**
	 * Opens the e-mail app with a message to the address; an empty subject or body is left out.
	 */
	public void sendEmailto(String address, String subject, String body) {
		log("Composing e-mail to " + Logger.redact(address));
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		if (subject != null && !subject.isEmpty()) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null && !body.isEmpty()) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			loge("No e-mail app", e);
		}
	}

	public void onSendEmail(String email) {
		sendEmailto(email, "", "");
	}

	/**
	 * Has the engine file a feedback report, then opens an e-mail to the feedback address naming
	 * the report's reference.
	 */
	public void sendFeedback() {
		log("Sending feedback");
		feedbackCallback = new SimpleECAPIResponseHandler.Callback<ECAPIRespSendFeedback>() {
			@Override
			public void onSuccess(ECAPIRespSendFeedback response) {
				log("Feedback sent, reference " + response.ocr_id);
				sendEmailto(ApplicationBreeze2.getStr(R.string.feedback_email_address),
						ApplicationBreeze2.getStr(R.string.feedback_email_subject, response.ocr_id), "");
			}

			@Override
			public void onError(ECAPIRespSendFeedback response) {
				if (response == null) {
					log("No object on response to send_feedback");
				} else {
					log("Error response from send_feedback: code " + response.error_code + " : \"" + response.error_message + "\"");
				}
				showError(response, null);
			}
		};
		ECAPIcommands.requestSendFeedback(new SimpleECAPIResponseHandler<>(feedbackCallback));
	}

	/**
	 * Fired by a run of quick taps on About or the sign-in screen: opens the debug options.
	 */
	protected void easter_egg() {
		log("Easter egg!");
		switchActivity(IECAPIListener.Choice.DEBUG_OPTIONS);
	}

	// ************************************* Clipboard *************************************

	/**
	 * @param toastMessage shown once copied; null for none
	 */
	public void copyTextToClipboard(String text, String toastMessage) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("TorreTia", text));
		if (toastMessage != null) {
			Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
		}
	}

	public void copyLinkToClipboard(String url, String name) {
		log("Copying link " + Logger.redact(name));
		copyTextToClipboard(url, ApplicationBreeze2.getStr(R.string.menu_copyAddress_confirmation));
	}

	// ******************************** Contact info listener ********************************

	/**
	 * Asks before blocking the conversation (ContactInfoFragment's block button).
	 */
	public void showBlockConvDialog(final String convId) {
		DialogBuilder builder = new DialogBuilder(this, "block_conversation");
		builder.setTitle(ApplicationBreeze2.getStr(R.string.messages_blockUserConfirmation_title));
		builder.setMessage(ApplicationBreeze2.getStr(R.string.messages_blockUserConfirmation_description));
		builder.setPositiveButton(R.string.dialog_block_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ECAPIcommands.actionIMBlockConversation(convId);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.show();
	}

	/**
	 * ContactInfoFragment's conversation detail; only a contact's own screen shows it.
	 */
	public void onValidConversationDetail(IMConversationDetail conversationDetail) {
	}

	// *************************************** Misc ***************************************

	public boolean isProvisionedIgnoreMOM() {
		return phoneState != null && phoneState.isProvisioned();
	}

	protected void startPhoneLoopService() {
		PhoneLoopService.forceStart(this);
	}

	/**
	 * Opens the chat of the ongoing meeting in its own task, next to the call window.
	 */
	protected void switchToInCallChat() {
		log("Switch to in-call chat");
		Intent intent = new Intent(this, InMeetingConversationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// ******************************** Tasks (static) ********************************

	/**
	 * Brings the call window to the front, in its own task.
	 */
	public static void launchCall(Context ctx) {
		Logger.get().log(3, TAG, "Launching call window from " + ctx);
		Intent intent = new Intent(ctx, InCall.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Finishes and removes the tasks of call windows and/or in-call chats; the callers have made
	 * sure none of them is visible.
	 */
	public static void destroyInvisibleCalls(Context ctx, boolean calls, boolean callChats) {
		for (ActivityManager.AppTask task : getActivityManager(ctx).getAppTasks()) {
			String base = getTaskBase(task);
			if ((calls && InCall.class.getCanonicalName().equals(base)) ||
					(callChats && InMeetingConversationActivity.class.getCanonicalName().equals(base))) {
				Logger.get().log(3, TAG, "Removing task of " + base);
				task.finishAndRemoveTask();
			}
		}
	}

	public static void destroyInvisibleCallChats(Context ctx) {
		destroyInvisibleCalls(ctx, false, true);
	}

	/**
	 * Hides the main task (based on Start or ResumeDummy) from the recent tasks during a
	 * meeting-only call, or shows it again.
	 *
	 * @return whether there was a main task to hide or show
	 */
	public static boolean hideMainTask(Context ctx, boolean hide) {
		boolean found = false;
		for (ActivityManager.AppTask task : getActivityManager(ctx).getAppTasks()) {
			String base = getTaskBase(task);
			if (Start.class.getCanonicalName().equals(base) || ResumeDummy.class.getCanonicalName().equals(base)) {
				task.setExcludeFromRecents(hide);
				found = true;
			}
		}
		Logger.get().log(3, TAG, (hide ? "Hiding" : "Showing") + " main task: " + (found ? "done" : "none found"));
		return found;
	}

	/**
	 * The class name of the activity the task was started with, or null.
	 */
	private static String getTaskBase(ActivityManager.AppTask task) {
		ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
		if (taskInfo.baseIntent == null || taskInfo.baseIntent.getComponent() == null) {
			return null;
		}
		return taskInfo.baseIntent.getComponent().getClassName();
	}
}
