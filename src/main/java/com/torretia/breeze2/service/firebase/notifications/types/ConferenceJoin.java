/*
 * Represents a scheduled meeting notification built from a Conference component. The title, the
 * subtitle wording and the displayed time depend on the meeting's state index. It is always routed
 * through NotificationMeetingsTracker, is tagged per meeting id, and is killed at the meeting's
 * end time. It also offers an Ignore action.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import android.app.Notification;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.MeetingIgnoreReceiver;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.PayloadMultiple;
import com.torretia.breeze2.service.firebase.notifications.components.Conference;
import com.torretia.breeze2.service.meetings.NotificationMeetingsTracker;
import com.torretia.breeze2.ui.helpers.RecentData;

import java.util.Locale;

import org.json.JSONObject;

public class ConferenceJoin extends BaseNotification implements PayloadMultiple
{
	/**
	 * Filled by parse when using the no-argument constructor; the second constructor uses the
	 * passed Conference instance as is.
	 */
	public Conference SCHEDULED_CONF;
	private String dn;
	private boolean wantService;

	public ConferenceJoin()
	{
		this.SCHEDULED_CONF = new Conference();
	}

	public ConferenceJoin(Conference conf)
	{
		this.SCHEDULED_CONF = conf;
	}

	@Override public NotificationId getNotifId()
	{
		return NotificationId.CONFERENCE;
	}

	@Override public void parse(JSONObject e)
	{
		super.parse(e);
		this.SCHEDULED_CONF.parse(this.jsonEVSIP);
	}

	@Override public String getTitle()
	{
		return this.SCHEDULED_CONF.SCHEDULED_CONF_LABEL;
	}

	/** @return If the meeting has already started then return -1 so we do not see a timer running up */
	@Override public long getTimeSecs()
	{
		// Returning -1 for a meeting in the NOW state makes no start time show.
		if (this.getState() == MessageTypes.ScheduledConfState.NOW)
			return -1;
		return this.SCHEDULED_CONF.SCHEDULED_CONF_START_TIME;
	}

	private MessageTypes.ScheduledConfState getState()
	{
		// The state field is used as an ordinal index: 0 maps to the first ScheduledConfState
		// constant, and a value outside the range throws ArrayIndexOutOfBoundsException.
		return MessageTypes.ScheduledConfState.values()[(int) this.SCHEDULED_CONF.SCHEDULED_CONF_STATE];
	}

	@Override public String getSubTitle()
	{
		// The SOON template takes only the start time; every other state uses a template with both
		// start and end times.
		String startTime = RecentData.getTime(this.SCHEDULED_CONF.SCHEDULED_CONF_START_TIME);
		switch(this.getState())
		{
			case SOON:
				String formatTmpl = ApplicationBreeze2.getStr(R.string.meetings_startTime);
				return String.format(Locale.getDefault(), formatTmpl, startTime);
			default:
				formatTmpl = ApplicationBreeze2.getStr(R.string.meetings_started_times);
				String endTime = RecentData.getTime(this.SCHEDULED_CONF.SCHEDULED_CONF_END_TIME);
				return String.format(Locale.getDefault(), formatTmpl, startTime, endTime);
		}
	}

	@Override public String getNotificationTag()
	{
		// One tag per meeting, for example "CONF:42" for id 42, so updates for the same meeting
		// share a tag.
		return "CONF:" + this.SCHEDULED_CONF.SCHEDULED_CONF_ID;
	}

	@Override protected long getKillTime()
	{
		// End time is in seconds and is converted to milliseconds, for example 1,700 s becomes
		// 1,700,000 ms.
		return this.SCHEDULED_CONF.SCHEDULED_CONF_END_TIME * 1000;
	}

	@Override public NotificationChannelId getNotifChannel()
	{
		return NotificationChannelId.MEETINGS;
	}

	@Override public BaseNotification aggregate(boolean smartNotify)
	{
		// Display is delegated to the meetings tracker, which returns the notification to post.
		return NotificationMeetingsTracker.getInstance(this.getContext()).notifyMeeting(this, this.getContext(), smartNotify);
	}

	/** Returns the first word of the display name, or "" if there is none. */
	public static String hackFirstName(String display_name)
	{
		if (display_name == null)
			return "";
		if (display_name.isEmpty())
			return "";
		// Splits on single spaces, so "Ada Lovelace" gives "Ada", while a leading space as in "
		// Ada" gives "".
		return display_name.split(" ")[0];
	}

	/** Returns the last word of the display name, or "" if there is none. */
	public static String hackLastName(String display_name)
	{
		if (display_name == null)
			return "";
		if (display_name.isEmpty())
			return "";
		// For "Ada King Lovelace" the result is "Lovelace"; trailing empty pieces are dropped by
		// split, so "Ada " gives "Ada".
		String words[] = display_name.split(" ");
		return words[words.length - 1];
	}

	public String getDN()
	{
		return this.dn;
	}

	@Override public long getMeetingId()
	{
		return this.SCHEDULED_CONF.SCHEDULED_CONF_ID;
	}

	@Override protected String getCategory()
	{
		return "event";
	}

	@Override public boolean mustAggregate(boolean smartNotify)
	{
		// Aggregation is forced whatever smartNotify is.
		return true;
	}

	/** Ignore: MeetingIgnoreReceiver removes the notification and blacklists the meeting. */
	@Override public Notification.Action[] getActions()
	{
		// The pending intent carries the meeting id and the generated tag, so the receiver can
		// target this specific notification.
		return new Notification.Action[] {new Notification.Action.Builder(null, this.loc(R.string.notification_meeting_ignore),
				MeetingIgnoreReceiver.makePendingIntent(this.getMeetingId(), this.generateNotificationTag(), this.getContext())).build()};
	}


}
