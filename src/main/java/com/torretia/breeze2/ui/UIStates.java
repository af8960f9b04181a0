package com.torretia.breeze2.ui;

public class UIStates {
	
	/** The type of a number to call */
	public enum ContactIDType {
		/** Conference ShortID, Conference ID, Conference URI */
		GLOBAL,
		/** Contact ID, favorite */
		FAVORITE,
		/** Contact ID, person/descriptor */
		PERSONAL,
		/** E.164, URI*/
		URI
	}
	
	/**
	 * Reported availability of a contact; UNKNOWN covers any state not otherwise known.
	 */
	public enum Presence {
		AVAILABLE,
		BUSY,
		DISCONNECTED,
		DO_NOT_DISTURB,
		FORWARD,
		NOTIFIABLE,
		UNKNOWN
	}
}
