/*
 * Keeps persistent counters about received push messages in the stats SharedPreferences. They
 * cover how requested and delivered priority compare, missed and incoming calls, invalid, disabled
 * and delayed messages, and incoming-call outcomes. Every update reads current values, stages the
 * changes in one editor and commits synchronously, all under a lock on the MessageStats class, so
 * updates from different threads do not overwrite each other. resetStatsOnUpgrade zeroes the
 * counters when the stored version differs, and getMessageStats returns a snapshot.
 */
package com.torretia.breeze2.service.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

/**
 * Basic stats on the priority of received notifications.
 */
public class NotificationStats
{
	/**
	 * Stored under statsVersion; any change to this value zeroes every field in
	 * STATS_RESET_FIELDS_LONG on the next resetStatsOnUpgrade.
	 */
	public static final long STATS_VERSION = 2; // Bump when counters change
	private static final String STATS_LAST_VERSION_STORED = "statsVersion";
	private static final String MESSAGES_MISSED_CALL = "messagesMissedCall";
	private static final String MESSAGES_INCOMING_CALL = "messagesIncomingCall";
	private static final String MESSAGES_LONE_MISSED_CALL = "messagesLoneMissedCall";
	private static final String MESSAGES_HIGH_DOWNGRADED = "messagesHighDowngraded";
	private static final String MESSAGES_HIGH_DELIVERED = "messagesHighDelivered";
	private static final String MESSAGES_NORMAL = "messagesNormal";
	private static final String MESSAGES_INVALID = "messagesInvalid";
	private static final String MESSAGES_DISABLED = "messagesDisabled";
	private static final String MESSAGES_DELAYED = "messagesDelayed";
	private static final String MESSAGES_HIGH_ZERO_TTL = "messagesHighZeroTTL";
	private static final String INCOMING_CALL_SUCCESS = "incomingCallSuccess";
	private static final String INCOMING_CALL_TIMEOUT = "incomingCallTimeout";
	/**
	 * Holds a timestamp rather than a count, used to pair a missed call with the incoming call
	 * before it.
	 */
	private static final String CALL_INCOMING_TIME = "callIncomingTime";
	/**
	 * Only fields listed here are zeroed on a version change, so a new counter must be added here
	 * to be reset.
	 */
	private static final String[] STATS_RESET_FIELDS_LONG = {
			MESSAGES_MISSED_CALL,
			MESSAGES_INCOMING_CALL,
			MESSAGES_LONE_MISSED_CALL,
			MESSAGES_HIGH_DOWNGRADED,
			MESSAGES_HIGH_DELIVERED,
			MESSAGES_NORMAL,
			MESSAGES_INVALID,
			MESSAGES_DISABLED,
			MESSAGES_DELAYED,
			MESSAGES_HIGH_ZERO_TTL,
			INCOMING_CALL_SUCCESS,
			INCOMING_CALL_TIMEOUT,
			CALL_INCOMING_TIME,
	};


