/*
 * Summarizes unread messages across several conversations as one IM notification: a generic title,
 * a subtitle with the total unread count and one inbox line per conversation. The inbox lines are
 * computed once in the constructor from each conversation's preview text and kept as a fixed
 * array.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregators.CachedConversation;

import java.util.Locale;

public class MessageAggregateMultipleConversations extends AggregateNotification {

    /**
     * Total across all conversations, supplied by the caller rather than summed from the
     * conversations here.
     */
    private final long totalUnreadMessages;
    private final String[] inboxText;

    public MessageAggregateMultipleConversations(long unreadMessageCount, Context context,
                                                 CachedConversation[] conversations,
                                                 long timestamp) {
        super(MessageTypes.NotificationType.IM_NEW_MESSAGE, context, timestamp);
        this.totalUnreadMessages = unreadMessageCount;
        // Runs after super, so the context is already attached when the previews are read.
        inboxText = generateInboxText(conversations);
    }

    /**
     * Keeps the input order with one line per conversation; a null array gives null inbox text and
     * an empty array gives an empty one.
     */
    private String[] generateInboxText(CachedConversation[] conversations) {
        if (conversations == null) {
            return null;
        }
        String[] inboxText;
        inboxText = new String[conversations.length];
        for (int i = 0; i < conversations.length; i++) {
            inboxText[i] = conversations[i].getPreviewText(getContext());
        }
        return inboxText;
    }


    @Override
    public String getTitle() {
        return loc(R.string.notification_messages_multiple_groups_title);
    }

    @Override
    public String getSubTitle() {
        // The total is passed as a long, e.g. 12 is put into the localized count template.
        return String.format(Locale.getDefault(), loc(R.string.notification_messages_multiple_groups_count), totalUnreadMessages);
    }

    @Override
    protected int getPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.IM;
    }

    @Override
    protected boolean shouldNotifyDismiss() {
        return true;
    }

    @Override
    protected String[] getInboxText() {
        return inboxText;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.MESSAGES;
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_MESSAGE;
    }
}
