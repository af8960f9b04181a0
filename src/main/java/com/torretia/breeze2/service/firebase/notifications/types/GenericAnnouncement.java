/*
 * Shows a server-sent announcement whose title and body come from an Announcement component parsed
 * from the message. It is posted on the FAILURES channel with category "err".
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.components.Announcement;

import org.json.JSONObject;

public class GenericAnnouncement extends BaseNotification
{
	public Announcement announcement;

	public GenericAnnouncement()
	{
		this.announcement = new Announcement();
	}

	@Override public NotificationId getNotifId()
	{
		return NotificationId.GENERIC;
	}

	@Override public void parse(JSONObject e)
	{
		super.parse(e);
		// Unlike the call types, the announcement is parsed from the whole message e rather than
		// from jsonEVSIP.
		this.announcement.parse(e);
	}

	@Override public String getTitle()
	{
		return this.announcement.NOTIFICATION_GENERIC_TITLE;
	}

	@Override public String getSubTitle()
	{
		return this.announcement.NOTIFICATION_GENERIC_BODY;
	}

	@Override public NotificationChannelId getNotifChannel()
	{
		return NotificationChannelId.FAILURES;
	}

	@Override protected String getCategory()
	{
		return "err";
	}
}
