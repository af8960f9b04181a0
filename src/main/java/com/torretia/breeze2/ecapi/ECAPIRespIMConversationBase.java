/*
 * Holds the fields shared by IM conversation responses: title, id, description, activity, flags,
 * type and unread count. It also holds an avatar and a message preview, both read from the same
 * conversation object. Subclasses call this parse first and then read their extra keys.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespIMConversationBase extends ECAPIResponse {
    public long flags;
    public long last_activity;
    public long member_flags;
    public long type;
    public long unread_messages;
    public String title = "";
    public ECAPIRespAvatar avatar = new ECAPIRespAvatar();
    public ECAPIRespIMMessagePreview messagePreview = new ECAPIRespIMMessagePreview();
    public String conversation_id = "";
    /**
     * Starts as null, unlike title and conversation_id, which start empty.
     */
    public String description = null;

    public String getConversationID() {
        return conversation_id;
    }

    public void parse(JSONObject jsonConvo) {
        super.parse(jsonConvo);
        title = getStr(jsonConvo,"title");
        conversation_id = getStr(jsonConvo,"conversation_id");
        description = getStrNoDebug(jsonConvo,"description");
        last_activity = getLongNoDebug(jsonConvo,"last_activity");
        member_flags = getLongNoDebug(jsonConvo,"member_flags");
        flags = getLong(jsonConvo,"flags");
        unread_messages = getLongNoDebug(jsonConvo,"unread_messages");
        type = getLong(jsonConvo,"type");
        avatar.parse(jsonConvo);
        // Both nested parsers take the whole conversation object. The preview parser looks up
        // message_preview itself and returns without changes when that key is absent.
        messagePreview.parse(jsonConvo);
    }
}
