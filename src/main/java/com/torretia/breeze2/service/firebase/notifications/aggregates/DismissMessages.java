/*
 * Represents a request to cancel the message notification rather than to show one: it reports
 * cancelsNotification as true and has no title or subtitle text.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;

public class DismissMessages extends AggregateNotification {
    public DismissMessages(Context context) {
        // A timestamp of -1 is passed since no event time applies; the IM notification ID and
        // messages channel below are the ones both message aggregates use.
        super(MessageTypes.NotificationType.IM_NEW_MESSAGE, context, -1);
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.IM;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.MESSAGES;
    }

    @Override
    public boolean cancelsNotification() {
        return true;
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_MESSAGE;
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
