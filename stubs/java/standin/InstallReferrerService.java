/*
 * Stand-in for the Play Store's install-referrer service (com.android.vending's
 * com.google.android.finsky.externalreferrer.GetInstallReferrerService), which this host lacks.
 * The installreferrer 2.2 library (InstallReferrerClient) binds to it with the action
 * com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE and makes its one call, c(Bundle);
 * from the Bundle returned it reads the link the user followed before installing, when they
 * followed it and when the install began. Host makes the store and this binder known to Android.
 */
package standin;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class InstallReferrerService extends IGetInstallReferrerService.Stub {
	private static String referrer;
	private static long clickSeconds, installBeginSeconds;

	/**
	 * The user followed the link secondsAgo seconds ago, and the store began installing the app
	 * right then.
	 */
	public static void installedFrom(String link, long secondsAgo) {
		referrer = link;
		clickSeconds = installBeginSeconds = Engine.now() - secondsAgo;
	}

	/**
	 * The store answers the asking app (request's "package_name") with the referrer it was
	 * installed through and the times in seconds; with nothing (no install begin time) when it
	 * was not installed from a link.
	 */
	@Override
	public Bundle c(Bundle request) {
		Bundle details = new Bundle();
		// Ignores request's package_name; the Play Store answers each app with its own referrer.
		if (referrer != null) {
			details.putString("install_referrer", referrer);
			details.putLong("referrer_click_timestamp_seconds", clickSeconds);
			details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
		}
		return details;
	}
}
