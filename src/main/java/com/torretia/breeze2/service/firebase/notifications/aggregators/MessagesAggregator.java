package com.torretia.breeze2.service.firebase.notifications.aggregators;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.EVSIPUgly;
import com.torretia.breeze2.service.firebase.notifications.aggregates.DismissMessages;
import com.torretia.breeze2.service.firebase.notifications.aggregates.MessageAggregateMultipleConversations;
import com.torretia.breeze2.service.firebase.notifications.aggregates.MessageAggregateSingleConversation;
import com.torretia.breeze2.service.firebase.notifications.types.IMNewMessage;
import com.torretia.breeze2.service.firebase.notifications.types.IMReadMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Notification state for instant messages, serialised whole with Java serialization, deflated and
 * Base64-encoded into one notification preference. Changing the fields needs serialVersionUID
 * bumped, or old stored state fails to load and is discarded.
 */
public class MessagesAggregator implements Serializable {
    private static final long serialVersionUID = 2;
    private static final int MAX_CONVERSATIONS = 10;
    private static MessagesAggregator singleton;
    private static final String MESSAGES_AGGREGATOR_CONFIG = "notificationMessagesAggregator";
    private static final transient AtomicReference<Callback> callback = new AtomicReference<>();

    private boolean dismissed = false;
    private long totalUnreadMessages = -1;
    private LinkedList<CachedConversation> conversations = new LinkedList<>();
    private boolean newMessages = false;

