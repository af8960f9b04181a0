/*
 * Carries connectivity state as plain fields, keeping the connection type and subtype as their
 * integer getVal() values rather than as enums.
 */
package com.torretia.breeze2.service;

import com.torretia.breeze2.ecapi.exports.MessageTypes;

public class JNIConnectivityInfo
{
	public boolean hasConnectivity;
	public int type;
	public int subtype;

	public JNIConnectivityInfo(boolean hasConnectivity, MessageTypes.PhoneConnectionType type, MessageTypes.PhoneConnectionSubType subtype)
	{
		this.hasConnectivity = hasConnectivity;
		this.type = type.getVal();
		this.subtype = subtype.getVal();
	}
}
