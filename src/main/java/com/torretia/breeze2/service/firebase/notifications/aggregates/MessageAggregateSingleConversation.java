/*
 * Shows unread messages from one conversation, copying its title, ID, type and count at
 * construction and computing the subtitle, priority and expanded text there once. A single unread
 * message is shown as big text, while several are shown as an inbox of recent messages, so only
 * one of bigText and inboxText is set to a value from the conversation.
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
import java.util.Objects;

public class MessageAggregateSingleConversation extends AggregateNotification {

    private final String convID;
    private final MessageTypes.ImConversationType convType;
    private final String convTitle;

    private final String[] inboxText;

    private final long unreadMessageCount;

    private final String bigText;
    private final String subTitle;
    private final int priority;

    public MessageAggregateSingleConversation(CachedConversation conv, Context context, long timestamp) {
        super(MessageTypes.NotificationType.IM_NEW_MESSAGE, context, timestamp);
        this.convTitle = conv.title;
        // Assigned before generateSubTitle and generatePriority run, since both read
        // unreadMessageCount.
        this.unreadMessageCount = conv.unreadMessageCount;
        this.convID = conv.convId;
        this.convType = conv.convType;
        // Fails at construction on a missing type, because getConversationType dereferences it
        // later.
        Objects.requireNonNull(convType);
        this.subTitle = generateSubTitle(conv);
        this.priority = generatePriority(conv);
        // E.g. a count of 1 keeps the last message text as big text; a count of 5 requests the
        // last 7 messages as inbox lines instead.
        if (unreadMessageCount == 1) {
            this.bigText = conv.getLastMessageText(context);
            this.inboxText = null;
        } else {
            this.bigText = null;
            this.inboxText = conv.getLastMessages(7, context);
        }
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.IM;
    }

    @Override
    public String getTitle() {
        return convTitle;
    }

    @Override
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Decides on the valid message count, not the unread count: one valid message shows its text,
     * otherwise the unread count, e.g. 5, goes into the plural template.
     */
    private String generateSubTitle(CachedConversation conversation) {
        return conversation.getValidMessageCount() == 1
                ? conversation.getLastMessageText(getContext())
                : String.format(Locale.getDefault(), loc(R.string.notification_messages), unreadMessageCount);
    }

    @Override
    public String getConversationId() {
        return convID;
    }

    @Override
    public long getConversationType() {
        // Reports the enum ordinal, so reordering the ImConversationType constants changes this
        // value.
        return convType.ordinal();
    }

    @Override
    protected int getPriority() {
        return priority;
    }

    /**
     * Drops to default priority only for a lone unread message whose first entry is interstitial;
     * every other case is high.
     */
    private int generatePriority(CachedConversation conversation) {
        if ((unreadMessageCount == 1) && conversation.firstIsInterstitial()) {
            return NotificationCompat.PRIORITY_DEFAULT;
        }
        return NotificationCompat.PRIORITY_HIGH;
    }

    @Override
    protected String getBigText() {
        return bigText;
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

    @Override
    protected boolean shouldNotifyDismiss() {
        return true;
    }

}
