/*
 * Builds a broadcast PendingIntent carrying a meeting id. When that intent is received, it kills
 * the meeting in NotificationMeetingsTracker, passing MessagingService's temporary mute setting.
 */
package com.torretia.breeze2.service.firebase;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.meetings.NotificationMeetingsTracker;

public class MeetingIgnoreReceiver extends BroadcastReceiver
{
	private static final String MEETING_ID = "meetingID";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The extras bundle must be present; a missing meetingID key reads as 0.
		long meetingID = intent.getExtras().getLong(MEETING_ID);
		Logger.get().log(Log.DEBUG, getClass().getName(), "Ignore meeting id " + meetingID);

		NotificationMeetingsTracker.getInstance(context).killMeeting(meetingID, context,
				MessagingService.getTemporaryMute(), true);
	}

	public static PendingIntent makePendingIntent(long meetingID, String tag, Context context)
	{
		Intent intent = getBaseIntent(context);
		intent.putExtra(MEETING_ID, meetingID);
		// The fixed action string and the caller's tag are passed through to MessagingService,
		// which builds the broadcast PendingIntent.
		PendingIntent pendingIntent = MessagingService.makeBroadcastPendingIntent(context, intent,
				"com.torretia.breeze2.IGNORE_MEETING", tag);
		return pendingIntent;
	}

	private static Intent getBaseIntent(Context context)
	{
		return new Intent(context, MeetingIgnoreReceiver.class);
	}
}
