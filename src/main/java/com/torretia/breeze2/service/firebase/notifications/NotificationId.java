/*
 * Identifies each kind of notification; BaseNotification defaults to UNSET and puts the constant's
 * name into tags.
 */
package com.torretia.breeze2.service.firebase.notifications;

public enum NotificationId {
    UNSET,
    GENERIC,
    CALL_INCOMING,
    CALL_MISSED,
    IM,
    CONFERENCE,
    UPDATE,
    SERVICE,
    IN_CALL,
    APP_CALL,
    ATTACHMENT_UPLOAD_FAIL,
    PERMISSIONS_MIC,
    CONFERENCE_ONGOING,
    SHARING,
    SHARING_GAZUMPED,
    IM_INCALL
}