	/**
	 * Resets the counters if the stored stats version differs from STATS_VERSION.
	 * @return true if the stats were reset
	 */
	public static boolean resetStatsOnUpgrade(Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences prefs = getPrefs(context);
			SharedPreferences.Editor edit = prefs.edit();

			final long K_LATEST_CODE_VERSION = STATS_VERSION;
			// A stored version of 0, meaning no key yet, never triggers a reset and only records
			// the current version. For example, stored 1 with code version 2 resets, stores 2 and
			// returns true, while stored 0 stores 2 and returns false.
			final long lastStored = prefs.getLong(STATS_LAST_VERSION_STORED, 0);

			boolean restart = false;
			if (lastStored > 0 && lastStored != K_LATEST_CODE_VERSION)
			{
				Logger.get().log(Log.DEBUG, Preferences.class.getSimpleName(),
						"Resetting stats due to version bump from " + lastStored + " to " + K_LATEST_CODE_VERSION);
				restart = true;
				// The zeroing is staged in the same editor as the version write, so both are
				// committed together.
				resetStats(prefs, edit);
			}

			edit.putLong(STATS_LAST_VERSION_STORED, K_LATEST_CODE_VERSION);
			edit.commit();

			return restart;
		}
	}

	private static SharedPreferences getPrefs(Context context)
	{
		return Preferences.getStatsPrefs(context);
	}

	private static void resetStats(SharedPreferences prefs, SharedPreferences.Editor edit)
	{
		for (String f : STATS_RESET_FIELDS_LONG)
		{
			edit.putLong(f, 0);
		}
	}

	/**
	 * Called when receiving message
	 *
	 * @param wantedPriority   priority as indicated in the notification payload (1 = high, 2 = normal)
	 * @param deliveredPriority priority as received
	 * @param timeToLive        time to live of the message
	 */
	public static void logMessage(int wantedPriority, int deliveredPriority, int timeToLive, MessageTypes.NotificationType msgType, Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences prefs = getPrefs(context);
			SharedPreferences.Editor edit = prefs.edit();

			// Call-specific stats
			switch (msgType)
			{
				case CALL_NEW_MISSED:
				{
					increment(prefs, edit, MESSAGES_MISSED_CALL);
					// A missed call counts as lone if no incoming call was recorded or the last
					// one is over 5 minutes (300000 ms) old. For example, an incoming call at t
					// and a missed call at t+6 min gives a lone missed call. Clearing the time
					// means one incoming call pairs with at most one missed call.
					long start = prefs.getLong(CALL_INCOMING_TIME, 0);
					// A missed call without an incoming call in the last 5 minutes
					if (start == 0 || System.currentTimeMillis() - start > 5 * 60 * 1000L)
					{
						increment(prefs, edit, MESSAGES_LONE_MISSED_CALL);
					}
					if (start != 0)
					{
						edit.putLong(CALL_INCOMING_TIME, 0);
					}
					break;
				}
				case CALL_INCOMING:
				{
					increment(prefs, edit, MESSAGES_INCOMING_CALL);
					edit.putLong(CALL_INCOMING_TIME, System.currentTimeMillis());
					break;
				}
			}

			// Notification prioritisation-specific stats
			if (wantedPriority == 1 && deliveredPriority == 2 && timeToLive > 0)
			{
				increment(prefs, edit, MESSAGES_HIGH_DOWNGRADED);
			}
			else if (wantedPriority == 1 && deliveredPriority == 1 && timeToLive > 0)
			{
				increment(prefs, edit, MESSAGES_HIGH_DELIVERED);
			}
			else if (wantedPriority == 1 && timeToLive == 0)
			{
				increment(prefs, edit, MESSAGES_HIGH_ZERO_TTL);
			}
			else
			{
				increment(prefs, edit, MESSAGES_NORMAL);
			}
			edit.commit();
		}
	}

	public static void logInvalidMessage(Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences preferences = getPrefs(context);
			SharedPreferences.Editor edit = preferences.edit();
			increment(preferences, edit, MESSAGES_INVALID);
			edit.commit();
		}
	}

	public static void logDisabledMessage(Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences preferences = getPrefs(context);
			SharedPreferences.Editor edit = preferences.edit();
			increment(preferences, edit, MESSAGES_DISABLED);
			edit.commit();
		}
	}

	public static void logDelayedMessage(Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences preferences = getPrefs(context);
			SharedPreferences.Editor edit = preferences.edit();
			increment(preferences, edit, MESSAGES_DELAYED);
			edit.commit();
		}
	}

	private static void increment(SharedPreferences preferences, SharedPreferences.Editor edit, String field)
	{
		// Reads the committed value, not the editor, so incrementing the same field twice before
		// one commit would add only 1. Each update here touches a field at most once.
		long l = preferences.getLong(field, 0) + 1;
		edit.putLong(field, l);
		Logger.get().log(Log.DEBUG, Preferences.class.getName(), "Incremented counter " + field + " to " + l);
	}

	public static void logIncomingCallSuccess(Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences preferences = getPrefs(context);
			SharedPreferences.Editor edit = preferences.edit();
			increment(preferences, edit, INCOMING_CALL_SUCCESS);
			edit.commit();
		}
	}

	public static void logIncomingCallTimeout(Context context)
	{
		synchronized (MessageStats.class)
		{
			SharedPreferences preferences = getPrefs(context);
			SharedPreferences.Editor edit = preferences.edit();
			increment(preferences, edit, INCOMING_CALL_TIMEOUT);
			edit.commit();
		}
	}

	/**
	 * The returned object's fields are fixed when it is built and do not follow later updates.
	 */
	public static MessageStats getMessageStats(Context context)
	{
		synchronized (MessageStats.class)
		{
			return new MessageStats(getPrefs(context));
		}
	}

	public static class MessageStats
	{
		public final long missedCallNotifications;
		public final long incomingCallNotifications;
		public final long loneMissedCallNotifications;
		public final long highDowngradedNotifications;
		public final long normalNotifications;
		public final long invalidNotifications;
		public final long disabledNotifications;
		public final long delayedNotifications;
		public final long highZeroNotifications;
		public final long incomingCallSuccesses;
		public final long incomingCallTimeouts;
		public final long highDeliveredNotifications;

		/**
		 * Missing keys read as 0, and the stored incoming-call time is not exposed.
		 */
		private MessageStats(SharedPreferences preferences)
		{
			missedCallNotifications = preferences.getLong(MESSAGES_MISSED_CALL, 0);
			incomingCallNotifications = preferences.getLong(MESSAGES_INCOMING_CALL, 0);
			loneMissedCallNotifications = preferences.getLong(MESSAGES_LONE_MISSED_CALL, 0);
			highDowngradedNotifications = preferences.getLong(MESSAGES_HIGH_DOWNGRADED, 0);
			highDeliveredNotifications = preferences.getLong(MESSAGES_HIGH_DELIVERED, 0);
			normalNotifications = preferences.getLong(MESSAGES_NORMAL, 0);
			invalidNotifications = preferences.getLong(MESSAGES_INVALID, 0);
			disabledNotifications = preferences.getLong(MESSAGES_DISABLED, 0);
			delayedNotifications = preferences.getLong(MESSAGES_DELAYED, 0);
			highZeroNotifications = preferences.getLong(MESSAGES_HIGH_ZERO_TTL, 0);
			incomingCallSuccesses = preferences.getLong(INCOMING_CALL_SUCCESS, 0);
			incomingCallTimeouts = preferences.getLong(INCOMING_CALL_TIMEOUT, 0);
		}
	}

}
