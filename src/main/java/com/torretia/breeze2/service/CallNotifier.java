/*
 * Builds the call notification and keeps the call foreground service in step with the phone state.
 * updateOngoingCallService is the single decision point. It picks a ringing call, or else the
 * ongoing, ended or dialing call, and builds either an incoming-call notification or an
 * ongoing-call notification. The first time any call exists it starts CallForegroundService and
 * tells PhoneLoopService; later passes only replace the notification. When no call is left, or on
 * shutdown, it stops the service. The startedOngoingCallService and ringingNotification flags
 * carry this state between passes, and the second flag also selects the notification id.
 */
package com.torretia.breeze2.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.NotificationDismissReceiver;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.ResumeDummy;
import com.torretia.breeze2.ui.fragments.CallEnded;
import com.torretia.breeze2.ui.helpers.ColorProvider;
import com.torretia.breeze2.ui.helpers.RecentData;

public class CallNotifier {
	/**
	 * True from CallForegroundService.start until shutdown() stops it; decides whether an update
	 * starts the service or only replaces its notification.
	 */
	private boolean startedOngoingCallService;
	/**
	 * Created on the first getInstance call with that call's Context; later calls ignore their
	 * context argument.
	 */
	private static CallNotifier instance;
	private final NotificationManager notificationManager;
	/**
	 * Set by makeNotification and read by getNotificationID; it is only cleared when an
	 * ongoing-call notification is built, so ended and dialing notifications keep the previous
	 * value.
	 */
	private boolean ringingNotification;
	/**
	 * Recomputed from each ended call while the capability is on; only upgradeDialogCancelled
	 * resets it, so it outlives the ended call itself.
	 */
	private boolean displayUpgradeDialog = false;

	private CallNotifier (Context context) {
		notificationManager = context.getSystemService(NotificationManager.class);
	}

