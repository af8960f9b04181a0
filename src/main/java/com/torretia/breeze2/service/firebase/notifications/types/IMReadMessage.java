/*
 * Carries only the conversation and the unread count from a push payload. parse first defers to
 * the base class and then reads both from jsonEVSIP, and aggregate passes the notification to the
 * messages aggregator in the same way as ordinary new-message notifications.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.MustAggregateNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator;
import com.torretia.breeze2.service.firebase.notifications.components.IMConversation;

import org.json.JSONObject;

public class IMReadMessage extends MustAggregateNotification {

    public long PHONE_UNREAD_IM;
    
    public IMConversation IM_CONVERSATION = new IMConversation();

    @Override
    public NotificationId getNotifId() {
        return NotificationId.IM;
    }

    @Override
    public void parse(JSONObject json) {
        // Must precede the component parse so the base class has processed the JSON first.
        super.parse(json);
        IM_CONVERSATION.parse(jsonEVSIP);
        PHONE_UNREAD_IM = getLong(jsonEVSIP, key(Message.Key.PHONE_UNREAD_IM));
    }

    @Override
    public BaseNotification aggregate(boolean minimal) {
        return MessagesAggregator.get(getContext()).handle(this, getContext(), minimal);
    }
}
