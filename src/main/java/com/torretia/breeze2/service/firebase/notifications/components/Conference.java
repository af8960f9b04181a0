/*
 * Fills scheduled-conference fields from a nested object in the message data. If that object is
 * absent, parse returns before the base fields are read, and every field keeps its prior value:
 * zero or null on a new instance.
 */
package com.torretia.breeze2.service.firebase.notifications.components;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import org.json.JSONObject;

public class Conference extends ComponentBase {
    public long SCHEDULED_CONF_ID;
    public String SCHEDULED_CONF_LABEL;
    public long SCHEDULED_CONF_START_TIME;
    public long SCHEDULED_CONF_END_TIME;
    /**
     * Kept as the raw long from the message; nothing here maps it to named states.
     */
    public long SCHEDULED_CONF_STATE;

    @Override
    public void parse(final JSONObject msgData) {
        JSONObject json = getObj(msgData, key(Message.Key.SCHEDULED_CONF));
        if(null == json) { return; }

        super.parse(json);

        this.SCHEDULED_CONF_ID = getLong(json, key(Message.Key.SCHEDULED_CONF_ID));
        this.SCHEDULED_CONF_LABEL = getStr(json, key(Message.Key.SCHEDULED_CONF_LABEL));
        this.SCHEDULED_CONF_START_TIME = getLong(json, key(Message.Key.SCHEDULED_CONF_START_TIME));
        this.SCHEDULED_CONF_END_TIME = getLong(json, key(Message.Key.SCHEDULED_CONF_END_TIME));
        // The end and state fields are read independently of the start time, so no ordering
        // between start and end is checked here.
        this.SCHEDULED_CONF_STATE = getLong(json, key(Message.Key.SCHEDULED_CONF_STATE));
    }
}
