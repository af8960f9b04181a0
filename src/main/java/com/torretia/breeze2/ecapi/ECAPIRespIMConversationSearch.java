/*
 * Parses a conversation entry from an IM search. The base parse fills the shared conversation
 * fields, then index, id, presence, typing details, user id and archive hiding are read. getID and
 * getIndex expose the entry through ECAPIIMSearchResult.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespIMConversationSearch extends ECAPIRespIMConversationBase implements ECAPIIMSearchResult {
    public long id;
    public long im_presence;
    public long index;
    public boolean locally_hidden_because_archived;
    /**
     * Typing state is kept as a flag plus a count and name parts; typing_name and the split first
     * and last names come from separate keys.
     */
    public boolean typing;
    public long typing_count;
    public String typing_first_name;
    public String typing_last_name;
    public String typing_name;
    public String user_uid;

    /**
     * Returns the id read by parse, or 0 before any parse since the field has no initializer.
     */
    public long getID() {
        return id;
    }

    public long getIndex() {
        return index;
    }

    public void parse(JSONObject jsonConvo) {
        super.parse(jsonConvo);
        index = getLong(jsonConvo,"index");
        id = getLong(jsonConvo,"id");
        im_presence = getLongNoDebug(jsonConvo,"im_presence");
        typing = getBoolean(jsonConvo,"typing");
        typing_count = getLong(jsonConvo,"typing_count");
        typing_name = getStrNoDebug(jsonConvo,"typing_name");
        typing_first_name = getStrNoDebug(jsonConvo,"typing_first_name");
        typing_last_name = getStrNoDebug(jsonConvo,"typing_last_name");
        user_uid = getStrNoDebug(jsonConvo,"user_uid");
        locally_hidden_because_archived = getBoolean(jsonConvo,"locally_hidden_because_archived");
    }
}
