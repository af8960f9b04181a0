/*
 * Forwards every connectivity-change broadcast to native code through
 * BreezeJNI.connectivityUpdate, optionally dropping the first one after construction.
 * getConnectivityInfo builds a ConnectivityInfo snapshot of the active network. Mobile subtypes
 * map from TelephonyManager network-type constants. A Wi-Fi subtype is inferred by matching the
 * link speed and, on API 21 and later, the frequency against per-standard rate tables. registerTo
 * and unregister attach and detach the receiver on a Context.
 */
package com.torretia.breeze2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torretia.breeze2.BreezeJNI;
import com.torretia.breeze2.ecapi.exports.MessageTypes;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectivityReceiver";

	/**
	 * When true, update swallows exactly one call and then clears this flag, e.g. the immediate
	 * delivery of the sticky connectivity broadcast on registration.
	 */
	private boolean ignoreNextUpdate = false;

	public ConnectivityReceiver(boolean ignoreNextUpdate) {
		this.ignoreNextUpdate = ignoreNextUpdate;
	}

	/**
	 * Several constants share a result: 1xRTT and CDMA give CDMA1X, HSPA and HSUPA give HSUPA, and
	 * IDEN gives GPRS; any constant not listed yields UNKNOWN.
	 */
	private static MessageTypes.PhoneConnectionSubType mobileNetworkType(int subtype) {
		switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return MessageTypes.PhoneConnectionSubType.CDMA1X;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return MessageTypes.PhoneConnectionSubType.CDMA1X;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return MessageTypes.PhoneConnectionSubType.EDGE;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return MessageTypes.PhoneConnectionSubType.EHRPD;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return MessageTypes.PhoneConnectionSubType.CDMAEVDOR0;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return MessageTypes.PhoneConnectionSubType.CDMAEVDORA;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return MessageTypes.PhoneConnectionSubType.CDMAEVDORB;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return MessageTypes.PhoneConnectionSubType.GPRS;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return MessageTypes.PhoneConnectionSubType.HSDPA;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return MessageTypes.PhoneConnectionSubType.HSUPA;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return MessageTypes.PhoneConnectionSubType.HSPAP;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return MessageTypes.PhoneConnectionSubType.HSUPA;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return MessageTypes.PhoneConnectionSubType.GPRS; // closest match
			case TelephonyManager.NETWORK_TYPE_LTE:
				return MessageTypes.PhoneConnectionSubType.LTE;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return MessageTypes.PhoneConnectionSubType.WCDMA;
		}
		
		return MessageTypes.PhoneConnectionSubType.UNKNOWN;
	}

	/**
	 * The link speed is whole Mb/s, so each fractional rate is accepted by its floor or ceiling:
	 * 5.5 matches 5 or 6, and 58.5 matches 58 or 59. An empty list never matches.
	 */
	private static boolean speedMatches(final double[] speedList, int speed) {
		for (double point : speedList) {
			if ((int)Math.floor(point) == speed || (int)Math.ceil(point) == speed) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A frequency of 0 means unknown and matches every band. Other targets use an open window of
	 * target plus or minus target/10, so 2400 accepts 2161 to 2639; 5000 instead uses the fixed
	 * closed range 4910 to 5875.
	 */
	private static boolean freqApprox(int in, int target) {
		if (target == 5000) {
			return in == 0 || (in >= 4910 && in <= 5875);
		}

		return in == 0 || (in > target - (target / 10) && in < target + (target / 10));
	}

	private static MessageTypes.PhoneConnectionSubType wifiNetworkType(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();

		int speed = info.getLinkSpeed();
		// Build.VERSION.SDK is parsed as a number; below 21 the frequency stays 0, so every band
		// check passes and the speed alone decides.
		int freq = (Integer.valueOf(Build.VERSION.SDK) >= 21) ? info.getFrequency() : 0;
		Logger.get().log(Log.DEBUG, TAG, "WiFi: " + speed + " Mb/s, " + freq + " MHz");

		final double[] b = {1, 2, 5.5, 11},
				g = {6, 9, 12, 18, 24, 36, 48, 54},
				n = {6.5, 13, 19.5, 26, 39, 52, 58.5, 65, 13, 26, 39, 52, 78, 104, 117, 130, 19.5, 39, 58.5, 78, 117, 156,
						175.5, 195, 26, 52, 78, 104, 156, 208, 234, 260, 13.5, 27, 40.5, 54, 81, 108, 121.5, 135, 27, 54, 81,
						108, 162, 216, 243, 270, 40.5, 81, 121.5, 162, 243, 324, 364.5, 405, 54, 108, 162, 216, 324, 432, 486,
						540},
				nsgi = {7.2, 14.4, 21.7, 28.9, 43.3, 57.8, 65, 72.2, 14.4, 28.9, 43.3, 57.8, 86.7, 115.6, 130, 144.4, 21.7,
						43.3, 65, 86.7, 130, 173.3, 195, 216.7, 28.9, 57.8, 86.7, 115.6, 173.3, 231.1, 260, 288.9, 15, 30, 45,
						60, 90, 120, 135, 150, 30, 60, 90, 120, 180, 240, 270, 300, 45, 90, 135, 180, 270, 360, 405, 450, 60,
						120, 180, 240, 360, 480, 540, 600},
				ac = {13, 14.4, 27, 30, 58.5, 65, 117, 130, 19.5, 21.7, 40.5, 45, 87.8, 97.5, 175.5, 195, 26, 28.9, 54, 60,
						117, 130, 234, 260, 39, 43.3, 81, 90, 175.5, 195, 351, 390, 52, 57.8, 108, 120, 234, 260, 468, 520, 58.5,
						65, 121.5, 135, 263.3, 292.5, 526.5, 585, 65, 72.2, 135, 150, 292.5, 325, 585, 650, 78, 86.7, 162, 180,
						351, 390, 702, 780, 180, 200, 390, 433.3, 780, 866.7,
						13, 14.4, 27, 30, 58.5, 65, 117, 130, 26, 28.9, 54, 60, 117, 130, 234, 260, 39, 43.3, 81, 90, 175.5,
						195, 351, 390, 52, 57.8, 108, 120, 234, 260, 468, 520, 78, 86.7, 162, 180, 351, 390, 702, 780, 104, 115.6,
						216, 240, 468, 520, 936, 1040, 117, 130.3, 243, 270, 526.5, 585, 1053, 1170, 130, 144.4, 270, 300, 585,
						650, 1170, 1300, 156, 173.3, 324, 360, 702, 780, 1404, 1560, 360, 400, 780, 866.7, 1560, 1733.4,
						19.5, 21.7, 40.5, 45, 87.8, 97.5, 175.5, 195, 39, 43.3, 81, 90, 175.5, 195, 351, 390, 58.5, 65, 121.5, 135,
						263.3, 292.5, 526.5, 585, 78, 86.7, 162, 180, 351, 390, 702, 780, 117, 130, 243, 270, 526.5, 585, 1053,
						1170, 156, 173.3, 324, 360, 702, 780, 1404, 1560, 175.5, 195, 364.5, 405, 1579.5, 1755, 195, 216.7, 405,
						450, 877.5, 975, 1755, 1950, 234, 260, 486, 540, 1053, 1170, 2106, 2340, 260, 288.9, 540, 600, 1170,
						1300, 2340, 2600, 26, 28.8, 54, 60, 117.2, 130, 234, 260, 52, 57.6, 108, 120, 234, 260, 468, 520, 78, 86.8,
						162, 180, 351.2, 390, 702, 780, 104, 115.6, 216, 240, 468, 520, 936, 1040, 156, 173.2, 324, 360, 702, 780,
						1404, 1560, 208, 231.2, 432, 480, 936, 1040, 1872, 2080, 234, 260, 486, 540, 1053.2, 1170, 2106, 2340,
						260, 288.8, 540, 600, 1170, 1300, 2340, 2600, 312, 346.8, 648, 720, 1404, 1560, 2808, 3120, 720, 800,
						1560, 1733.2, 3120, 3466.8};
		// the speed report does not necessarily match any in the following set
		// the values are listed and matched to different channel widths and sgi/no_sgi.
		// we match the value for the current bitrate
		// the data rates in Mbit/s for different channel configurations

		if (freqApprox(freq, 2400) && speedMatches(b, speed))
			return MessageTypes.PhoneConnectionSubType.WIFI_11B;
		// Rates overlap between tables, so the first match wins: 54 Mb/s at 2.4 GHz is caught by g
		// before n, while at 5 GHz 54 falls to n before ac or a.
		if (freqApprox(freq, 2400) && speedMatches(g, speed))
			return MessageTypes.PhoneConnectionSubType.WIFI_11G;
		if ((freqApprox(freq, 2400) || freqApprox(freq, 5000)) && (speedMatches(n, speed) || speedMatches(nsgi, speed)))
			return MessageTypes.PhoneConnectionSubType.WIFI_11N;
		if (freqApprox(freq, 5000) && speedMatches(ac, speed))
			return MessageTypes.PhoneConnectionSubType.WIFI_11AC;
		// Only a rate found in g but in none of n, nsgi or ac reaches here on 5 GHz, e.g. 9 Mb/s
		// gives WIFI_11A; with frequency 0 the same 9 is taken as WIFI_11G earlier.
		if (freqApprox(freq, 5000) && speedMatches(g, speed))
			return MessageTypes.PhoneConnectionSubType.WIFI_11A;
		
		// Also reached for frequencies outside both windows, e.g. 5955 MHz lies above the 5000
		// range.
		return MessageTypes.PhoneConnectionSubType.UNKNOWN;
	}

	public void registerTo(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Each registerTo needs one matching unregister; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public void update(Context context) {
		if (ignoreNextUpdate) {
			ignoreNextUpdate = false;
			return;
		}
		
		// Only signals that something changed; no connectivity data is passed along here.
		BreezeJNI.connectivityUpdate();
	}
	
	public static ConnectivityInfo getConnectivityInfo(Context context) {
		ConnectivityInfo info = new ConnectivityInfo();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Connecting also counts as connectivity; a null active network leaves every default in
		// place and skips the type mapping.
		info.hasConnectivity = (ni != null && ni.isConnectedOrConnecting());
		Logger.get().log(Log.DEBUG, TAG, "Connectivity change: has connectivity = " + info.hasConnectivity);

		if (info.hasConnectivity) {
			int type = ni.getType();
			// Only mobile and Wi-Fi set a subtype; ethernet and Bluetooth keep NOT_AVAILABLE. Any
			// other type keeps both type and subtype NOT_AVAILABLE while hasConnectivity stays
			// true.
			switch (type) {
				case ConnectivityManager.TYPE_MOBILE: {
					info.type = MessageTypes.PhoneConnectionType.MOBILE;

					int subtype = ni.getSubtype();
					info.subtype = mobileNetworkType(subtype);
				}
					break;

				case ConnectivityManager.TYPE_WIFI: {
					info.type = MessageTypes.PhoneConnectionType.WIFI;
					info.subtype = wifiNetworkType(context);
				}
					break;

				case ConnectivityManager.TYPE_ETHERNET: {
					info.type = MessageTypes.PhoneConnectionType.ETHERNET;
					
				}
					break;

				case ConnectivityManager.TYPE_BLUETOOTH: {
					info.type = MessageTypes.PhoneConnectionType.BLUETOOTH;
				}
					break;
				
				// ignore others
			}
			
			Logger.get().log(Log.DEBUG, TAG, "Connectivity is: " + info.type + " subType: " + info.subtype);
		}
		
		return info;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast, whatever its extras, is handled the same way, so the ignore flag
		// applies here too.
		update(context);
	}
}
