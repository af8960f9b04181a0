/*
 * Carries three counters from jsonEVSIP. On aggregate, all three are logged, but only the
 * missed-call count is passed on, where it sets the MissedCallsAggregator's missed-call total.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.MustAggregateNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MissedCallsAggregator;

import org.json.JSONObject;

public class CallMissedReset extends MustAggregateNotification
{
	/**
	 * Filled from jsonEVSIP by parse; PHONE_UNREAD_IM and PHONE_MESSAGE_COUNT are only used in the
	 * log line below.
	 */
	long PHONE_UNREAD_IM;
	long PHONE_MISSED_CALLS;
	long PHONE_MESSAGE_COUNT;

	@Override public NotificationId getNotifId()
	{
		return NotificationId.CALL_INCOMING;
	}

	@Override public MessagingService.NotificationParams getNotificationParams()
	{
		return null;
	}

	@Override public void parse(JSONObject e)
	{
		super.parse(e);
		this.PHONE_UNREAD_IM = this.getLong(this.jsonEVSIP, this.key(Message.Key.PHONE_UNREAD_IM));
		this.PHONE_MISSED_CALLS = this.getLong(this.jsonEVSIP, this.key(Message.Key.PHONE_MISSED_CALLS));
		this.PHONE_MESSAGE_COUNT = this.getLong(this.jsonEVSIP, this.key(Message.Key.PHONE_MESSAGE_COUNT));
	}

	@Override public String getTitle()
	{
		return "CALL MISSED RESET";
	}

	@Override public BaseNotification aggregate(boolean smartNotify)
	{
		this.log("Unread IM " + this.PHONE_UNREAD_IM + " missed calls " + this.PHONE_MISSED_CALLS + " message count " + this.PHONE_MESSAGE_COUNT);
		// Sets the aggregator's count to the received value rather than adding to it, so a value
		// of 0 passes through as 0.
		return MissedCallsAggregator.get().setMissedCalls(this.PHONE_MISSED_CALLS, this.getContext(), smartNotify);
	}
}
