/*
 * Attaches a delete intent to notifications. When one is dismissed, the stored ordinal is turned
 * back into its NotificationId, and the id, tag and all extras go to MessagingService off the main
 * thread with a goAsync() result.
 */
package com.torretia.breeze2.service.firebase;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;

public class NotificationDismissReceiver extends BroadcastReceiver
{
	public static final String NOTIFICATION_ID = NotificationDismissReceiver.class.getPackage().getName() + ".notificationID";

	protected static void log(int priority, String text)
	{
		Logger.get().log(priority, NotificationDismissReceiver.class.getName(), text);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Retrieve what ID the pending intent was for
		Bundle extras = intent.getExtras();
		// The id travels as an enum ordinal, so reordering NotificationId changes what already
		// issued intents mean. A missing extra reads as 0, the first constant.
		int ordinal = extras.getInt(NOTIFICATION_ID);
		NotificationId id = NotificationId.values()[ordinal];
		// Null unless the notification allows multiple instances, since only then is the tag put
		// in the intent.
		String tag = extras.getString("notificationTag", null);
		log(Log.DEBUG, "Dismiss notification received for " + id + " (" + tag +")");
		MessagingService.dismissedNotificationOffThread(id, tag, context, goAsync(), extras);
	}

	public static PendingIntent createDeleteIntent(Context contextL, MessagingService.NotificationParams params)
	{
		Intent intent = makeIntent(contextL);
		intent.putExtra(NOTIFICATION_ID, params.id.ordinal());
		// Tag and meeting id are added only for multi-instance notifications, and a meetingId of
		// -1 is left out.
		if (params.allowMultipleInstances)
		{
			intent.putExtra("notificationTag", params.tag);
			if (params.meetingId != -1)
			{
				intent.putExtra("xtraMeetingId", params.meetingId);
			}
		}
		// params.tag is passed here even when it was not put in the intent's extras.
		PendingIntent pi = MessagingService.makeBroadcastPendingIntent(contextL, intent, "com.torretia.breeze2.DISMISS_NOTIFICATION", params.tag);
		return pi;
	}

	private static Intent makeIntent(Context context)
	{
		return new Intent(context, NotificationDismissReceiver.class);
	}
}
