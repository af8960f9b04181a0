/*
 * Keeps a bounded, serializable window of recent notification messages for one conversation and
 * turns it into notification text. Messages enter through add, which caps the list at MAX_MESSAGES
 * or clears it when a message says prior ones must go. The caller-maintained unreadMessageCount
 * limits how many entries trimMessages keeps and how many getLastMessages and getValidMessageCount
 * report. removeMessagesUpTo drops read messages from the front and lowers the unread count in
 * step. Preview and line text come from the newest entries through CachedMessage formatting.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregators;

import android.content.Context;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class CachedConversation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Upper bound on retained messages; the list is presized to one more than this so an append
     * never grows it.
     */
    static final int MAX_MESSAGES = 7;
    public final String convId;
    public final MessageTypes.ImConversationType convType;
    public long timestamp;
    /**
     * Set by callers rather than by add; it caps how many cached messages count as unread, and
     * removeMessagesUpTo decrements it once per removed message.
     */
    public long unreadMessageCount;
    public String title;

    private ArrayList<CachedMessage> messages = new ArrayList<>(MAX_MESSAGES + 1);

    public CachedConversation(String convId, MessageTypes.ImConversationType convType) {
        this.convId = convId;
        this.convType = convType;
        // Checked after assignment, so a null type makes construction throw.
        Objects.requireNonNull(convType);

        // Starts at creation time and only moves forward in add.
        timestamp = System.currentTimeMillis();
    }

    public void add(CachedMessage m) {
        // A message that removes the user clears earlier history; otherwise the oldest entries are
        // dropped first, so a full list of 7 shrinks to 6 and is back at 7 after the append.
        if (m.shouldRemovePriorMessages()) {
            messages.clear();
        } else {
            while (messages.size() >= MAX_MESSAGES) {
                messages.remove(0);
            }
        }

        messages.add(m);
        // Keeps the later of the current timestamp and the message's, so an older message never
        // moves it backwards.
        timestamp = m.getTimestamp() > timestamp ? m.getTimestamp() : timestamp;
    }

    public String getLastMessageText(Context ctx){
        if(messages.size()==0){
            return "(no messages?!)";
        }else {
            return messages.get(messages.size() - 1).getMessageText(ctx);
        }
    }

    /**
     * Chooses one of six formats by conversation type, by whether exactly one message is unread,
     * and by whether the newest message is interstitial; the newest entry is read with get(size -
     * 1), so at least one message must be cached.
     */
    public String getPreviewText(Context ctx) {
        Objects.requireNonNull(convType);
        Objects.requireNonNull(convId);
        if (convType == MessageTypes.ImConversationType.DUOLOGUE) {
            final CachedMessage first = messages.get(messages.size() - 1);
            // Interstitials carry no content, so their full sentence is used instead of the bare
            // text.
            final String content = first.isInterstitial() ? first.getMessageText(ctx) : first.getContent(ctx);
            if (unreadMessageCount == 1) {
                return String.format(Locale.getDefault(), ctx.getString(R.string.notification_duologue_with_message), title, content);
            } else {
                return String.format(Locale.getDefault(), ctx.getString(R.string.notification_duologue_with_messages), title, unreadMessageCount, content);
            }
        } else {
            if (unreadMessageCount == 1) {
                final CachedMessage summaryMessage1 = messages.get(messages.size() - 1);
                if (summaryMessage1.isInterstitial()) {
                    return String.format(Locale.getDefault(), ctx.getString(R.string.notification_group_with_interstitial), title, summaryMessage1.getMessageText(ctx));
                } else {
                    return String.format(Locale.getDefault(), ctx.getString(R.string.notification_group_with_message), title, summaryMessage1.getSender(), summaryMessage1.getContent(ctx));
                }
            } else {
                final CachedMessage summaryMessage2 = messages.get(messages.size() - 1);
                if (summaryMessage2.isInterstitial()) {
                    return String.format(Locale.getDefault(), ctx.getString(R.string.notification_group_with_messages_interstitial), title, unreadMessageCount, summaryMessage2.getMessageText(ctx));
                } else {
                    return String.format(Locale.getDefault(), ctx.getString(R.string.notification_group_with_messages), title, summaryMessage2.getSender(), unreadMessageCount, summaryMessage2.getContent(ctx));
                }
            }
        }
    }

    public void trimMessages() {
        // Example: 3 unread with 7 cached drops the 4 oldest; 0 unread empties the list.
        int max = (int) java.lang.Math.min(MAX_MESSAGES, unreadMessageCount);
        while (messages.size() > max) {
            messages.remove(0);
        }
    }

    public boolean firstIsInterstitial(){
        // Despite the local name, this reads the most recently added entry.
        final CachedMessage first = messages.get(messages.size() - 1);
        return first.isInterstitial();
    }

    public String[] getLastMessages(int maxEntries, final Context ctx) {
        // Example: maxEntries 5, unread 3 and 7 cached give count 3; after sorting, ofs starts at
        // 4, so entries 4 to 6, the three highest seqnos, are returned oldest first. When count is
        // 0 the result is null rather than an empty array.
        int count = (int) java.lang.Math.min(maxEntries, unreadMessageCount);
        count = java.lang.Math.min(count, messages.size());
        if(count==0){
            return null;
        }else {
            log("Adding " + count + " messages...");

            Collections.sort(messages, new Comparator<CachedMessage>() {
                @Override
                public int compare(CachedMessage lhs, CachedMessage rhs) {
                    // Orders entries by ascending seqno.
                    return rhs.seqno>lhs.seqno?-1:(rhs.seqno<lhs.seqno?1:0);
                }
            });
            final String[] rv = new String[count];
            int ofs = messages.size() - count;
            for (int i = 0; i < count; i++) {
                rv[i] = messages.get(ofs).getMessageText(ctx);
                ++ofs;
            }
            return rv;
        }
    }

    private static void log(String log) {
        Logger.get().log(3, CachedConversation.class.getName(), log);
    }

    public boolean hasMessages() {
        return (messages.size() > 0 && unreadMessageCount > 0);
    }

    public int getValidMessageCount() {
        return (int) java.lang.Math.min(messages.size(), unreadMessageCount);
    }

    public int removeMessagesUpTo(final long seqno) {
        int count = 0;
        // Stops at the first entry with a higher seqno, so only a leading run is removed; this
        // relies on lower seqnos sitting at the front.
        while (messages.size() > 0 && messages.get(0).seqno <= seqno) {
            messages.remove(0);
            --unreadMessageCount;
            ++count;
        }
        return count;
    }
}
