/*
 * Reads an instant-message conversation's id, type, title, unread count and flags from a nested
 * object in the message. It then answers type and flag questions about the conversation. Unlike
 * the other components here, parse has no early return when the nested object is missing.
 */
package com.torretia.breeze2.service.firebase.notifications.components;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import org.json.JSONObject;

public class IMConversation extends ComponentBase {
    public long IM_CONVERSATION_ID;
    public long IM_CONVERSATION_TYPE;
    public String IM_CONVERSATION_TITLE;
    public long IM_CONVERSATION_UNREAD_MESSAGES;
    public long IM_CONVERSATION_FLAGS;

    @Override
    public void parse(final JSONObject msgData) {
        JSONObject json = getObj(msgData, key(Message.Key.IM_CONVERSATION));

        super.parse(json);
        this.IM_CONVERSATION_ID = getLong(json, key(Message.Key.IM_CONVERSATION_ID));
        this.IM_CONVERSATION_TYPE = getLong(json, key(Message.Key.IM_CONVERSATION_TYPE));
        this.IM_CONVERSATION_TITLE = getStr(json, key(Message.Key.IM_CONVERSATION_TITLE));
        this.IM_CONVERSATION_UNREAD_MESSAGES = getLong(json, key(Message.Key.IM_CONVERSATION_UNREAD_MESSAGES));
        this.IM_CONVERSATION_FLAGS = getLong(json, key(Message.Key.IM_CONVERSATION_FLAGS));

        // An id of zero is only logged, with the message data redacted; the parsed values are kept
        // and parse completes normally.
        if (this.IM_CONVERSATION_ID == 0) {
            log("Conversation ID is 0! " + Logger.redact(msgData));
        }
    }

    public boolean isGroup()
    {
        // Compares the stored type with the enum constant's ordinal, so the order of
        // ImConversationType must match the numeric types sent in messages. Any type other than
        // DUOLOGUE counts as a group.
        return this.IM_CONVERSATION_TYPE != MessageTypes.ImConversationType.DUOLOGUE.ordinal();
    }

    public boolean isPublicGroup()
    {
        // Each flag is tested as its own bit, so a conversation can be both public and a meeting
        // chat.
        return (this.IM_CONVERSATION_FLAGS & MessageTypes.ImConversationFlags.PUBLIC.getVal()) != 0;
    }

    public boolean isMeetingChat()
    {
        return (this.IM_CONVERSATION_FLAGS & MessageTypes.ImConversationFlags.MEETING_CHAT.getVal()) != 0;
    }
}
