/*
 * Parses the preview of a conversation's latest message from the message_preview object inside a
 * conversation. The preview holds the message itself and a list of preview members with names,
 * index, flags and an organisation flag. parse receives the whole conversation object and does its
 * own lookup, so ECAPIRespIMConversationBase can hand it the object it was given.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespIMMessagePreview extends ECAPIResponse {
    public ECAPIRespIMMessages.ECAPIRespIMMessage message = new ECAPIRespIMMessages.ECAPIRespIMMessage();
    public ArrayList<ECAPIRespIMPreviewMember> member_list = new ArrayList(6);

    public static class ECAPIRespIMPreviewMember extends ECAPIResponse {
        public String first_name;
        public boolean from_another_org;
        public long flags;
        public long index;
        public String last_name;
        /**
         * name starts empty, while the other strings stay null until parsed.
         */
        public String name = "";

        public void parse(JSONObject jsonMember) {
            super.parse(jsonMember);
            name = getStrNoDebug(jsonMember,"name");
            first_name = getStrNoDebug(jsonMember,"first_name");
            last_name = getStrNoDebug(jsonMember,"last_name");
            index = getLong(jsonMember,"index");
            flags = getLong(jsonMember,"flags");
            from_another_org = getBooleanNoDebug(jsonMember,"from_another_org");
        }
    }

    public void parse(JSONObject jsonConvo) {
        JSONObject jsonPreview = getObjNoDebug(jsonConvo,"message_preview");
        if (jsonPreview == null) {
            // With no preview, this returns before super.parse, so no field changes, including the
            // base ones.
            return;
        }
        // The base parse gets the preview object, not the conversation object.
        super.parse(jsonPreview);
        JSONObject jsonMessage = getObjNoDebug(jsonPreview,"message");
        if (jsonMessage != null) {
            message.parse(jsonMessage);
        } else {
            // Without a message, member_list is not read either, so it keeps whatever it held
            // before.
            return;
        }
        populateList("member_list", jsonPreview, member_list, ECAPIRespIMPreviewMember.class);
    }
}
