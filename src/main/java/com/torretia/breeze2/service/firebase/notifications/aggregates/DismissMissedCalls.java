/*
 * Represents a request to cancel the missed-call notification rather than to show one: it reports
 * cancelsNotification as true and has no title or subtitle text.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;

public class DismissMissedCalls extends AggregateNotification {
    public DismissMissedCalls(Context context) {
        // A timestamp of -1 is passed since no event time applies; the CALL_MISSED ID and
        // missed-calls channel below are the ones both missed-call aggregates use.
        super(MessageTypes.NotificationType.CALL_NEW_MISSED, context, -1);
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.CALL_MISSED;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.CALLS_MISSED;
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
