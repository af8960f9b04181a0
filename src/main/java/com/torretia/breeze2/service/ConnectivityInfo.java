/*
 * Holds a connectivity flag, connection type and subtype, defaulting to no connectivity and
 * NOT_AVAILABLE, and export copies them into a JNIConnectivityInfo.
 */
package com.torretia.breeze2.service;

import com.torretia.breeze2.ecapi.exports.MessageTypes;

public class ConnectivityInfo {
    public boolean hasConnectivity = false;
    public MessageTypes.PhoneConnectionType type = MessageTypes.PhoneConnectionType.NOT_AVAILABLE;
    public MessageTypes.PhoneConnectionSubType subtype = MessageTypes.PhoneConnectionSubType.NOT_AVAILABLE;

    public JNIConnectivityInfo export() {
        return new JNIConnectivityInfo(hasConnectivity, type, subtype);
    }
}
