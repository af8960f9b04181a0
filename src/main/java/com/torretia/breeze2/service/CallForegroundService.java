package com.torretia.breeze2.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.torretia.breeze2.StateTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Static fields carry the notification from start to onCreate, since the service instance does not
 * exist yet.
 */
public class CallForegroundService extends LoggingService implements CallTimeTracker.CallTimeCallback {

	private static Notification notification;
	private static int notificationID;
	private static boolean wasRingingNotification;
	private static CallForegroundService runningInstance;

	private static List<CallServiceStartedCallback> startedServiceCallbacks = new ArrayList<CallServiceStartedCallback>();

	public static synchronized void registerCallNotificationCallback(CallServiceStartedCallback callWaiter) {
		startedServiceCallbacks.add(callWaiter);
	}

	public static synchronized void unregisterCallNotificationCallback(CallServiceStartedCallback callWaiter) {
		startedServiceCallbacks.remove(callWaiter);
	}

	@Override public String getTag() {
		return CallForegroundService.class.getSimpleName();
	}

	@Override public void onCreate() {
		super.onCreate();

		CallTimeTracker.getInstance().subscribe(this);

		// startForeground must be called promptly after startForegroundService, so it runs here
		// using the values start stored.
		updateNotification();
		// Records whether the ringing notification was shown so that later updates with the same
		// id are skipped.
		wasRingingNotification = notificationID == CallNotifier.NOTIFICATION_ID_RINGING;

		// We consumed these values to update our notification.  Null them here so we can tell
		// if they don't come from someone who is calling start.
		notificationID = -1;
		notification = null;

		runningInstance = this;

		// Notify the waiters in a separate runnable, after onCreate has returned.
		new Handler().post(new Runnable() {
			@Override public void run() {
				notifyCallNotificationWaiters();
			}
		});
	}

	private void updateNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// -1: use the foreground service types declared in the manifest
			startForeground(notificationID, notification, -1);
		} else {
			startForeground(notificationID, notification);
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();

		CallTimeTracker.getInstance().unsubscribe(this);

		// Only the matching instance clears the reference, so a newer instance is not forgotten.
		if (runningInstance == this) {
			runningInstance = null;
		} else {
			log("Different instance already running: " + runningInstance);
		}


		CallNotifier.getInstance(this).onDestroyForegroundService(this);
	}

	@Override
	public void updateCallTimers() {
		final PhoneLoopService phoneLoopService = PhoneLoopService.getInstance();
		// No call timers are updated while the phone loop service is not running.
		if (phoneLoopService == null) {
			return;
		}

		CallNotifier.getInstance(this).updateOngoingCallService(StateTracker.get().getPhoneState(), this, phoneLoopService);
	}

	private static void notifyCallNotificationWaiters() {
		CallServiceStartedCallback[] cbs;
		// Copy and empty the list under the lock, then call the callbacks once we don't need the lock.
		synchronized (PhoneLoopService.class) {
			if(startedServiceCallbacks.isEmpty()){
				return;
			}
			// Callbacks run outside the lock, and each registration fires only once because the
			// list is cleared.
			cbs = startedServiceCallbacks.toArray(new CallServiceStartedCallback[]{});
			// We have a copy of the call list, no need to store this now.
			startedServiceCallbacks.clear();
		}

		for (CallServiceStartedCallback cb : cbs) {
			cb.onStartedCallService();
		}
	}

	public static void start(Context context, Notification notification, int notificationID) {

		// Starting in the foreground needs a notification, so null is rejected at once.
		if (notification == null) {
			throw new RuntimeException("Must include a notification");
		}

		CallForegroundService.notification = notification;
		CallForegroundService.notificationID = notificationID;

		Intent intent = makeIntent(context);

		// From API 26 a background start must use startForegroundService and then call
		// startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	private static Intent makeIntent(Context context) {
		return new Intent(context, CallForegroundService.class);
	}


	public static void stop(Context context) {
		context.stopService(makeIntent(context));
	}

	public static void updateNotification(Notification notification, int notificationID) {
		if (notification == null) {
			// For updating the notification, we must have a notification
			throw new IllegalArgumentException("Updating notification requires a notification!");
		}

		CallForegroundService.notification = notification;
		CallForegroundService.notificationID = notificationID;

		// Reissuing a ringing notification while one is already shown is skipped, though the
		// stored values are still updated.
		if (wasRingingNotification && notificationID == CallNotifier.NOTIFICATION_ID_RINGING) {
			// Keep the ringing notification that is already shown
			logStatic("Not updating ringing notification");
			return;
		}

		wasRingingNotification = notificationID == CallNotifier.NOTIFICATION_ID_RINGING;

		if (runningInstance != null) {
			runningInstance.updateNotification();
		} else {
			// The stored values are used when onCreate runs.
			logStatic("Updating notification while waiting for service to start");
		}
	}

	private static void logStatic(String x) {
		Logger.get().log(3, CallForegroundService.class.getSimpleName(), x);
	}

	public interface CallServiceStartedCallback {
		void onStartedCallService();
	}
}
