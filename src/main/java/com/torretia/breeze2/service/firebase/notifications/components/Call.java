/*
 * Reads call details from the call object nested in the message. It fills the base fields, the
 * participant through the embedded Contact, and the call start time.
 */
package com.torretia.breeze2.service.firebase.notifications.components;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import org.json.JSONObject;

public class Call extends ComponentBase {
    public long CALL_START_TIME;
    public Contact contact = new Contact();

    @Override
    public void parse(final JSONObject jsonEVSIP) {
        final JSONObject jsonCall = getObj(jsonEVSIP, key(Message.Key.CALL));

        super.parse(jsonCall);
        // Contact looks for its own participant object inside the call object, not in the outer
        // message.
        this.contact.parse(jsonCall);

        this.CALL_START_TIME = getLong(jsonCall, key(Message.Key.CALL_START_TIME));
    }
}
