/*
 * Builds an in-meeting message notification from an incoming IM notification in one of two forms.
 * The three-argument factory folds sender and content into one template string, takes the given
 * origin as title and marks the notification to open in the meeting chat; the two-argument factory
 * keeps sender as title and content as text and records the conversation ID and type. Both
 * factories return null when the message cannot be converted, and every instance reports the
 * IM_INCALL ID that clearNotification passes on.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregators.CachedMessage;
import com.torretia.breeze2.service.firebase.notifications.types.IMNewMessage;

public class SimpleMessageNotification extends AggregateNotification {

    private final String convID;
    private final long convType;

    private final String message;
    private final String origin;
    private boolean openInMeetingChat;

    public static SimpleMessageNotification create(Context context, IMNewMessage notif, String origin) {
        CachedMessage m = CachedMessage.createFrom(notif);
        // An unsupported message type is logged and null returned, so callers must check the
        // result.
        if (m == null) {
            logwStatic("Unsupported notification " + notif.getMessageType());
            return null;
        }

        // Sender then content fill the two template slots; the caller's origin, not the sender,
        // becomes the title.
        String message = ApplicationBreeze2.getStr(R.string.notification_duologue_with_message, m.getSender(), m.getContent(context));
        return new SimpleMessageNotification(context, notif.getTimestamp(), origin, message);
    }

    public static SimpleMessageNotification create(Context context, IMNewMessage notif) {
        CachedMessage m = CachedMessage.createFrom(notif);
        if (m == null) {
            logwStatic("Unsupported notification " + notif.getMessageType());
            return null;
        }

        // Here the sender is the title and the raw content the text, with conversation ID and type
        // copied from the notification.
        return new SimpleMessageNotification(context, notif.getTimestamp(), m.getSender(), m.getContent(context), notif.getConversationId(), notif.getConversationType());
    }

    private SimpleMessageNotification(Context context, long timestamp, String origin, String message, String convID, long convType) {
        super(MessageTypes.NotificationType.IM_NEW_MESSAGE, context, timestamp);
        this.message = message;
        this.origin = origin;
        this.convID = convID;
        this.convType = convType;
        this.openInMeetingChat = false;
    }

    /**
     * This form has no conversation, so getConversationId returns null and getConversationType
     * returns -1.
     */
    private SimpleMessageNotification(Context context, long timestamp, String origin, String message) {
        super(MessageTypes.NotificationType.IM_NEW_MESSAGE, context, timestamp);
        this.message = message;
        this.origin = origin;
        this.convID = null;
        this.convType = -1L;
        this.openInMeetingChat = true;
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.IM_INCALL;
    }

    @Override
    public String getTitle() {
        return origin;
    }

    @Override
    public String getSubTitle() {
        return message;
    }

    @Override
    public String getBigText() {
        return message;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.IN_MEETING;
    }

    @Override
    public long getConversationType() {
        return convType;
    }

    @Override
    public String getConversationId() {
        return convID;
    }

    @Override
    protected boolean getOpenInMeetingChat() {
        return openInMeetingChat;
    }


    /**
     * Passes IM_INCALL, the ID every instance reports from getNotifId.
     */
    public static void clearNotification(Context context) {
        MessagingService.clearSimpleNotification(context, NotificationId.IM_INCALL);
    }

    /**
     * Static so the factories can log before any instance exists; logs at level 2 with the class's
     * simple name as tag.
     */
    private static void logwStatic(String message) {
        Logger.get().log(2, SimpleMessageNotification.class.getSimpleName(), message);
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_MESSAGE;
    }

    @Override
    protected int getPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

}
