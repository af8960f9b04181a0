/*
 * Fixes a locally built notification's payload type, timestamp and context at construction, for
 * subclasses to format their text from.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;

/** Base for locally built notifications that carry their own payload type and timestamp. */
public abstract class AggregateNotification extends BaseNotification {
    private final long timestamp;

    /**
     * Attaches the context before returning, so subclass constructors can call getContext right
     * after super.
     */
    public AggregateNotification(MessageTypes.NotificationType payloadType, Context context, long timestamp) {
        this.payloadType = payloadType;
        this.timestamp = timestamp;
        setContext(context);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return super.toString() + " " + getClass().getSimpleName();
    }

}