    /**
     * Returns the process-wide instance, loading it from preferences on first use. Any failure to
     * decode, deserialise or generate is logged and replaced by an empty aggregator, so a bad
     * stored value never escapes as an exception.
     */
    public static synchronized MessagesAggregator get(Context context) {
        if (singleton != null) return singleton;
        final SharedPreferences pref = Preferences.getNotificationPrefs(context);
        if (pref != null) {
            final String serialised = pref.getString(MESSAGES_AGGREGATOR_CONFIG, null);
            if (serialised != null) {
                try {
                    final byte[] serialBytes = Base64.decode(serialised, Base64.DEFAULT);
                    final ByteArrayInputStream in = new ByteArrayInputStream(serialBytes);
                    final InflaterInputStream inflater = new InflaterInputStream(in);
                    singleton = (MessagesAggregator) new ObjectInputStream(inflater)
                            .readObject();
                    log(Log.DEBUG, "Loaded aggregated message notifications");
                    // Some quick sanity checking of this stuff!
                    try {
                        // Running generate on the loaded state is a cheap check that the
                        // deserialised object graph is usable. It also drops empty conversations
                        // and clears newMessages as a side effect.
                        singleton.generate(context);
                        return singleton;
                    } catch (Exception e) {
                        Logger.get().log(MessagesAggregator.class.getName(),
                                "Serialized MessagesAggregator appears corrupt:", e);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    Logger.get().log(MessagesAggregator.class.getName(),
                            "Failed to load serialized MessagesAggregator", e);
                } catch (Exception e) {
                    Logger.get().log(MessagesAggregator.class.getName(),
                            "Failed to load serialized MessagesAggregator", e);
                }
            }
        }
        return singleton = new MessagesAggregator();
    }

    /**
     * Moves the conversation with this id to the front, or creates it there. Most recent is first.
     * The trim loop keeps at most MAX_CONVERSATIONS - 1 entries before adding, so a new entry
     * leaves 9 at most, not 10.
     */
    private synchronized CachedConversation makeConversation(String id,
            MessageTypes.ImConversationType conversationType) {
        // If it does exist, bump them to the top of the queue...
        for (final ListIterator<CachedConversation> iter = conversations.listIterator(); iter.hasNext(); ) {
            final CachedConversation conversation = iter.next();
            if (conversation.convId.equals(id)) {
                iter.remove();
                conversations.addFirst(conversation);
                return conversation;
            }
        }
        // Otherwise add it but trim off the oldest ones first, leaving room for the new one
        while (conversations.size() >= MAX_CONVERSATIONS - 1) {
            conversations.removeLast();
        }
        final CachedConversation conversation = new CachedConversation(id, conversationType);
        conversations.addFirst(conversation);
        return conversation;
    }

    private synchronized boolean add(IMNewMessage message) {
        // The conversation type is used as an ordinal index into ImConversationType. A value
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        final CachedConversation conversation = makeConversation(message.getConversationId(),
                MessageTypes.ImConversationType.values()[(int) message.getConversationType()]);
        conversation.title = message.getConversationTitle();
        conversation.unreadMessageCount = message.IM_CONVERSATION.IM_CONVERSATION_UNREAD_MESSAGES;
        totalUnreadMessages = message.PHONE_UNREAD_IM;
        final CachedMessage cached = CachedMessage.createFrom(message);
        if (cached != null) {
            conversation.add(cached);
        }
        conversation.trimMessages();
        // Returns true only when the message could be cached. The conversation's title and unread
        // count and the global unread total are still updated when it is not.
        return cached != null;
    }

    /**
     * Removes every conversation with no cached messages. This runs before each generate, so a
     * conversation emptied by trimming never shows as a blank entry.
     */
    private synchronized void trimConversations() {
        // Drop conversations that no longer have any messages
        for (final ListIterator<CachedConversation> iter = conversations.listIterator(); iter.hasNext(); ) {
            final CachedConversation conv = iter.next();
            if (!conv.hasMessages()) iter.remove();
        }
    }

    /**
     * Convert a MessagesAggregator to a Notification instance.  There are three possible outcomes here:
     * <ul>
     * <li>{@link DismissMessages} if there are no conversations requiring a notification
     * <li>{@link MessageAggregateSingleConversation} if there is a single conversation needing a notification
     * <li>{@link MessageAggregateMultipleConversations} if there are multiple conversations needing a notification
     * </ul>
     *
     * @param context The Context
     * @return A BaseNotification instance, or null if the notification has been dismissed
     */
    public synchronized BaseNotification generate(Context context) {
        trimConversations();
        // Dismissal is checked after trimming, so the state stays tidy even while nothing is
        // shown. It returns null rather than DismissMessages, so nothing is posted until a new
        // message clears the flag.
        if (dismissed) {
            return null;
        }
        newMessages = false;
        if (conversations.size() == 0) {
            return new DismissMessages(context);
        }
        if (conversations.size() == 1) {
            final CachedConversation conv = conversations.get(0);
            return new MessageAggregateSingleConversation(conv, context, conv.timestamp);
        }
        // Only the first 7 conversations, the most recent, are shown in the combined view. The
        // unread total covers only those 7, not all stored conversations.
        final int maxMessages = Math.min(conversations.size(), 7);
        final CachedConversation[] convarray = new CachedConversation[maxMessages];
        long lastTimeMillis = -1, unreadMessagesGlobal = 0;
        for (int i = 0; i < maxMessages; i++) {
            final CachedConversation conv = conversations.get(i);
            convarray[i] = conv;
            if (lastTimeMillis < conv.timestamp) {
                lastTimeMillis = conv.timestamp;
            }
            unreadMessagesGlobal += conv.unreadMessageCount;
        }
        // If no shown conversation has a timestamp above -1, the current time is used. For
        // example, three conversations all at -1 give System.currentTimeMillis().
        if (lastTimeMillis == -1) lastTimeMillis = System.currentTimeMillis();
        return new MessageAggregateMultipleConversations(unreadMessagesGlobal, context, convarray,
                lastTimeMillis);
    }

    /**
     * The ignore list is static and transient, so it is shared across instances and is never
     * persisted. It starts empty on each process start.
     */
    private static transient volatile ArrayList<String> ignoredConversations;
    private static transient volatile Object ignoredConversationLock = new Object();

    public static void addIgnoreConversation(String id) {
        synchronized (ignoredConversationLock) {
            if (ignoredConversations == null) {
                ignoredConversations = new ArrayList<>();
            }
            ignoredConversations.add(id);
        }
    }

    /**
     * Each remove must match an earlier add for the same id. The list can hold duplicates, so two
     * adds need two removes before messages are shown again.
     */
    public static void removeIgnoreConversation(String id) {
        synchronized (ignoredConversationLock) {
            if (ignoredConversations == null) {
                ignoredConversations = new ArrayList<>();
            }
            if (!ignoredConversations.remove(id)) {
                throw new IllegalArgumentException("Was not subscribed to conversation " + id);
            }
        }
    }

    /**
     * Handle a new message.
     *
     * @param message  The IMNewMessage to handle
     * @param context  The context
     * @param tempMute If true then don't show a notification
     * @return A Notification which you should display if it isn't null
     */
    public BaseNotification handle(IMNewMessage message, Context context, boolean tempMute) {
        // check ignore list first
        String id = message.getConversationId();
        // The ignore check runs under its own lock, not the instance lock. This lets a caller that
        // is subscribing or unsubscribing avoid contending with message handling.
        synchronized (ignoredConversationLock) {
            if (ignoredConversations != null && ignoredConversations.contains(id)) {
                return null;
            }
        }
        // Check if we have a callback
        final Callback cb = callback.get();
        if (null != cb) {
            // A non-null result from the callback replaces normal handling entirely. The message
            // is then not cached or stored.
            final BaseNotification notification = cb.interceptMessage(message);
            if (notification != null) return notification;
        }
        // Meeting chats are ignored unless a callback intercepted them
        if (message.IM_CONVERSATION.isMeetingChat()) {
            log(Log.VERBOSE, "Ignoring non-intercepted message to meeting chat");
            return null;
        }
        return handleInner(message, context, tempMute);
    }

    /**
     * THIS IS A INTERNAL FUNCTION DO NOT CALL UNLESS YOU KNOW WHAT YOU ARE DOING!
     */
    private synchronized BaseNotification handleInner(IMNewMessage message, Context context, boolean tempMute) {
        log(Log.DEBUG,
                "IM_NEW_MESSAGE " + message.IM_MESSAGE.IM_MESSAGE_INDEX + " on chat \""
                        + message.IM_CONVERSATION.IM_CONVERSATION_ID + "\" (" +
                        Logger.redact(message.IM_CONVERSATION.IM_CONVERSATION_TITLE) + ") tempMute="
                        + tempMute);
        // Storing happens only when the message was cached. A new message also clears dismissed,
        // so the next generate shows a notification again.
        if (add(message)) {
            dismissed = false;
            store(context);
            if (tempMute) {
                log(Log.DEBUG, "Not displaying new message while muted");
                // While muted, the state is saved but nothing is shown. The flag lets regenerate
                // make a sound later for these messages.
                newMessages = true;
                return null;
            }
            return generate(context);
        }
        return null;
    }

    /**
     * Handle IMReadMessage
     *
     * @param m        The IMReadMessage to handle
     * @param context  A context
     * @param tempMute If true, don't display a notification, otherwise update the notification
     * @return A BaseNotification object.
     */
    public synchronized BaseNotification handle(IMReadMessage m, Context context, boolean tempMute) {
        log(Log.DEBUG, "IM_READ_MESSAGE on chat \""
                + m.IM_CONVERSATION.IM_CONVERSATION_ID + "\" (" +
                Logger.redact(m.IM_CONVERSATION.IM_CONVERSATION_TITLE) + ")");

        // The phone-wide unread count of zero is taken as authoritative. Every conversation is
        // cleared, even ones this read event does not name.
        totalUnreadMessages = m.PHONE_UNREAD_IM;
        if (totalUnreadMessages == 0) {
            log(Log.DEBUG, "IM_READ_MESSAGE clearing all unread messages globally");
            conversations.clear();
            store(context);
            return new DismissMessages(context);
        }
        log(Log.DEBUG, "IM_READ_MESSAGE conversation ID: " + m.IM_CONVERSATION.IM_CONVERSATION_ID);
        // The read event carries a conversation ID in a different form, converted before lookup.
        // Stored conversation ids are in the converted form.
        int conversationIndex = findConversation(
                EVSIPUgly.evsipConvToEcapiConv(m.IM_CONVERSATION.IM_CONVERSATION_ID));
        if (conversationIndex == -1) {
            // Not a conversation we are tracking
            return null;
        }
        final CachedConversation conversation = conversations.get(conversationIndex);
        // A positive unread count trims the cached messages to fit it. Zero or less drops the
        // conversation entirely.
        if (m.IM_CONVERSATION.IM_CONVERSATION_UNREAD_MESSAGES > 0) {
            conversation.unreadMessageCount = m.IM_CONVERSATION.IM_CONVERSATION_UNREAD_MESSAGES;
            conversation.trimMessages();
            log(Log.DEBUG,
                    "IM_READ_MESSAGE left " + conversation.unreadMessageCount + " " +
                            "messages on conversation " + m.IM_CONVERSATION.IM_CONVERSATION_ID + " " +
                            "(valid " +
                            conversation.getValidMessageCount() + ")");
        } else {
            log(Log.DEBUG, "IM_READ_MESSAGE cleared all notifications from conversation "
                    + m.IM_CONVERSATION.IM_CONVERSATION_ID);
            conversations.remove(conversationIndex);
        }
        store(context);
        // Updates caused by reads are marked only-once, so they refresh silently without sounding
        // again.
        BaseNotification notification = tempMute ? null : generate(context);
        if (notification != null) {
            notification.setOnlyOnce();
        }
        return notification;
    }

    /**
     * Clear an entire conversation
     *
     * @param convId           The ID of the conversation (EC API)
     * @param lastIndexVisible The last message index actually displayed on the screen
     * @param context          A context
     * @param tempMute         If true, don't generate a new notification
     * @return A new notification to display, or null in the case of no notification/dismiss and tempMute = true
     */
    public synchronized BaseNotification clearConversation(String convId, long lastIndexVisible, Context context,
            boolean tempMute) {
        int index = findConversation(convId);
        if (index == -1) return null;
        final CachedConversation conversation = conversations.get(index);
        // Remove the messages up to the last index that was visible
        int removed = conversation.removeMessagesUpTo(lastIndexVisible);

        if (!conversation.hasMessages()) {
            conversations.remove(index);
            log(Log.DEBUG,
                    "Cleared conversation " + convId + " tempMute=" + tempMute + " remaining " +
                            "conversations " + conversations.size());
        } else {
            log(Log.DEBUG,
                    "Cleared " + removed + " messages from notification for " + convId + " up to "
                            + lastIndexVisible + " remaining " + conversation.unreadMessageCount + " tempMute=" + tempMute);
        }
        store(context);
        BaseNotification notification = tempMute ? null : generate(context);
        if (notification != null) {
            notification.setOnlyOnce();
        }
        return notification;
    }

    private synchronized int findConversation(String id) {
        for (int i = 0; i < conversations.size(); ++i) {
            if (conversations.get(i).convId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A failure to serialise is logged and skipped, leaving the previously stored value in place.
     * commit writes synchronously while the instance lock is held.
     */
    private synchronized void store(Context context) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] serialised;
        try {
            final DeflaterOutputStream deflater = new DeflaterOutputStream(output);
            final ObjectOutputStream out = new ObjectOutputStream(deflater);
            out.writeObject(this);
            out.close();
            serialised = output.toByteArray();
            log(Log.DEBUG, "Written to " + serialised.length + " bytes...");
        } catch (IOException e) {
            Logger.get().log(getClass().getName(), "Cannot store message aggregator", e);
            return;
        }
        final String serialisedB64 = Base64.encodeToString(serialised, Base64.DEFAULT);
        final SharedPreferences.Editor editor = Preferences.getNotificationPrefs(context).edit();
        editor.putString(MESSAGES_AGGREGATOR_CONFIG, serialisedB64);
        editor.commit();
    }

    private static void log(int prio, String message) {
        Logger.get().log(prio, com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator.class.getName(), message);
    }

    /**
     * Tells this MessageAggregator that the user has cleared all messages.  This will set the dismissed flag.
     *
     * @param context A Context
     */
    public synchronized void setDismissed(Context context) {
        log(Log.DEBUG, "Set dismissed");
        dismissed = true;
        store(context);
    }

    /**
     * Clear the entire state, this is independent of {@link #setDismissed(Context)}
     *
     * @param context A Context
     */
    public synchronized void clear(Context context) {
        conversations.clear();
        dismissed = false;
        totalUnreadMessages = 0;
        store(context);
    }

    /**
     * Return true if {@link #handle(IMNewMessage, Context, boolean)} received new messages while muted since the last
     * call to {@link #generate(Context)} or {@link #regenerate(Context)}.
     *
     * @return true if new messages have arrived
     */
    public boolean getNewMessages() {
        return newMessages;
    }

    /**
     * Regenerate a notification.  This is the same as {@link #generate(Context)} but only uses the "beep" sound
     * if we received new messages since the last call to {@link #generate(Context)} or {@link #regenerate(Context)}.
     * It _does_ update the notification contents anyway but does this silently.
     */
    public BaseNotification regenerate(Context context) {
        // The flag is read before generate, because generate resets it to false.
        final boolean newMessages = getNewMessages();
        BaseNotification notification = generate(context);
        if (notification == null) return null;
        if (!newMessages) {
            log(Log.DEBUG, "Only updating notification...");
            notification.setOnlyOnce();
        }
        return notification;
    }

    /**
     * Sets a callback that can be used to intercept messages before they are considered for general display
     */
    public static void setCallback(Callback cb) {
        callback.set(cb);
    }

    /**
     * Clears a callback set by {@link #setCallback}.
     */
    public static void clearCallback(Callback cb) {
        // Clears only if cb is still the current callback. A stale caller therefore cannot remove
        // a newer callback that replaced it.
        if (!callback.compareAndSet(cb, null)) {
            log(Log.VERBOSE, "Unrecognised callback " + cb + " in clearCallback(), actual callback is now " + callback.get());
        }
    }

    /**
     * The interface a callback must implement
     */
    public interface Callback {
        /**
         * Called whenever a message is received.  If you return a {@link com.torretia.breeze2.service.firebase.notifications.BaseNotification} it will be displayed, and if you return null the message is handled normally.
         *
         * @param m The message that was received.
         * @return null or a notification to display
         */
        BaseNotification interceptMessage(IMNewMessage m);
    }
}