	public static CallNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new CallNotifier(context);
		}
		return instance;
	}

	private Notification makeNotificationOngoing(ECAPIPhoneState.Calls.Call ongoingCall, StateDecorator phoneState, Context context) {
		String callName = phoneState.getLocalizedCallName(ongoingCall);
		String inCallStatus = makeSubtitle(ongoingCall);
		int icon = phoneState.isAudioMuted(ongoingCall) ? R.drawable.status_bar_call_voice : R.drawable.status_bar_call_video;
		int notifColor = ColorProvider.notifIcon[0];
		NotificationId id = NotificationId.IN_CALL;
		Intent notificationIntent = new Intent(context, ResumeDummy.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("notifType", id.ordinal());

		// Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild replace the extras of the
		// same PendingIntent; FLAG_ONE_SHOT lets it fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder b =
				new NotificationCompat.Builder(context)
						.setSmallIcon(icon)
						.setContentTitle(callName)
						.setContentText(inCallStatus)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setColor(notifColor)
						.setContentIntent(contentIntent)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT)
						.setOnlyAlertOnce(true)
						.setCategory(Notification.CATEGORY_SERVICE)
						.setOngoing(true);
		// Channels exist only from API 26, so the channel is created if needed before its id is
		// set on the builder.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			MessagingService.checkNotificationChannel(NotificationChannelId.CALLS_ONGOING, notificationManager, null);
			b.setChannelId(NotificationChannelId.CALLS_ONGOING.name());
		}
		return b.build();
	}

	/**
	 * Checks run in a fixed order: dialing, then call-quality feedback, then ended reason, then
	 * the timed text. For example, a regular audio-only call with a running clock gets the audio
	 * timed string filled with RecentData's short duration.
	 */
	private String makeSubtitle(ECAPIPhoneState.Calls.Call call) {
		Ecapi.ECAPICallState state = StateDecorator.getCallState(call);
		boolean dialing = StateDecorator.isDialing(call);

		// Any classification other than REGULAR gets the joining text while dialing, joining-aware
		// ended reasons, and the conference timed text below.
		boolean expectCallToJoin =
				call.classification != Ecapi.ECAPICallClassification.REGULAR.ordinal();

		if (dialing) {
			//Call not yet established
			if (expectCallToJoin) {
				return ApplicationBreeze2.getStr(R.string.call_joining);
			}
			return ApplicationBreeze2.getStr(R.string.call_calling);
		}

		if (StateDecorator.isCallFeedback(call)) {
			return ApplicationBreeze2.getStr(R.string.callQuality_question);
		}

		if (state == Ecapi.ECAPICallState.ENDED) {
			// ended_reason is used as an index into values(), so it must be a valid ordinal of
			// ECAPICallEndedReason.
			return CallEnded.getCallEndedReason(Ecapi.ECAPICallEndedReason.values()[(int) call.ended_reason], expectCallToJoin);
		}

		long callClockMS = CallTimeTracker.getInstance().getCallClockMS(call.id);

		// -1 means CallTimeTracker has no clock for this call id; the notification then shows an
		// empty subtitle.
		if (callClockMS == -1) {
			log("No ongoing call?!");
			return "";
		}

		String callTimeStr = RecentData.getCallShortDuration(callClockMS);
		if (call.classification == Ecapi.ECAPICallClassification.REGULAR.ordinal()) {
			if (StateDecorator.isCallAudioOnly(call)) {
				return ApplicationBreeze2.getStr(R.string.notification_call_ongoing_audio_timed, callTimeStr);
			} else {
				return ApplicationBreeze2.getStr(R.string.notification_call_ongoing_video_timed, callTimeStr);
			}
		} else {
			return ApplicationBreeze2.getStr(R.string.notification_call_ongoing_conference_timed, callTimeStr);
		}
	}

	/**
	 * Title and icon follow whether the call is audio-only, and the text is the call title. The
	 * notification has an answer action, or end-and-answer when another call is active, plus a
	 * reject action, and a full-screen intent that opens InCall.
	 */
	private Notification makeNotificationRinging(ECAPIPhoneState.Calls.Call ringingCall, long inCallID, Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			MessagingService.checkNotificationChannel(NotificationChannelId.CALLS_INCOMING, notificationManager, null);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelId.CALLS_INCOMING.name());
		boolean audioOnly = StateDecorator.isCallAudioOnly(ringingCall);
		builder.setContentTitle(ApplicationBreeze2.getStr(audioOnly ? R.string.call_incoming_voice_title : R.string.call_incoming_video_title));
		builder.setContentText(ringingCall.title);
		builder.setSmallIcon(audioOnly ? R.drawable.status_bar_call_voice : R.drawable.status_bar_call_video);
		builder.setOngoing(true);
		Intent openIfc = new Intent(context, InCall.class);
		openIfc.setAction("OPEN");
		PendingIntent openIfcPI = PendingIntent.getActivity(context, 1, openIfc, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent joinCallInt = new Intent(context, InCall.class);
		String tgTxt;
		// inCallID is -1 when no other call is active. Otherwise both ids go into the data URI:
		// with inCallID 12 and ringing id 34 the data ends in ",12,34" and the action is
		// HANGUP_ACCEPT.
		if (inCallID != -1) {
			tgTxt = ApplicationBreeze2.getStr(R.string.call_incoming_endAndAnswer_button);
			Uri uri = Uri.parse("data:text/plain;charset=utf-8," + inCallID + "," + ringingCall.id);
			joinCallInt.setData(uri);
			joinCallInt.setAction("HANGUP_ACCEPT");
		} else {
			tgTxt = ApplicationBreeze2.getStr(R.string.call_incoming_answer_button);
			Uri uri = Uri.parse("data:text/plain;charset=utf-8," + ringingCall.id);
			joinCallInt.setData(uri);
			joinCallInt.setAction("ACCEPT");
		}
		// Same request code 1 as openIfcPI, but a different action and data keep the two
		// PendingIntents distinct.
		PendingIntent joinCallPI = PendingIntent.getActivity(context, 1, joinCallInt, PendingIntent.FLAG_ONE_SHOT);

		Intent closeIntent = new Intent(context, NotificationDismissReceiver.class);
		closeIntent.setAction("com.torretia.breeze2.DISMISS_NOTIFICATION");
		Uri dismssUri = Uri.parse("data:text/plain;charset=utf-8,hello");
		closeIntent.setData(dismssUri);
		// Carries no call id; CallRejectReceiver rejects whatever call is ringing when the
		// broadcast arrives.
		Intent rejectIntent = new Intent(context, CallRejectReceiver.class);
		builder.addAction(R.drawable.ic_black_close, tgTxt, joinCallPI);
		builder.addAction(R.drawable.ic_black_video_cam, ApplicationBreeze2.getStr(R.string.call_incoming_reject_button),
				PendingIntent.getBroadcast(context, 1, rejectIntent, PendingIntent.FLAG_ONE_SHOT));
		builder.setFullScreenIntent(openIfcPI, true);
		builder.setContentIntent(openIfcPI);
		return builder.build();
	}

	//Whether to start the service (if it has not been started) or update it

	public void updateOngoingCallService(StateDecorator phoneState, PhoneLoopService phoneLoopService) {
		// PhoneLoopService is passed as the Context as well.
		updateOngoingCallService(phoneState, phoneLoopService, phoneLoopService, false);
	}

	public void updateOngoingCallService(StateDecorator phoneState, Context context, PhoneLoopService phoneLoopService) {
		updateOngoingCallService(phoneState, context, phoneLoopService, false);
	}

	//Use this method to deregister the ongoing call service
	public void shutdownOngoingCallService(PhoneLoopService phoneLoopService) {
		// Reads the current state itself; shutdown=true stops the service even when calls remain.
		StateDecorator state = StateTracker.get().getPhoneState();
		updateOngoingCallService(state, phoneLoopService, phoneLoopService, true);
	}

	private void updateOngoingCallService(StateDecorator phoneState, Context context, PhoneLoopService phoneLoopService, boolean shutdown) {
		ECAPIPhoneState.Calls.Call ringingCall = phoneState.getCallRinging();
		ECAPIPhoneState.Calls.Call ongoingCall = phoneState.getCallOngoingAny();
		ECAPIPhoneState.Calls.Call endedCall = phoneState.getCallEndedAny();
		ECAPIPhoneState.Calls.Call dialingCall = phoneState.getCallDialingAny();

		// first of ongoing, ended and dialing call
		ECAPIPhoneState.Calls.Call currentCall = ongoingCall;
		// Priority is ongoing, then ended, then dialing: with no ongoing call, an ended call wins
		// over a dialing one.
		if (currentCall == null) {
			currentCall = endedCall;
		}
		if (currentCall == null) {
			currentCall = dialingCall;
		}

		// Ringing calls are ignored below API 26; makeNotification throws if it gets a ringing
		// call there, so this must happen first.
		if (Build.VERSION.SDK_INT < 26) {
			ringingCall = null;
		}

		boolean onGoingCallExists = false;

		// With shutdown set, onGoingCallExists stays false and the service is always stopped.
		if (shutdown) {
			//Request from PhoneLoopService to deregister
			if (currentCall != null) {
				log("Shutting down immediately because of PhoneLoopService shutdown even though have calls");
			}
		} else if (ringingCall != null || currentCall != null) {
			onGoingCallExists = true;
		}

		if (!onGoingCallExists) {
			//Must deregister
			shutdown(phoneLoopService, context);
		} else {
			// Reached only when a ringing or current call exists, which is what keeps
			// makeNotification from throwing.
			Notification n = makeNotification(phoneState, context, ringingCall, ongoingCall, endedCall, dialingCall);

			// True only when the call ended with FREEMIUM_TIMEOUT and the local user organised it.
			if (phoneState.endpoint.capabilities.enable_app_display_upgrade_license_message_v1 && endedCall != null) {
				displayUpgradeDialog = (endedCall.ended_reason == Ecapi.ECAPICallEndedReason.FREEMIUM_TIMEOUT.getVal() && endedCall.user_is_organiser);
				log("Display upgrade dialog? " + displayUpgradeDialog);
			}

			// getNotificationID reads ringingNotification, which makeNotification just set, so the
			// notification must be built before this.
			if (startedOngoingCallService) {
				CallForegroundService.updateNotification(n, getNotificationID());
			} else {
				// currentCall is passed as the ongoing call; when it is null, ringingCall is
				// non-null because onGoingCallExists required one of them.
				logStartup(currentCall, ringingCall, phoneState);
				CallForegroundService.start(context, n, getNotificationID());
				startedOngoingCallService = true;
				phoneLoopService.onSetForegroundService();
			}
		}
	}

	private void logStartup(ECAPIPhoneState.Calls.Call ongoingCall, ECAPIPhoneState.Calls.Call ringingCall, StateDecorator phoneState) {
		if (ongoingCall != null && ringingCall == null) {
			log("Starting call service for " + ongoingCall.id + " type " + StateDecorator.getCallState(ongoingCall) + " state " + phoneState.counter);
		} else {
			log("Starting call service for " + ringingCall.id + " type " + StateDecorator.getCallState(ringingCall) + " state " + phoneState.counter);
			if (ongoingCall != null) {
				log("Call is " + ongoingCall.id + " type " + StateDecorator.getCallState(ongoingCall));
			}
		}
	}

	/**
	 * Does nothing unless the service was started, so repeated calls are harmless;
	 * phoneLoopService may be null.
	 */
	private void shutdown(PhoneLoopService phoneLoopService, Context context) {
		if (startedOngoingCallService) {
			log("Shutting down call service...");
			CallForegroundService.stop(context);
			startedOngoingCallService = false;
			if (phoneLoopService != null) {
				phoneLoopService.onSetBackgroundService();
			}
		}
	}

	private Notification makeNotification(StateDecorator phoneState, Context context,
										  ECAPIPhoneState.Calls.Call ringingCall,
										  ECAPIPhoneState.Calls.Call ongoingCall,
										  ECAPIPhoneState.Calls.Call endedCall,
										  ECAPIPhoneState.Calls.Call dialingCall) {
		Notification n;
		// A ringing call takes precedence. The call to hang up is the ongoing call, or else the
		// dialing one; an ended call is never used, and -1 means none.
		if (ringingCall != null) {
			if (Build.VERSION.SDK_INT < 26) {
				throw new IllegalStateException();
			}
			long inCallID = -1;
			if (ongoingCall != null) {
				inCallID = ongoingCall.id;
			} else if (dialingCall != null) {
				inCallID = dialingCall.id;
			}
			ringingNotification = true;
			n = makeNotificationRinging(ringingCall, inCallID, context);
		} else {
			if (ongoingCall != null) {
				ringingNotification = false;
				n = makeNotificationOngoing(ongoingCall, phoneState, context);
			} else {
				// Ended and dialing calls reuse the ongoing layout and leave ringingNotification
				// unchanged.
				if (endedCall != null) {
					n = makeNotificationOngoing(endedCall, phoneState, context);
				} else {
					if (dialingCall != null) {
						n = makeNotificationOngoing(dialingCall, phoneState, context);
					} else {
						throw new IllegalStateException();
					}
				}
			}
		}
		return n;
	}

	private int getNotificationID() {
		return ringingNotification ? NOTIFICATION_ID_RINGING : NOTIFICATION_ID;
	}

	/**
	 * Both ids are cancelled because the service may have posted under either one.
	 */
	public void onDestroyForegroundService(Context context) {
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager.cancel(NOTIFICATION_ID_RINGING);
	}

	private void log(String text) {
		Logger.get().log(Log.DEBUG, CallNotifier.class.getSimpleName(), text);
	}

	public boolean hasStartedService() {
		return startedOngoingCallService;
	}

	public boolean isDisplayUpgradeDialog() {
		return displayUpgradeDialog;
	}

	public void upgradeDialogCancelled() {
		displayUpgradeDialog = false;
	}

	/**
	 * Derived from enum ordinals, so reordering NotificationId changes these ids.
	 */
	public static final int NOTIFICATION_ID = NotificationId.SERVICE.ordinal();
	public static final int NOTIFICATION_ID_RINGING = NotificationId.CALL_INCOMING.ordinal();


}
