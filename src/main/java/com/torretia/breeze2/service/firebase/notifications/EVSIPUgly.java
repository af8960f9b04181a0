/*
 * Turns a numeric conversation id into its decimal string, e.g. 57 becomes "57", and maps zero or
 * negatives to "".
 */
package com.torretia.breeze2.service.firebase.notifications;

public class EVSIPUgly {

    public static String evsipConvToEcapiConv(long evsip_convid) {
        if (evsip_convid <= 0) {
            return "";
        }
        return Long.toString(evsip_convid);
    }

}
