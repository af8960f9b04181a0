/*
 * Builds a chat-message notification from a push payload. parse lets the base class read the JSON,
 * then fills the conversation, member list and message components from jsonEVSIP, along with the
 * unread count. The title, subtitle, sender and subject accessors read those components, so parse
 * must run first. Sender and subject names come from looking up the member list with indices
 * carried inside the message. aggregate sends MEET_NOW messages to the meetings tracker and every
 * other message to the messages aggregator.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.EVSIPUgly;
import com.torretia.breeze2.service.firebase.notifications.MustAggregateNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregates.MeetNow;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator;
import com.torretia.breeze2.service.firebase.notifications.components.IMConversation;
import com.torretia.breeze2.service.firebase.notifications.components.IMMemberList;
import com.torretia.breeze2.service.meetings.NotificationMeetingsTracker;

import java.util.Locale;

import org.json.JSONObject;

public class IMNewMessage extends MustAggregateNotification {

    public long PHONE_UNREAD_IM;
    
    public IMConversation IM_CONVERSATION = new IMConversation();
    public IMMemberList IM_MEMBER_LIST = new IMMemberList();
    public IMMessage IM_MESSAGE = new IMMessage();

    @Override
    public NotificationId getNotifId() {
        return NotificationId.IM;
    }

    @Override
    public void parse(JSONObject json) {
        // Runs first so the base class handles the raw JSON; the three component parsers below
        // then all read from jsonEVSIP.
        super.parse(json);
        IM_CONVERSATION.parse(jsonEVSIP);
        IM_MEMBER_LIST.parse(jsonEVSIP);
        IM_MESSAGE.parse(jsonEVSIP);
        PHONE_UNREAD_IM = getLong(jsonEVSIP, key(Message.Key.PHONE_UNREAD_IM));
    }

    @Override
    public String getTitle() {
        return getConversationTitle();
    }

    public String getConversationTitle() {
        return IM_CONVERSATION.IM_CONVERSATION_TITLE;
    }

    @Override
    public String getSubTitle() {
        final String body = IM_MESSAGE.getContent();
        // With no body, the subtitle falls back to the conversation creator. Otherwise it prefixes
        // the sender name when one resolves, so sender A and body hi give "A: hi", while an
        // unresolved sender leaves just "hi".
        if (body == null || body.isEmpty())
            return IM_MEMBER_LIST.getCreator();
        else {
            final String sender = getSender();
            return sender != null ? String.format(Locale.getDefault(), "%s: %s", sender, body) : body;
        }
    }

    public String getSender() {
        // The message origin is a position in the member list. An empty name is turned into null
        // so callers only test for null.
        final long mo = IM_MESSAGE.IM_MESSAGE_ORIGIN;
        final String name = IM_MEMBER_LIST.getNameAt(mo);
        return name == null || name.isEmpty() ? null : name;
    }

    public String getSenderUserUID() {
        final long mo = IM_MESSAGE.IM_MESSAGE_ORIGIN;
        final String uid = IM_MEMBER_LIST.getUIDAt(mo);
        return uid == null || uid.isEmpty() ? null : uid;
    }
    
    public String getSubjectName() {
        // The subject index in the message payload is resolved against the same member list as the
        // sender.
        final long import_on = IM_MESSAGE.IM_MESSAGE_PAYLOAD.IM_MESSAGE_INTERSTICE_SUBJECT_INDEX;
        final String name = IM_MEMBER_LIST.getNameAt(import_on);
        return name == null || name.isEmpty() ? null : name;
    }

    @Override
    public String getConversationId() {
        // Returns the converted form of the ID, whereas matchesConversationID compares the raw
        // numeric ID written as a decimal string.
        return EVSIPUgly.evsipConvToEcapiConv(IM_CONVERSATION.IM_CONVERSATION_ID);
    }

    @Override
    public long getConversationType() {
        return IM_CONVERSATION.IM_CONVERSATION_TYPE;
    }

    @Override
    public BaseNotification aggregate(boolean minimal) {
        if (getMessageType() == MessageTypes.ImMessageType.MEET_NOW) {
            final MeetNow ret = new MeetNow(this, getContext());
            // The tracker returns this MeetNow, or null when minimal is true, in which case
            // nothing is posted now.
            return NotificationMeetingsTracker.getInstance(getContext()).notifyMeeting(ret, getContext(), minimal);
        } else
            return MessagesAggregator.get(getContext()).handle(this, getContext(), minimal);
    }

    public MessageTypes.ImMessageType getMessageType() {
        final long typeIdx = IM_MESSAGE.IM_MESSAGE_TYPE;
        // Maps the type number onto the enum by ordinal. Negative values, or values at or past the
        // count of constants, yield null instead of throwing.
        if (typeIdx < 0) return null;
        if (typeIdx >= MessageTypes.ImMessageType.values().length) return null;
        return MessageTypes.ImMessageType.values()[(int)typeIdx];
    }

    public boolean isSender() {
        // Tests the SELF flag bit on the first member, so it expects the member list to hold at
        // least one entry.
        return ( IM_MEMBER_LIST.members.get( 0 ).IM_MEMBER_FLAGS & MessageTypes.ImMemberFlags.SELF.getVal()) != 0;
    }


    public boolean matchesConversationID( String convID ) {
        String cid = Long.toString( IM_CONVERSATION.IM_CONVERSATION_ID );
        return cid.equals( convID );
    }
}
