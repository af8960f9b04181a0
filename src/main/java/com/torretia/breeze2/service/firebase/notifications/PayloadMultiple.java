package com.torretia.breeze2.service.firebase.notifications;

// Don't aggregate, but allow multiple notifications of the same type by setting a unique notif tag
public interface PayloadMultiple {
    /**
     * Must be unique per notification instance, since it forms part of the tag that keeps
     * notifications apart.
     */
    String getNotificationTag();
}
