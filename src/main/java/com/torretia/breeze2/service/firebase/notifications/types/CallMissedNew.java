/*
 * Represents a new missed call: parse reads the call details and the missed-call count from
 * jsonEVSIP, and aggregate hands the object to the shared MissedCallsAggregator, which builds
 * whatever notification is actually shown.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.MustAggregateNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MissedCallsAggregator;
import com.torretia.breeze2.service.firebase.notifications.components.Call;
import com.torretia.breeze2.ui.helpers.ColorProvider;

import org.json.JSONObject;

public class CallMissedNew extends MustAggregateNotification
{
	public long missed_calls;
	public Call call;

	public CallMissedNew()
	{
		this.call = new Call();
	}

	@Override public NotificationId getNotifId()
	{
		return NotificationId.CALL_MISSED;
	}

	@Override public int getIconId()
	{
		return R.drawable.ic_phone_missed_white_24dp;
	}

	@Override public int getIconColor()
	{
		return ColorProvider.notifIcon[1];
	}

	@Override public void parse(JSONObject e)
	{
		super.parse(e);
		this.call.parse(this.jsonEVSIP);
		// The count is read from jsonEVSIP under the PHONE_MISSED_CALLS key, after the call itself
		// has been parsed.
		this.missed_calls = this.getLong(this.jsonEVSIP, this.key(Message.Key.PHONE_MISSED_CALLS));
	}

	@Override public String getTitle()
	{
		return null;
	}

	@Override public String getSubTitle()
	{
		return null;
	}

	@Override public BaseNotification aggregate(boolean smartNotify)
	{
		// Display is decided by the aggregator, which returns the notification to post.
		return MissedCallsAggregator.get().handle(this, this.getContext(), smartNotify);
	}
}
