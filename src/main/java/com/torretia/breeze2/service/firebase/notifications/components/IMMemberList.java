/*
 * Holds the member list of a conversation, parsed from a list under one key of the message data
 * into IMMember entries. Lookups scan the list in order and match on each member's index field,
 * not its position in the list. The first match wins.
 */
package com.torretia.breeze2.service.firebase.notifications.components;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import java.util.ArrayList;

import org.json.JSONObject;

public class IMMemberList extends ComponentBase {

    public ArrayList<IMMember> members = new ArrayList<>(10);

    @Override
    public void parse(JSONObject msgData) {
        super.parse(msgData);
        // populateList builds one IMMember per list entry from the given class, and each entry
        // parses its own fields.
        populateList(key(Message.Key.IM_MEMBER_LIST), msgData, members, IMMember.class);
    }

    /**
     * Matches i against IM_MEMBER_INDEX, so a member at list position 0 may carry index 3. Returns
     * null when no member has that index.
     */
    public String getNameAt(final long i) {
        for(IMMember m : members) {
            if(m.IM_MEMBER_INDEX == i) { return m.IM_MEMBER_NAME; }
        }
        return null;
    }

    /**
     * Uses the same index matching as getNameAt and also returns null when nothing matches.
     */
    public String getUIDAt(final long i) {
        for(IMMember m : members) {
            if(m.IM_MEMBER_INDEX == i) { return m.IM_MEMBER_ENTITY_UID; }
        }
        return null;
    }

    /**
     * Returns the name of the first member whose flags include the creator bit. Unlike the index
     * lookups, it returns "" rather than null when no member has that bit.
     */
    public String getCreator() {
        for(IMMember m : members) {
            if((m.IM_MEMBER_FLAGS & MessageTypes.ImMemberFlags.CREATOR.getVal()) != 0) {
                return m.IM_MEMBER_NAME;
            }
        }
        return "";
    }

    /**
     * One member entry, parsed directly from its own list element rather than from a nested
     * object.
     */
    public static class IMMember extends ComponentBase {
        public long IM_MEMBER_INDEX;
        public long IM_MEMBER_FLAGS;
        public String IM_MEMBER_ENTITY_UID;
        public String IM_MEMBER_NAME;

        @Override
        public void parse(final JSONObject jsonIMMember) {
            super.parse(jsonIMMember);

            this.IM_MEMBER_INDEX = getLong(jsonIMMember, key(Message.Key.IM_MEMBER_INDEX));
            this.IM_MEMBER_FLAGS = getLong(jsonIMMember, key(Message.Key.IM_MEMBER_FLAGS));
            this.IM_MEMBER_ENTITY_UID = getStrNoDebug(jsonIMMember, key(Message.Key.IM_MEMBER_ENTITY_UID));
            this.IM_MEMBER_NAME = getStrNoDebug(jsonIMMember, key(Message.Key.IM_MEMBER_NAME));
        }
    }
}
