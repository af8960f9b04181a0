/*
 * Base activity for screens that must only run while the phone state is provisioned (signed in).
 * Lifecycle callbacks and switchActivity first call returnIfNotSignedIn, which opens StartWait
 * when the state is not provisioned, and updateState hands a sign-out off to onSignedOut, which
 * replaces the task with ActivateEmail. Every dial entry point wraps one ECAPI command in a
 * PendingCall and passes it to switchCall. switchCall checks connectivity, any ongoing call and
 * call permissions, and either dials at once or parks the call in pendingCall until
 * onCallPermissions reports the user's answer. The remaining helpers pack Bundle extras for
 * switchActivity, and subscriptionLock is started, stopped and destroyed with the activity
 * lifecycle.
 */
package com.torretia.breeze2.ui.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.audio.SpeakerSwitch;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.forresult.ForResultBase;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.forresult.IForResultBase;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.SubscriptionManager;
import com.torretia.breeze2.ui.fragments.CallEnded;
import com.torretia.breeze2.ui.helpers.MeetingUpgradeDialog;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.ReplyDataParcelable;
import com.torretia.breeze2.ui.helpers.TempDirs;

import java.util.List;

/*
  Code for running inner activities (ones that should be not visible if not logged in)
 */
public abstract class BaseInner extends BaseActivity {

	/**
	 * Extra key for the other user's UID, shared by the conversation, contact and attachment
	 * helpers below, so receiving activities must read it under this same name.
	 */
	public static final String xtraContactUserUID = "xcontactUserUID";
	public static final String xtraConvID = "xconvID";

	/**
	 * Holds at most one call that is waiting for the permission dialog; a newer waiting call
	 * replaces it, and onCallPermissions clears it once the result has been handled.
	 */
	private PendingCall pendingCall;

	/**
	 * One dial request: the concrete subclass supplies the ECAPI command in dial(), and the flags
	 * decide how switchCall and onCallPermissions gate it and whether the activity finishes
	 * afterwards.
	 */
	private static abstract class PendingCall {

		protected boolean audioOnly;
		/**
		 * When true the call may go ahead while the state is valid but evsip is not connected;
		 * only switchCallDialURI sets it.
		 */
		protected boolean allowOffline;
		protected boolean finishOnDial;

		protected PendingCall(boolean audioOnly, boolean allowOffline, boolean finishOnDial) {
			this.audioOnly = audioOnly;
			this.allowOffline = allowOffline;
			this.finishOnDial = finishOnDial;
		}

		protected abstract void dial(ECAPICommands ecapiCommands);

	}

	/**
	 * Set once onSignedOut starts the ActivateEmail redirect, so further state updates do not
	 * launch it again; nothing here resets it, because the activity finishes.
	 */
	private boolean signingOut;
	/**
	 * Built during field initialisation, so wantIgnoreConversation() runs before any subclass
	 * fields are set; an override must not depend on subclass instance state.
	 */
	protected final SubscriptionManager.SubscriptionLock subscriptionLock = SubscriptionManager.get().newLock(wantIgnoreConversation());

	@Override
	public void updateState(StateDecorator newPhoneState) {
		boolean evsip_connected = phoneState.setup.evsip_connected;

		// The sign-out branch needs all of these: a valid but unprovisioned state, not quiesced,
		// an app state other than SIGNED_IN, and a screen that cares about sign-in. Otherwise the
		// normal update path below runs.
		if ((newPhoneState != null) &&
				newPhoneState.isValid() &&
				!newPhoneState.isProvisioned(supportsMOM()) &&
				!newPhoneState.isQuiesced() &&
				!ApplicationBreeze2.getAppState().is(ApplicationBreeze2.PassedSignIn.SIGNED_IN) &&
				!isSignedInIrrelevant()) {
			// Update the state first, then call the overridable and exit without calling super.updateState
			StateDecorator oldState = phoneState;
			// phoneState is swapped here because super.updateState is skipped, and onSignedOut
			// logs from the field.
			phoneState = newPhoneState;
			onSignedOut(oldState, newPhoneState);
		} else {
			super.updateState(newPhoneState);

			// If the state is still not provisioned, StartWait has just been opened, so the
			// upgrade dialog is not shown over the redirect.
			if (returnIfNotSignedIn())
				return;

			if (canShowUpgradeDialog()) {
				MeetingUpgradeDialog.showDialogWhenUpgrade(this);
			}
		}
	}


	/**
	 * Reads a capability flag from the current phoneState endpoint; onResume and updateState both
	 * use it to decide on the upgrade dialog.
	 */
	public boolean canShowUpgradeDialog() {
		return phoneState.endpoint.capabilities.enable_app_display_upgrade_license_message_v1;
	}

	/**
	 * Subclasses return true to stay on screen whether or not the user is signed in; this turns
	 * off both the sign-out redirect and returnIfNotSignedIn.
	 */
	protected boolean isSignedInIrrelevant() {
		return false;
	}

