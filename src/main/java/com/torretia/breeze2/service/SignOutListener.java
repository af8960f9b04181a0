/*
 * Watches app state through StateTracker and reacts when the user goes between signed in and
 * signed out. The single instance registers itself with StateTracker once, when it is created. On
 * sign-out it clears the stored sign-in preferences and login-notification info, cancels
 * notifications, empties the in-memory request and image caches, and deletes the Firebase instance
 * ID. If a sign-out was seen while evsip_connected was false, the next update with evsip_connected
 * true posts a delayed resend of the notification token.
 */
package com.torretia.breeze2.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.ui.helpers.AvatarPreviewLoader;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;

import java.io.IOException;

public class SignOutListener implements StateListener
{
	/**
	 * Created eagerly when the class loads, so the constructor registers with StateTracker exactly
	 * once.
	 */
	private static SignOutListener inst = new SignOutListener();
	/**
	 * Starts false, so a first update reporting signed in calls onSignedIn, while a first
	 * signed-out update calls nothing.
	 */
	private boolean signedIn;
	/**
	 * Set while signed out and not evsip-connected, and cleared as soon as the token resend has
	 * been scheduled.
	 */
	private boolean hasBeenSignedOut;
	private boolean evsip;

	private SignOutListener()
	{
		StateTracker.get().registerSystem(this);
	}

	public static SignOutListener get()
	{
		return inst;
	}

	@Override
	public void updateState(StateDecorator props)
	{
		// A nearly provisioned state counts as signed in, the same as a fully provisioned one.
		final boolean isSignedIn = props.isNearlyProvisioned() || props.isProvisioned(true);
		final boolean evsip_connected = props.setup.evsip_connected;

		// Callbacks fire only on a change, so repeated updates with the same value do nothing.
		if (isSignedIn != signedIn)
		{
			signedIn = isSignedIn;
			if (isSignedIn)
			{
				onSignedIn();
			}
			else
			{
				onSignedOut();
			}
		}

		if (!isSignedIn && !evsip_connected)
		{
			// Remember the sign-out so the token is resent once connected again
			hasBeenSignedOut = true;
		}

		if (evsip != evsip_connected)
		{
			evsip = evsip_connected;
		}

		// Checked on every update, not only when evsip changes. For example, an update that is
		// signed out and disconnected sets the flag, and a later connected update calls
		// onConnected once and clears it.
		if (evsip && hasBeenSignedOut)
		{
			onConnected();
			hasBeenSignedOut = false;
		}
	}

	private void onSignedOut()
	{
		Context ctx = ApplicationBreeze2.getCurrentContext();
		log("Signed out");

		// With no context, preferences and login info are left alone, but notifications and caches
		// below are still cleared.
		if (ctx != null)
		{
			Preferences.signedOut(ctx);

			NotificationLoginInfo instance = NotificationLoginInfo.getInstance(ctx);
			instance.onSignedOut(ctx);
		}
		else
		{
			log("No context when signing out!");
		}

		notificationCancelAll();

		log("Clearing in-memory cache");
		ECAPIRequestCache.get().cleanup();
		ImagePreviewLoader.clearCache();
		AvatarPreviewLoader.clearCache();

		// deleteInstanceId blocks on I/O, so it runs on its own thread, and a failure is only
		// logged.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					FirebaseInstanceId.getInstance().deleteInstanceId();
				}
				catch (IOException e)
				{
					Logger.get().log(getClass().getSimpleName(), "Unable to delete FCM token", e);
				}
			}
		}).start();

	}

	protected void notificationCancelAll()
	{
		MessagingService.clearAllNotificationsOffThread(ApplicationBreeze2.getCurrentContext());
	}

	private void onSignedIn()
	{
		log("Signed in");
		Preferences.anySignedIn(ApplicationBreeze2.getCurrentContext());
	}

	private static void log(String msg)
	{
		Logger.get().log(Log.DEBUG, SignOutListener.class.getSimpleName(), msg);
	}

	private void onConnected()
	{
		log("Signed in after being signed out, will resend notification token soon...");
		// Posted to the main looper with a 1000 ms delay, whichever thread delivered the state
		// update.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				log("Resending notification token after connecting after signing in...");

				MessagingService.resendToken();
			}
		}, 1000);
	}

}
