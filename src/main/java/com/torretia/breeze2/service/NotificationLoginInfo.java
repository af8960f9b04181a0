/*
 * Holds the logged-in username and a first and last name split from a display name, in one lazily
 * created instance whose username is loaded from Preferences on first use. set() and onSignedOut()
 * go through the private setters, which write each change to Preferences and keep the in-memory
 * copies in step; getters and setters synchronize on the instance.
 */
package com.torretia.breeze2.service;

import android.content.Context;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.service.firebase.notifications.types.ConferenceJoin;

public class NotificationLoginInfo {
	private static NotificationLoginInfo instance;
	private String username;
	private String firstName;
	private String lastName;

	public static NotificationLoginInfo getInstance(Context context) {
		// Returns the first instance made; the context is only read on that first call.
		if(instance != null) return instance;	
		return instance = new NotificationLoginInfo(context);
	}

	private NotificationLoginInfo(Context context) {
		// Names start null and are only filled by a later set(); they are not read back from
		// Preferences here.
		username = Preferences.getLoggedInUser(context);
	}

	/**
	 * @return username provided during login
	 */
	public synchronized String getUsername() {
		return username;
	}

	public synchronized String getFirstName() {
		return firstName;
	}

	public synchronized String getLastName() {
		return lastName;
	}

	public synchronized void set(Context context, String username, String displayName) {
		// The username is stored first, then the display name; a display name that cannot be split
		// leaves the old names in place.
		setUsername(context, username);
		setDisplayName(context, displayName);
	}

	/** Immediately clears the saved username and names */
	public synchronized void onSignedOut(Context context) {
		setUsername(context, null);
		setDisplayName(context, null);
	}

	private synchronized void setUsername(Context context, String username) {
		// A null username is never skipped, so onSignedOut always writes null to Preferences, even
		// when already signed out.
		if(username!=null && username.equals(this.username)) return;
		this.username = username;
		Preferences.setLoggedIn(context, username);
	}

	private synchronized void setDisplayName(Context context, String displayName) {
		if(displayName == null) {
			firstName = null;
			lastName = null;
			Preferences.setNames(context, null, null);
		} else {
			// Automatically parse it into firstname lastname format
			String firstName = ConferenceJoin.hackFirstName(displayName);
			String lastName = ConferenceJoin.hackLastName(displayName);
			// If either part is null or empty, returns without touching the stored names.
			if(firstName==null || lastName==null || firstName.isEmpty() || lastName.isEmpty()) return; // Not enough info
			// Unchanged names skip the Preferences write.
			if(firstName.equals(this.firstName) && lastName.equals(this.lastName)) return;

			Preferences.setNames(context, firstName, lastName);
			this.firstName = firstName;
			this.lastName = lastName;
		}
	}

	private static void log(int prio, String message) {
		Logger.get().log(prio, NotificationLoginInfo.class.getSimpleName(), message);
	}
}
