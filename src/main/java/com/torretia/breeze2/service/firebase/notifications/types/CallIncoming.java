/*
 * Handles an incoming-call push message by reading call details from jsonEVSIP and, instead of
 * being displayed itself, blocking in waitForService until a ringing call and the started call
 * foreground service are both seen, or a deadline passes. CallWaiter is the meeting point between
 * threads: the waiting thread holds its monitor and sleeps in wait(), while the main-thread
 * registration, StateTracker updates and the call service callback each set a field under the same
 * monitor and call notifyAll. The only way this type declines to start the service is when Do Not
 * Disturb is active.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.torretia.breeze2.R;
import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.CallForegroundService;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;
import com.torretia.breeze2.service.QuiesceTracker;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.NotificationStats;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.components.Call;

import org.json.JSONObject;

public class CallIncoming extends BaseNotification
{
	public Call call;

	public CallIncoming()
	{
		this.call = new Call();
	}

	@Override public NotificationId getNotifId()
	{
		return NotificationId.CALL_INCOMING;
	}

	@Override public NotificationChannelId getNotifChannel()
	{
		// Any caller asking for a channel gets IllegalStateException, so this notification has no
		// channel of its own.
		throw new IllegalStateException("Must not be displayed directly");
	}

	@Override public int getIconId()
	{
		return R.drawable.ic_phone_white_48dp;
	}

	@Override public boolean startsService()
	{
		// Only DO_NOT_DISTURB returns false; every other state reported by PhoneLoopService starts
		// the service.
		switch (PhoneLoopService.getDoNotDisturbState(getContext()))
		{
			case DO_NOT_DISTURB:
				return false;
			default:
				return true;
		}
	}

	@Override public MessagingService.NotificationParams getNotificationParams()
	{
		return null;
	}

	@Override public void parse(JSONObject e)
	{
		super.parse(e);
		// Runs after super.parse, and the call fields come from this.jsonEVSIP rather than from e.
		this.call.parse(this.jsonEVSIP);
	}


	@Override public String getTitle()
	{
		return null;
	}

	@Override public String getSubTitle()
	{
		return this.call.contact.getInfo();
	}

	@Override public boolean waitForService(long secsExpire)
	{
		// The flag is set to true here and is not cleared anywhere in this class.
		QuiesceTracker.getInstance().setHandlingCloudNotification(true);

		// The value is handed on as an absolute deadline, which CallWaiter compares with
		// SystemClock.uptimeMillis().
		boolean foundcall = new CallWaiter().waitForVisibleAndRingingCall(secsExpire, getContext());
		return foundcall;
	}

	@Override protected String getCategory()
	{
		return "call";
	}

	/** Waits until a ringing call is visible and the call foreground service has started. */
	private static class CallWaiter implements StateListener, CallForegroundService.CallServiceStartedCallback
	{
		/**
		 * Written by onStartedCallService on the service side and read by the waiting thread,
		 * always under this object's monitor.
		 */
		boolean startedCallService = false;
		/**
		 * Latest phone state; stays null until registerOnMainThread or updateState has run.
		 */
		StateDecorator state = null;
		/**
		 * Assigned on the main thread and unregistered there again from the finally block.
		 */
		StateTracker.Registration registration;

		/**
		 * Synchronized so the field checks are consistent; wait() releases the monitor, which is
		 * what lets the synchronized callbacks run and wake this thread.
		 */
		synchronized boolean waitForVisibleAndRingingCall(long dieAtUpTime, final Context context)
		{
			// StateTracker registration and unregistration are both posted to the main looper, in
			// that order.
			final Handler handler = new Handler(Looper.getMainLooper());
			try
			{
				// Registered before the loop starts, so a service start during the wait sets
				// startedCallService.
				CallForegroundService.registerCallNotificationCallback(this);
				// registerOnMainThread is synchronized, so it can only run once this thread
				// releases the monitor in wait().
				handler.post(new Runnable()
				{
					@Override public void run()
					{
						registerOnMainThread("Notification waiting for call");
					}
				});
				while (true)
				{
					// Every wake-up, whether from notifyAll or a timeout, re-reads the clock and
					// re-checks both conditions.
					long tm = SystemClock.uptimeMillis();
					// With a deadline of 5000 and a current uptime of 5001, this returns false at
					// once.
					if (tm > dieAtUpTime)
					{
						log("Timed out already");
						NotificationStats.logIncomingCallTimeout(context);
						return false;
					}
					// A ringing call alone is not enough; without the service flag the loop waits
					// again.
					if ((this.state != null) && (this.state.getCallRinging() != null))
					{
						log("Connected and found ringing call...");
						if (this.startedCallService)
						{
							log("Call foreground service started");
							NotificationStats.logIncomingCallSuccess(context);
							return true;
						}
						else
						{
							log("Waiting for incoming call notification to be posted...");
						}
					}
					// When the deadline is reached exactly, duration would be 0, and wait(0) waits
					// with no timeout, so this check ends the loop instead.
					if (tm == dieAtUpTime)
					{
						log("Wait timed out");
						NotificationStats.logIncomingCallTimeout(context);
						return false;
					}
					// With a deadline of 8000 and tm 5000, this waits up to 3000 ms.
					int duration = (int) (dieAtUpTime - tm);
					log("Waiting for " + duration + "ms");
					this.wait(duration);
				}
			}
			catch (InterruptedException ex)
			{
				// After an interrupt, control falls through the finally block to the final return
				// false.
				log("Interrupted wait, maybe app is exiting");
			}
			finally
			{
				// The finally block runs on every exit, whether success, timeout or interrupt.
				CallForegroundService.unregisterCallNotificationCallback(this);
				handler.post(new Runnable()
				{
					@Override public void run()
					{
						// This runnable is queued after the registration runnable on the same
						// looper; the null check covers a registration that was not assigned.
						if (registration != null)
							StateTracker.get().unregister(registration);
					}
				});
			}
			return false;
		}
		private synchronized void registerOnMainThread(String logTag)
		{
			// The current state is read right after registering, so a call that was already
			// ringing before registration is still seen.
			this.registration = StateTracker.get().register(this, logTag);
			this.state = StateTracker.get().getPhoneState();
			this.notifyAll();
		}
		@Override public synchronized void updateState(StateDecorator state)
		{
			// Replaces the state and wakes the waiter to re-check for a ringing call.
			this.state = state;
			this.notifyAll();
		}
		@Override public synchronized void onStartedCallService()
		{
			// Wakes the waiter, which returns true only if a ringing call is also known.
			this.startedCallService = true;
			this.notifyAll();
		}
		private void log(String message)
		{
			Logger.get().log(Log.DEBUG, CallWaiter.class.getSimpleName(), message);
		}
	}
}