	/**
	 * Called if the state changed, the user has signed out and isSignedInIrrelevant() returned false.
	 */
	protected void onSignedOut(StateDecorator oldState, StateDecorator newState) {
		log("User chose signout (" + phoneState.getPastaPage() + "), switching to ActivateEmail");
		// Stops a second redirect when one is already under way or the activity is not started; in
		// those cases the activity is left as it is.
		if (signingOut || !isStarted() || isFinishing()) {
			log("Already finishing or not our problem...");
			return;
		}
		signingOut = true;

		Intent showRegister = new Intent(this, ActivateEmail.class);
		// NEW_TASK together with CLEAR_TASK removes every activity of the current task, so back
		// from ActivateEmail cannot return to a signed-in screen.
		showRegister.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(showRegister);
		finish();
	}

	/**
	 * Passed to isProvisioned in both sign-in checks; subclasses return true when their idea of
	 * "provisioned" should take MOM into account.
	 */
	protected boolean supportsMOM() {
		return false;
	}

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		// The return value is not used, so StartWait may be launched and creation still continues
		// with super.onCreate.
		returnIfNotSignedIn();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		returnIfNotSignedIn();

		super.onCreate(savedInstanceState, persistentState);
	}


	@Override
	protected void onStart() {
		returnIfNotSignedIn();

		super.onStart();

		// Starts the phone loop service as soon as a usable state exists, before the subscription
		// lock is taken.
		maybeStartCBreeze();

		subscriptionLock.start();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Releases the subscription after super.onStop, mirroring the start in onStart; the lock
		// object itself lives until onDestroy.
		subscriptionLock.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (canShowUpgradeDialog()) {
			MeetingUpgradeDialog.showDialogWhenUpgrade(this);
		}
	}

	/**
	 * Called after any resume. Clears the PASTA ignore-calls flag and, for real activities,
	 * lets TempDirs do its post-resume work.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Clears the PASTA ignore-calls flag every time the activity comes back to the foreground.
		phoneState.clearPastaIgnoreCalls();
		if (isRealActivity()) {
			TempDirs.onPostResumeAnyActivity(this);
		}
	}

	/**
	 * Any activity that is not a pseudo-launcher counts as real; only real activities run the
	 * TempDirs post-resume step.
	 */
	protected boolean isRealActivity() {
		return !isPseudoLauncher();
	}

	protected boolean isPseudoLauncher() {
		return false;
	}

	@Override
	public void onTrimMemory(int level) {
		log("onTrimMemory","level: " + level);

		super.onTrimMemory(level);
	}

	@Override
	protected void onDestroy() {

		subscriptionLock.destroy();

		super.onDestroy();
	}

	/**
	 * Unregisters the listener only when one was given, then always destroys the command, so a
	 * caller can pass null when it never registered.
	 */
	protected <T extends ECAPIResponse> void cleanup(ECAPIRespCache.CommandBase<T> commandBase, ECAPIRespCache.OnECAPICacheListener<T> listener) {
		if (listener != null)
			commandBase.listenerUnregister(listener);
		commandBase.onDestroy();
	}

	/**
	 * Takes the shared result slot of this type from ECAPIRequestCache and claims it for this
	 * activity. Returns null when ownerSet refuses, so callers must check for null and later hand
	 * a non-null result to forResultRelease.
	 */
	protected ForResultBase forResultAcquire(ForResultType type) {
		ForResultBase res = ECAPIRequestCache.get().getResult(type);

		if (!res.ownerSet(this))
			return null;

		return res;
	}

	protected void forResultRelease(IForResultBase ret) {
		ret.ownerReset(this);
	}

	@Override
	protected void switchActivity(IECAPIListener.Choice actChoice, Bundle extra) {
		// Same guard as in onCreate: StartWait may be opened, yet the requested switch still runs.
		returnIfNotSignedIn();

		super.switchActivity(actChoice, extra);
	}

	/**
	 * Make sure we are running CBreeze when we're not a pseudo-launcher
	 *
	 * @return followup to determine if we've decided to switch to another activity or not
	 */
	protected boolean maybeStartCBreeze() {
		StateDecorator phoneState = StateTracker.get().getPhoneState();

		if (phoneState != null) {
			if (!phoneState.isValid()) {
				log("Phone state is not valid");
				if (isPseudoLauncher()) {
					if (ApplicationBreeze2.getAppState().is(ApplicationBreeze2.PassedSignIn.JUST_STARTED)) {
						log("Starting CBreeze for pseudo-launcher...");
						startPhoneLoopService();
					} else {
						log("Waiting for a valid state in pseudo-launcher...");
					}
				}
			} else {
				startPhoneLoopService();
			}
		}
		return false;
	}

	/**
	 * Switches to StartWait if the current activity is not a pseudo launcher
	 * and we're not actually currently signed in.
	 */
	protected boolean returnIfNotSignedIn() {
		StateDecorator phoneState = StateTracker.get().getPhoneState();

		if (phoneState != null && !isPseudoLauncher() &&
				!isSignedInIrrelevant() &&
				!phoneState.isProvisioned(supportsMOM())) {
			log("Phone state is not provisioned, going back to Start to wait for PASTA state");
			// Logs a throwaway exception with the class name so the stack trace shows which
			// lifecycle path caused the redirect.
			Logger.get().log("Grrr", getClass().getName(), new Exception("debug"));

			Intent intent = new Intent(this, StartWait.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			// No finish, as we're not pseudo-launcher

			return true;
		}

		return false;
	}

	protected void onCallWhileOffline(boolean finishOnDial) {
		// The disconnected error only gets a finishing action when finishOnDial is set, so the
		// activity closes after the error only when it would have closed after dialing.
		showErrorDisconnected(finishOnDial ?
				new Runnable() {
					@Override
					public void run() {
						finish();
					}
				} : null);
	}

	protected void onCallWhileInCall(boolean finishOnDial) {
		Toast.makeText(this, ApplicationBreeze2.getStr(R.string.call_failed_ongoing), Toast.LENGTH_LONG).show();

		if (finishOnDial) {
			finish();
		}
	}

	/**
	 * Gates a dial request. It returns false when the call is refused (bad state or busy) and true
	 * when it was dialed or parked for permissions; conference dialing uses this value to decide
	 * on launchCall.
	 */
	private boolean switchCall(final PendingCall call, boolean hasVideo) {

		// If we're requesting audio only, we just don't have video
		final boolean hasVideo_ = call.audioOnly ? false : hasVideo;

		log("Is valid " + phoneState.isValid() +
				" connected " + phoneState.setup.evsip_connected + " allow offline " + call.allowOffline +
				" counter " + phoneState.counter);

		// Reads as !valid || (!connected && !allowOffline), because && binds tighter. Example: a
		// valid state with evsip down blocks a contact dial but lets a URI dial through.
		if (!phoneState.isValid() ||
				!phoneState.setup.evsip_connected && !call.allowOffline) {
			// The error is posted to the temp handler so it shows after the current caller has
			// returned rather than inside it.
			getTempHandler().post(new Runnable() {
				@Override
				public void run() {
					onCallWhileOffline(call.finishOnDial);
				}
			});
			return false;
		}
		else if (phoneState.isValid() && phoneState.isInAnyCall() && !phoneState.isInPreMeeting()) {
			getTempHandler().post(new Runnable() {
				@Override
				public void run() {
					onCallWhileInCall(call.finishOnDial);
				}
			});
			return false;
		} else {
			// The speaker route is set for the call before the permission check, so it is already
			// in place whether the call is dialed now or after the dialog.
			SpeakerSwitch.getInstance().setForCall(call.audioOnly, true);

			// Video permission is only asked for when hasVideo_ is true, and hasVideo_ is forced
			// false for audio-only calls.
			if (checkCallPermissions(true, hasVideo_, true)) {
				call.dial(ECAPIcommands);
				if (call.finishOnDial) {
					finishAfterDialing();
				}
			} else {
				pendingCall = call; // To pick up as soon as the second dialog has been accepted/rejected
			}
		}

		return true;
	}

	/**
	 * Called after a successful dial when finishOnDial is set; subclasses can override it to close
	 * differently.
	 */
	protected void finishAfterDialing() {
		finish();
	}

	@Override
	protected void onCallPermissions(Boolean hasVideo, Boolean hasAudio) {

		super.onCallPermissions(hasVideo, hasAudio);

		// A permission result with nothing parked, such as one from an unrelated request, only
		// logs.
		if (pendingCall == null) {
			log("No pending call");
			return;
		}

		// A null hasAudio is not treated as a denial; only an explicit false drops the call and
		// calls onCallPermissionsDenied.
		if (hasAudio != null && !hasAudio) {
			pendingCall = null;
			onCallPermissionsDenied();
		} else if (!phoneState.isValid() ||
				!phoneState.setup.evsip_connected && !pendingCall.allowOffline) {

			onCallWhileOffline(pendingCall.finishOnDial);
			pendingCall = null;
		}
		else if (phoneState.isValid() && phoneState.isInAnyCall()) {
			onCallWhileInCall(pendingCall.finishOnDial);
			pendingCall = null;
		} else {
			pendingCall.dial(ECAPIcommands);

			if (pendingCall.finishOnDial) {
				finishAfterDialing();
			}

			// pendingCall is cleared in every branch, so a later permission result cannot dial the
			// same call twice.
			pendingCall = null;
		}
	}

	/**
	 * Hook for subclasses when audio permission is refused for a parked call; it does nothing
	 * here.
	 */
	protected void onCallPermissionsDenied() {
	}

	public void switchCallDial(ECAPIRespContactBase.Number number, boolean audioOnly, boolean hasVideo, boolean finishOnDial) {
		// Wraps the contact number in a NumberWrap and uses the NumberWrap overload, so both paths
		// build the same PendingCall.
		switchCallDial(new NumberWrap(number), audioOnly, hasVideo, finishOnDial);
	}

	public void switchCallDial(final NumberWrap number, final boolean audioOnly, final boolean hasVideo, final boolean finishOnDial) {
		logDial("Dial " + number, audioOnly, hasVideo, finishOnDial);

		// Contact dials never allow offline, so they need evsip connected.
		switchCall(new PendingCall(audioOnly, false, finishOnDial) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDial(number, audioOnly);
			}
		}, hasVideo);
	}

	/**
	 * Builds one log line from the message and a marker for each flag that is set; flags that are
	 * false add nothing.
	 */
	private void logDial(String message, boolean audioOnly, boolean hasVideo, boolean finishOnDial) {
		StringBuilder sb = new StringBuilder();

		sb.append(message);
		if (audioOnly)
			sb.append(" (audio)");
		if (hasVideo)
			sb.append(" (ask for camera)");
		if (finishOnDial)
			sb.append(" (finish on dial)");

		log(sb.toString());
	}

	public void switchCallDial(String numberUri, boolean audioOnly, boolean hasVideo) {
		// Short form that keeps the activity open after dialing.
		switchCallDial(numberUri, audioOnly, hasVideo, false);
	}

	public void switchCallDial(final String number, boolean audioOnly, boolean hasVideo, boolean finishOnDial) {
		logDial("Dial \"" + redact(number) + "\"", audioOnly, hasVideo, finishOnDial);

		// A null or empty dial string is logged with a stack trace and dropped before any state or
		// permission check.
		if (number == null || number.isEmpty()) {
			loge("Calling empty dial string",new Exception("debug"));
			return;
		}

		switchCall(new PendingCall(audioOnly, false, finishOnDial) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDial(number, audioOnly);
			}
		}, hasVideo);
	}


	/**
	 * Dials a conversation member by index; it never finishes the activity afterwards.
	 */
	public void switchCallDialMember(final String conv_uid, final long memberIndex, final boolean audioOnly, boolean hasVideo) {
		logDial("Dial member " + memberIndex + " of \"" + conv_uid + "\"", audioOnly, hasVideo, false);

		switchCall(new PendingCall(audioOnly, false, false) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialMember(conv_uid, memberIndex, audioOnly);
			}
		}, hasVideo);
	}

	public void switchCallDialUserUID(final String user_uid, final boolean audioOnly, boolean hasVideo) {
		logDial("Dial user_uid " + user_uid, audioOnly, hasVideo, false);

		switchCall(new PendingCall(audioOnly, false, false) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialUserUID(user_uid, audioOnly);
			}
		}, hasVideo);
	}

	/**
	 * Looks for an existing call in this order: ongoing, dialing, pre-meeting. If that call
	 * already has this conference id, the call screen is shown without dialing.
	 */
	protected void switchCallDialConference(final long id) {
		logDial("Dial conference id " + id, false, false, false);

		ECAPIPhoneState.Calls.Call callDialing = phoneState.getCallOngoingAny();
		if (callDialing == null) {
			callDialing = phoneState.getCallDialing();
		}
		if (callDialing == null) {
			callDialing = phoneState.getCallPreMeeting();
		}

		boolean launchToExisting = false;

		if (callDialing != null) {
			log("Switching to existing conference call");
			if (callDialing.conference_id == id) {
				launchCall(this);
				return;
			}
			launchToExisting = true;
		}

		// The conference is dialed with hasVideo true, so camera permission is requested along
		// with audio.
		boolean beingDialed = switchCall(new PendingCall(false, false, false) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialScheduledConference(id);
			}
		}, true);

		// launchCall runs only when a call already existed and switchCall accepted the new dial; a
		// fresh dial with no earlier call shows nothing here.
		if (launchToExisting && beingDialed) {
			launchCall(this);
		}
	}

	protected void switchCallDialConferenceDN(final String number, boolean finishOnDial) {
		logDial("Dial conference DN \"" + number + "\"", false, false, finishOnDial);

		ECAPIPhoneState.Calls.Call callDialing = phoneState.getCallOngoingAny();
		if (callDialing == null) {
			callDialing = phoneState.getCallDialing();
		}

		if (callDialing == null) {
			callDialing = phoneState.getCallPreMeeting();
		}

		boolean launchToExisting = false;

		if (callDialing != null) {
			log("Switching to existing conference call");
			// Same lookup as switchCallDialConference, but the match is on the conference DN
			// string; equals is called on the call's value, so a null number simply does not
			// match.
			if (callDialing.conference_dn.equals(number)) {
				launchCall(this);
				return;
			}
			launchToExisting = true;
		}

		boolean beingDialed = switchCall(new PendingCall(false, false, finishOnDial) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialScheduledConferenceDN(number);
			}
		}, true);

		if (launchToExisting && beingDialed) {
			launchCall(this);
		}
	}

	/**
	 * Audio-only voicemail dial to change the mailbox greeting; it needs a connected state.
	 */
	protected void switchCallDialVoicemailGreeting() {
		log("Dialing voicemail to change greeting");
		switchCall(new PendingCall(false, false, false) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialChangeMailboxGreeting();
			}
		}, false);
	}

	protected void switchCallDialVoicemail() {
		log("Dialing voicemail");
		switchCall(new PendingCall(false, false, false) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialVVM();
			}
		}, false);
	}

	protected void switchCallDialURI(final String uri, boolean finishOnDial) {
		logDial("Dialing URI \"" + redact(uri) + "\"", false, false, finishOnDial);

		// The only dial that sets allowOffline, so a URI can be dialed while evsip is disconnected
		// as long as the state is valid.
		switchCall(new PendingCall(false, true, finishOnDial) {
			@Override
			protected void dial(ECAPICommands ecapiCommands) {
				ecapiCommands.actionDialURI(uri);
			}
		}, false);
	}

	/**
	 * Switch to a 1-2-1 conversation with another user_uid, creating the duologue if needed.
	 *
	 * @param contactUserUID the other user's UID
	 */
	public void switchIMConvOne2One(String contactUserUID) {
		log("Switch to IMConv user_uid=\"" + contactUserUID + "\"");

		Bundle extra = new Bundle();
		extra.putString(xtraContactUserUID, contactUserUID);
		// The receiver is told to create the duologue if it does not exist yet.
		extra.putBoolean("xautoCreateDuologue", true);

		switchActivity(IECAPIListener.Choice.CONVERSATION, extra);
	}

	/**
	 * Shorter overloads default switchTaskOnBack and autoCreateDuologue to false; this one also
	 * passes no draft message.
	 */
	protected void switchIMConvView(String conv_uid, boolean isCreateGroup, MessageTypes.ImConversationType convType, String contactUserUID, String title, long message_id) {
		switchIMConvView(conv_uid, isCreateGroup, convType, contactUserUID, title, message_id, false, false, null);
	}

	protected void switchIMConvView(String conv_uid, boolean isCreateGroup, MessageTypes.ImConversationType convType, String contactUserUID, String title, long message_id, String draftMessage) {
		switchIMConvView(conv_uid, isCreateGroup, convType, contactUserUID, title, message_id, false, false, draftMessage);
	}

	/**
	 * Switch to the conversation and finish this activity
	 *
	 * @param conv_uid conversation to open
	 */
	protected void switchIMConvViewAndFinish(String conv_uid) {
		// A message_id of -1 means no message to jump to, and the conversation type is given as
		// DUOLOGUE.
		switchIMConvView(conv_uid, false, MessageTypes.ImConversationType.DUOLOGUE, null, null, -1, false, false, null);

		finish();
	}

	protected void switchIMConvView(String conv_uid, boolean isCreateGroup, MessageTypes.ImConversationType convType,
									String contactUserUID, String title, long message_id,
									boolean switchTaskOnBack, boolean autoCreateDuologue, String draftMessage) {
		log("Switch to IMConv convid=\"" + conv_uid + (isCreateGroup ? " (create group)" : "") + "\" convtype=" + convType +
				(contactUserUID == null || contactUserUID.isEmpty() ? "" : (" user_uid=\"" + contactUserUID + "\"")) + " title hint=\"" + redact(title) +
				(message_id == -1 ? "" : (" message " + message_id)) + (switchTaskOnBack ? " (switch to last task on back)" : ""));

		Bundle extra = new Bundle();
		extra.putString(xtraConvID, conv_uid);
		extra.putBoolean("createGroup", isCreateGroup);
		if (convType != null)
			extra.putInt("convType", convType.ordinal());
		if (contactUserUID != null && !contactUserUID.isEmpty())
			extra.putString(xtraContactUserUID, contactUserUID);
		if (title != null && !title.isEmpty())
			extra.putString("convTitleHint", title);
		// Only ids from 0 up are sent; -1 or any negative value leaves jumpToMessageId out.
		if (message_id > -1)
			extra.putLong("jumpToMessageId", message_id);
		if (switchTaskOnBack)
			extra.putBoolean("switchTaskOnBack", true);
		if (draftMessage != null) {
			extra.putString("imConvDraftMessage", draftMessage);
		}
		extra.putBoolean("xautoCreateDuologue", autoCreateDuologue);

		switchActivity(IECAPIListener.Choice.CONVERSATION, extra);
	}

	protected void switchIMConvViewForward(String src_conv_uid, long src_index, String conv_uid, MessageTypes.ImConversationType convType,
										   String contactUserUID, String title, long message_id) {
		log("Forwarding so switch to IMConvView: srcConvid=\"" + src_conv_uid + "\"; srcIndex=\"" + src_index +
				"\"; dstConvid=\"" + conv_uid + "\"; convtype=" + convType +
				(contactUserUID == null || contactUserUID.isEmpty() ? "" : ("; user_uid=\"" + contactUserUID + "\"")) + "; title hint=\"" + redact(title) +
				(message_id == -1 ? "" : ("; message " + message_id)));

		Bundle extra = new Bundle();
		extra.putString("xtraSrcConvId", src_conv_uid);
		extra.putLong("xtraSrcIndex", src_index);
		extra.putString(xtraConvID, conv_uid);
		// Unlike switchIMConvView, convType is not checked for null here, so callers must always
		// pass a type.
		extra.putInt("convType", convType.ordinal());
		if (contactUserUID != null && !contactUserUID.isEmpty())
			extra.putString(xtraContactUserUID, contactUserUID);
		if (title != null && !title.isEmpty())
			extra.putString("convTitleHint", title);
		if (message_id > -1)
			extra.putLong("jumpToMessageId", message_id);
		// Be careful we could remove any stack of conversations
		extra.putInt("xtraIntentFlags", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		switchActivity(IECAPIListener.Choice.CONVERSATION, extra);
	}

	protected void switchIMConvDetail(String conv_uid, String title, boolean fromCreateGroup, boolean fromConvView) {
		log("Switch to IMConvDetail convid=\"" + conv_uid + "\" title=\"" + redact(title) + (fromCreateGroup ? " (adding members)" : "") + (fromConvView ? " (from IMConvView)" : ""));

		Bundle extra = new Bundle();
		extra.putString(xtraConvID, conv_uid);
		extra.putBoolean("xFromMessages", fromConvView);
		if (title != null && !title.isEmpty())
			extra.putString("xtitle", title);
		if (fromCreateGroup)
			extra.putInt("xmode", GroupDetail.EditMode.CREATE_ADD_MEMBERS.ordinal());

		switchActivity(IECAPIListener.Choice.GROUP_DETAIL, extra);
	}

	protected void switchIMConvPrivacy(String createdConvID) {
		log("Switch to IMConvPrivacy convid=\"" + createdConvID + "\"");

		Bundle extra = new Bundle();
		extra.putString(xtraConvID, createdConvID);

		switchActivity(IECAPIListener.Choice.GROUP_PRIVACY, extra);
	}

	protected void switchIMConvTitle(String conv_uid) {
		log("Switch to IMConvTitle convid=\"" + conv_uid + "\"");

		Bundle extra = new Bundle();
		extra.putString(xtraConvID, conv_uid);

		switchActivity(IECAPIListener.Choice.GROUP_TITLE, extra);
	}

	public void switchContactDetail(String contactUserUID, String conv_uid, boolean fromConvView, boolean fromDuologue) {
		// Gives up only when both ids are empty; conv_uid is dereferenced only when the user UID
		// is null or empty, and then it must not be null.
		if ((contactUserUID == null || contactUserUID.isEmpty()) && conv_uid.isEmpty()) {
			logw("Can't open contact detail without a valid UID " + contactUserUID);
			return;
		}

		log("Switch to ContactDetail uid=\"" + contactUserUID + "\" convID=\"" + conv_uid + "\" fromConvView=" + fromConvView + "\" fromDuologue=" + fromDuologue);

		Bundle extra = new Bundle();
		extra.putString(xtraContactUserUID, contactUserUID);
		if (fromConvView)
			extra.putInt("xFromConvView", 1);
		if (fromDuologue)
			extra.putInt("xFromDuologue", 1);
		extra.putString(xtraConvID, conv_uid);

		switchActivity(IECAPIListener.Choice.CONTACT, extra);
	}


	protected void switchSearch(SearchView.SearchViewMode viewmode) {
		// An empty conversation id means a search that is not tied to a conversation, and no title
		// hint is sent.
		switchSearch(viewmode, "", null);
	}

	/**
	 * search_conv_id must not be null because isEmpty is called on it; pass "" for no
	 * conversation.
	 */
	protected void switchSearch(SearchView.SearchViewMode viewmode, String search_conv_id, String titleHint) {
		log("Switch to SearchView mode=" + viewmode + (search_conv_id.isEmpty() ? "" : (" convid=\"" + search_conv_id + "\"")) +
				(titleHint != null ? (" title hint \"" + redact(titleHint) + "\"") : ""));
		Bundle extra = new Bundle();
		extra.putInt("searchMode", viewmode.ordinal());
		if (!search_conv_id.isEmpty())
			extra.putString("searchViewConvId", search_conv_id);
		if (titleHint != null)
			extra.putString("searchTitleHint", titleHint);

		switchActivity(IECAPIListener.Choice.SEARCH, extra);
	}

	protected void switchSearchForResult(SearchView.SearchViewMode viewmode, String search_conv_id, String titleHint) {
		log("Switch to SearchView mode=" + viewmode + (search_conv_id.isEmpty() ? "" : (" convid=\"" + search_conv_id + "\"")) +
				(titleHint != null ? (" title hint \"" + redact(titleHint) + "\"") : ""));
		Bundle extra = new Bundle();
		extra.putInt("searchMode", viewmode.ordinal());
		if (!search_conv_id.isEmpty())
			extra.putString("searchViewConvId", search_conv_id);
		if (titleHint != null)
			extra.putString("searchTitleHint", titleHint);

		// The SEARCH choice ordinal doubles as the request code, so the result handler must match
		// on that value.
		switchActivityPausedForResult(IECAPIListener.Choice.SEARCH, extra,
				IECAPIListener.Choice.SEARCH.ordinal());
	}

	protected void switchForwardMessage(String srcConvId, long srcIndex) {
		// A forward needs a source conversation and a non-negative message index; otherwise the
		// call returns without logging anything.
		if (srcConvId == null || srcConvId.isEmpty())
			return;
		if (srcIndex < 0)
			return;

		log("Switch to SearchView mode=" + SearchView.SearchViewMode.FORWARD_MESSAGE + "; convid=\"" + srcConvId + "\"; index=\"" + srcIndex + "\"");
		Bundle extra = new Bundle();
		extra.putInt("searchMode", SearchView.SearchViewMode.FORWARD_MESSAGE.ordinal());
		extra.putString("searchSrcConvId", srcConvId);
		extra.putLong("searchSrcIndex", srcIndex);

		switchActivity(IECAPIListener.Choice.SEARCH, extra);
	}

	protected void switchCropAvatar(Uri imageURI, String mimeType, String userFilename, boolean deleteTempFile,
									String cropGroupID, String cropGroupTitle) {
		log("Switch to CropAvatar uri \"" + Logger.redact(imageURI) + "\" mime \"" + mimeType + "\" filename \"" + redact(userFilename) + "\"" +
				(deleteTempFile ? " (delete temp file" : "") + " group id \"" + cropGroupID + "\" group title \"" + redact(cropGroupTitle) + "\"");

		Bundle extra = new Bundle();
		// imageURI must not be null; it is sent as a string and the group id and title are added
		// only when present.
		extra.putString("cropURI", imageURI.toString());
		extra.putString("cropUserFilename", userFilename);
		extra.putString("cropMimeType", mimeType);
		extra.putBoolean("cropDeleteTempFile", deleteTempFile);
		if (cropGroupID != null)
			extra.putString("cropGroupID", cropGroupID);
		if (cropGroupTitle != null)
			extra.putString("cropGroupTitle", cropGroupTitle);

		switchActivityPaused(IECAPIListener.Choice.CROP_AVATAR, extra);
	}

	public void switchDisplayAvatar(String sessionID, boolean isGroup) {
		log("Switch to DisplayAvatar \"" + sessionID + "\" " + (isGroup ? " (group)" : ""));

		Bundle extra = new Bundle();
		extra.putString("displayAvatarTarget", sessionID);
		extra.putBoolean("displayAvatarIsGroup", isGroup);

		switchActivity(IECAPIListener.Choice.DISPLAY_AVATAR, extra);
	}

	protected void switchAttachmentPost(Uri imageURI, String mimeType, String userFilename, String conv_uid, boolean deleteTempFile,
										ReplyDataParcelable reply) {
		log("Switch to AttachmentPost uri \"" + Logger.redact(imageURI) + "\" mime \"" + mimeType + "\" user filename \"" +
				Logger.redactHash(userFilename) + "\" convid \"" + conv_uid + "\"" + (deleteTempFile ? " (delete temp file)" : ""));

		Bundle extra = new Bundle();
		extra.putString("attachmentURI", imageURI.toString());
		extra.putString("attachmentMimeType", mimeType);
		if (userFilename != null)
			extra.putString("attachmentUserFilename", userFilename);
		extra.putBoolean("attachmentDeleteTempFile", deleteTempFile);
		extra.putString(xtraConvID, conv_uid);
		if (reply != null)
			extra.putParcelable("attachmentReplyContextData", reply);

		// The ATTACHMENT_POST ordinal is the request code; the reply context is added only when
		// replying to a message.
		switchActivityPausedForResult(IECAPIListener.Choice.ATTACHMENT_POST, extra, IECAPIListener.Choice.ATTACHMENT_POST.ordinal());
	}

	/**
	 * Opens details of a specific meeting occurrence; the String overload below goes to the
	 * future-meeting screen by conference id and DN instead.
	 */
	protected void switchConferenceDetails(String conference_uid, long occurrence_id, long conference_id) {
		log("Switching to conference details \"" + conference_uid + "\" occurrence " + occurrence_id + " conference id " + conference_id);

		Bundle extra = new Bundle();
		extra.putString("meetingUID", conference_uid);
		extra.putLong("meetingOccurrenceID", occurrence_id);
		extra.putLong("meetingConferenceID", conference_id);

		switchActivity(IECAPIListener.Choice.MEETINGS_DETAILS, extra);
	}

	protected void switchConferenceDetails(String conference_id, String dn) {
		log("Switching to conference details \"" + conference_id + "\" with dn " + dn);

		Bundle extra = new Bundle();
		extra.putString("conferenceID", conference_id);
		extra.putString("conferenceDN", dn);

		switchActivity(IECAPIListener.Choice.FUTURE_MEETING_DETAILS, extra);
	}

	@Override
	public void innerBackPressed() {
		// When this activity is the task root, back finishes it and opens MAIN, so the user lands
		// on the main screen instead of leaving an empty task.
		if (isTaskRoot()) {
			finish();
			switchActivity(IECAPIListener.Choice.MAIN);
		} else {
			super.innerBackPressed();
		}
	}

	/**
	 * A call banner is shared by several activities, this method updates the various views in it
	 * based on the state (hence you can use it in onUpdateState)
	 * @param callBanner outer layout
	 */
	protected void updateCallBanner(View callBanner, TextView callBannerText, TextView callBannerTime) {
		// Picks one of four layouts: feedback question, ended reason, live call with timer, or a
		// hidden banner. In the hidden case only the outer banner view changes.
		ECAPIPhoneState.Calls.Call aCall = phoneState.getAnyCall();
		if (aCall != null && StateDecorator.isCallFeedback(aCall)) {
			callBanner.setVisibility(View.VISIBLE);
			callBannerText.setVisibility(View.VISIBLE);
			callBannerTime.setVisibility(View.GONE);

			callBannerText.setText(ApplicationBreeze2.getStr(R.string.callQuality_question));
		} else if (aCall != null && (aCall.state == Ecapi.ECAPICallState.ENDED.getVal() && aCall.ended_reason > -1)) {
			callBanner.setVisibility(View.VISIBLE);
			callBannerText.setVisibility(View.VISIBLE);
			callBannerTime.setVisibility(View.GONE);

			callBannerText.setText(CallEnded.getCallEndedReason(Ecapi.ECAPICallEndedReason.values()[(int) aCall.ended_reason], StateDecorator.isCallMeeting(aCall)));
		} else if (aCall != null) {
			callBanner.setVisibility(View.VISIBLE);
			callBannerText.setVisibility(View.VISIBLE);
			callBannerTime.setVisibility(View.VISIBLE);

			callBannerText.setText(getCallBannerText(aCall));

			callBannerTime.setText(getCallBannerTimeText(aCall));
		} else {
			callBanner.setVisibility(View.GONE);
		}
	}

	protected String getCallBannerText(ECAPIPhoneState.Calls.Call theCall) {
		// Classification is compared with the REGULAR ordinal; regular calls are split into audio
		// and video text, and every other classification counts as a conference.
		if (theCall.classification == Ecapi.ECAPICallClassification.REGULAR.ordinal()) {
			if (StateDecorator.isCallAudioOnly(theCall)) {
				return getString(R.string.notification_call_ongoing_audio);
			}
			return getString(R.string.notification_call_ongoing_video);
		}

		return getString(R.string.notification_call_ongoing_conference);
	}

	protected String getCallBannerTimeText(ECAPIPhoneState.Calls.Call theCall) {
		// Looks up elapsed time by call id; a clock of zero or less gives an empty string, so the
		// time view is shown but blank.
		long callClockMS = CallTimeTracker.getInstance().getCallClockMS(theCall.id);
		if (callClockMS > 0L) {
			return RecentData.getCallShortDuration(callClockMS);
		}

		return "";
	}

	/**
	 * Default for the subscription lock built at construction; see the note on subscriptionLock.
	 */
	protected boolean wantIgnoreConversation() {
		return false;
	}

	/**
	 * Finishes and removes the task whose base activity is Start
	 */
	protected void destroyMainTask() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.AppTask> tasks = am.getAppTasks();

		log(tasks.size() + " tasks running");

		ActivityManager.AppTask taskToDestroy = null;

		// Every app task is checked and the last one whose base activity is Start is kept, so only
		// that one task is removed; tasks without a base intent are skipped.
		for (ActivityManager.AppTask task : tasks) {
			ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
			if (taskInfo.baseIntent == null) {
				log("Task has null base intent");
				continue;
			}

			log("" + taskInfo.baseIntent.getComponent());

			if (taskInfo.baseIntent.getComponent().getClassName().equals(Start.class.getCanonicalName())) {
				taskToDestroy = task;
			}
		}

		if (taskToDestroy != null) {
			taskToDestroy.finishAndRemoveTask();
		}
	}

	protected void setEdgeToEdgeLayout(View root) {
		// API 30 and later use the window inset API; older versions instead set the
		// hide-navigation layout flag on the given root view.
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().setDecorFitsSystemWindows(false);
		} else {
			root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}
}
