/*
 * Reads an announcement's generic notification title and body from a nested object in the message
 * data. If that object is absent, nothing is read and the fields keep their current values.
 */
package com.torretia.breeze2.service.firebase.notifications.components;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import org.json.JSONObject;

public class Announcement extends ComponentBase {
    public String NOTIFICATION_GENERIC_TITLE;
    public String NOTIFICATION_GENERIC_BODY;

    @Override
    public void parse(final JSONObject msgData) {
        // The nested object is looked up by a literal name, while the fields inside it go through
        // key().
        final JSONObject json = getObj(msgData, "announcement");

        if(null == json) { return; }

        super.parse(json);

        this.NOTIFICATION_GENERIC_TITLE = getStr(json, key(Message.Key.NOTIFICATION_GENERIC_TITLE));
        this.NOTIFICATION_GENERIC_BODY = getStr(json, key(Message.Key.NOTIFICATION_GENERIC_BODY));
    }
}
