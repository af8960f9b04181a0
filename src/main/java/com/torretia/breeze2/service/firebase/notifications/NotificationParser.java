/*
 * Turns a raw push message string into a concrete notification object. parsePayload tokenizes the
 * string and has a throwaway TempNotification parse the shared header and check type and version
 * support. getObjectFromType then picks the subclass for the payload type, which receives the
 * context and parses the same JSON again in full. Bad JSON, a non-object value, an unsupported
 * header or an unmapped type each yield null.
 */
package com.torretia.breeze2.service.firebase.notifications;

import android.content.Context;

import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.notifications.types.CallIncoming;
import com.torretia.breeze2.service.firebase.notifications.types.CallMissedNew;
import com.torretia.breeze2.service.firebase.notifications.types.CallMissedReset;
import com.torretia.breeze2.service.firebase.notifications.types.ConferenceJoin;
import com.torretia.breeze2.service.firebase.notifications.types.GenericAnnouncement;
import com.torretia.breeze2.service.firebase.notifications.types.IMNewMessage;
import com.torretia.breeze2.service.firebase.notifications.types.IMReadMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationParser {
    private final static String TAG = "PayloadHandler";
    /**
     * Both bounds are 1, so isSupported accepts only version 1 payloads.
     */
    private static final int MIN_VERSION = 1;
    private static final int MAX_VERSION = 1;

    private static void log(int level, String message) {
        Logger.get().log(level, TAG, message);
    }

    private static void loge(String message, Exception e) {
        Logger.get().log(TAG, message, e);
    }

    public BaseNotification parsePayload(Context context, String strobj) {

        BaseNotification newPayload = null;
        BaseNotification temp = new TempNotification();

        JSONTokener tokener = new JSONTokener(strobj);
        Object v = null;
        try {
            // nextValue reads only the first JSON value; on a syntax error v stays null and the
            // method returns null.
            v = tokener.nextValue();
        } catch (JSONException e) {
            loge("error parsing notification json! ", e);
        }

        // Arrays, strings and other non-object values skip this block and return null.
        if ((v != null) && (v instanceof JSONObject)) {
            JSONObject json = (JSONObject) v;

            if (!temp.isSupported(json, MIN_VERSION, MAX_VERSION)) {
                return null;
            }

            log(3, "Parsed notification from FCM message, type: " + temp.getPayloadType() +
                    " version " + temp.version);
            // isSupported returned true, so getPayloadType is non-null here, which the switch in
            // getObjectFromType needs.
            newPayload = getObjectFromType(temp.getPayloadType(), temp.version);
            if (newPayload != null) {
                // The context is set before parse so the subclass already has it while parsing.
                newPayload.setContext(context);
                newPayload.parse(json);
            }
        }

        return newPayload;
    }

    BaseNotification getObjectFromType(MessageTypes.NotificationType type, long version) {
        BaseNotification newPayload = null;
        // Any NotificationType without a case below is logged at level 2 and gives null.
        switch (type) {
            case GENERIC_NOTIFICATION:
                newPayload = new GenericAnnouncement();
                break;
            case CALL_INCOMING:
                newPayload = new CallIncoming();
                break;
            case CALL_NEW_MISSED:
                newPayload = new CallMissedNew();
                break;
            case SET_PHONE_INFO:
                newPayload = new CallMissedReset();
                break;
            case IM_NEW_MESSAGE:
                newPayload = new IMNewMessage();
                break;
            case IM_READ_MESSAGE:
                newPayload = new IMReadMessage();
                break;
            case CONFERENCE:
                newPayload = new ConferenceJoin();
                break;
            default:
                log(2, "don't have an object type for " + type);
                break;
        }
        return newPayload;
    }

    /**
     * Serves only to parse and validate the header; its display getters and aggregate all throw,
     * so it must never be displayed or aggregated.
     */
    private static class TempNotification extends MustAggregateNotification {
        public BaseNotification aggregate(boolean muted) {
            throw new IllegalStateException();
        }
    }
}
