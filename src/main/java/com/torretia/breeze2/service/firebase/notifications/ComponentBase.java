/*
 * Adds helpers to ECAPIStateBase for notification parsing: key turns a Message.Key into the
 * decimal string of its value for JSON lookups, and log and logw write at levels 3 and 2, tagged
 * with the runtime subclass's simple name.
 */
package com.torretia.breeze2.service.firebase.notifications;

import com.torretia.breeze2.ecapi.ECAPIStateBase;
import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.Logger;

import org.json.JSONObject;

public class ComponentBase extends ECAPIStateBase {

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
    }

    protected final String key(Message.Key key) {
        return Integer.toString(key.getVal());
    }

    protected void log(String message) {
        Logger.get().log(3, getClass().getSimpleName(), message);
    }

    protected void logw(String message) {
        Logger.get().log(2, getClass().getSimpleName(), message);
    }

}
