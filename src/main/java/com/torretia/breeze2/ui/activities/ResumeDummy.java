/*
 * Invisible pass-through activity: whenever it is created or receives a new intent, it finishes
 * itself and forwards the user to in-meeting chat, the ongoing call, or the main or start screen.
 * getStartedFromNotification reads the notification type from the intent and sets the three flags
 * that finishToNextActivity branches on. onResume also finishes, so the activity never stays on
 * screen.
 */
package com.torretia.breeze2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.video.ScreenShare;

public class ResumeDummy extends BaseLauncher {
	void finishToNextActivity() {
		finish();

		// Must run before the flag checks below because it is what sets them; it returns null when
		// the intent did not come from a recognised notification.
		Bundle notifExtras = getStartedFromNotification();

		if (forInMeetingChat) {
			switchToInCallChat();
			finish();
		} else {
			// A call notification reopens the call only if a state exists and is still in a call;
			// otherwise it falls through to MAIN for a valid state or START for anything else.
			if (forOngoingCall && phoneState != null && phoneState.isInAnyCall()) {
				if (stopScreenSharing) {
					ScreenShare.getInstance().stopSharing(true);
				}

				launchCall(this);
			} else {
				boolean launchMain = (phoneState != null && phoneState.isValid());
				@SuppressWarnings("ConstantConditions")
				IECAPIListener.Choice c = launchMain ? IECAPIListener.Choice.MAIN : IECAPIListener.Choice.START;
				log("Switching to " + c + " passing along extras:\n" + dumpBundleRedacted(notifExtras));
				switchActivityPaused(c, notifExtras);
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishToNextActivity();
	}

	@Override public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		finishToNextActivity();
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		finishToNextActivity();
	}

	@Override protected void onResume() {
		super.onResume();
		finish(); /* pretend nothing ever happened */
	}

	protected Bundle getStartedFromNotification() {
		Intent i = getIntent();
		if (i == null) {
			return null;
		}
		Bundle extra = i.getExtras();
		if (extra == null) {
			log("extras is null :-(");
			return null;
		}
		Object t = extra.get("notifType");

		if (t == null) {
			return null;
		}

		int notifType	= (int)t;
		// Rejects 0, negative values and anything past the last NotificationId ordinal; a
		// notifType that is not an Integer would already fail in the cast above.
		if (notifType == 0 || notifType < 0 || notifType >= NotificationId.values().length) {
			/* not one of our notification types */
			return null;
		}

		NotificationId notif = NotificationId.values()[notifType];

		log("started from a push notification! type:" + notif + " action " + getIntent().getAction() + " data " + getIntent().getData());

		MessagingService.onStartedFromNotificationOffThread(extra, this);

		// The chat extra takes priority over the notification type; a sharing notification also
		// stops screen sharing before the call reopens.
		if (extra.getBoolean("xtraOpenInMeetingChat", false)) {
			forInMeetingChat	= true;
		} else if (notif == NotificationId.IN_CALL || notif == NotificationId.SHARING_GAZUMPED) {
			forOngoingCall = true;
		} else if (notif == NotificationId.SHARING) {
			forOngoingCall = true;
			stopScreenSharing = true;
		}

		return new Bundle(extra);
	}

	@Override public void innerBackPressed() {
		Logger.get().log(this.getClass().getName(), "Back pressed on ResumeDummy - impossible?", new Exception());
	}

	@Override public void log(String msg) {
		Logger.get().log(3, getClass().getSimpleName(), msg);
	}

	@Override protected IECAPIListener.Choice getActivityChoice() {
		return null;
	}

	/**
	 * Set only by getStartedFromNotification and never cleared, so once true they stay true for
	 * this instance.
	 */
	private boolean	forOngoingCall;
	private boolean	forInMeetingChat;
	private boolean	stopScreenSharing;
}
