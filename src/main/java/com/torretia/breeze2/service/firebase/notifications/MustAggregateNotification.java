/*
 * Base for notifications that are never shown themselves. mustAggregate is final and always true,
 * and every display getter throws IllegalStateException, so subclasses only supply aggregate,
 * which returns the notification to handle in their place.
 */
package com.torretia.breeze2.service.firebase.notifications;

public abstract class MustAggregateNotification extends BaseNotification {
    public abstract BaseNotification aggregate(boolean muted);

    public final boolean mustAggregate(boolean isMuted) {
        return true;
    }

    @Override
    public String getTitle() {
        throw new IllegalStateException("Cannot be displayed");
    }

    @Override
    public String getSubTitle() {
        throw new IllegalStateException("Cannot be displayed");
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        throw new IllegalStateException("Cannot be displayed");
    }

    @Override
    protected String getCategory() {
        throw new IllegalStateException("Cannot be displayed");
    }
}
