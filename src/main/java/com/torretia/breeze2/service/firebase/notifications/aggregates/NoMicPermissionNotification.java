/*
 * Reads its strings through ApplicationBreeze2.getStr instead of an attached context, so it takes
 * no constructor arguments and needs no context set; title, subtitle and expanded text all come
 * from fixed resources.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;

/** Failure notification for a call rejected because of missing microphone permission. */
public class NoMicPermissionNotification extends BaseNotification {

    @Override
    public String getTitle() {
        return ApplicationBreeze2.getStr(R.string.android_permissions_call_reject_notification_title);
    }

    /**
     * Subtitle and expanded text use the same message resource, so the collapsed and expanded
     * views show identical text.
     */
    @Override
    public String getSubTitle() {
        return ApplicationBreeze2.getStr(R.string.android_permissions_call_reject_notification_message);
    }

    @Override
    protected String getBigText() {
        return ApplicationBreeze2.getStr(R.string.android_permissions_call_reject_notification_message);
    }

    /**
     * Uses the PERMISSIONS_MIC ID, separate from the call and message IDs.
     */
    @Override
    public NotificationId getNotifId() {
        return NotificationId.PERMISSIONS_MIC;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.FAILURES;
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_ERROR;
    }

    @Override
    protected int getPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

}
