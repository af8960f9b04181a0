/*
 * Abstract Android Service base that writes a debug line through Logger for each lifecycle
 * callback and each outgoing context call it overrides, then hands off to the Service
 * implementation. Messages carry the subclass tag from getTag() and, in most methods, a bracketed
 * count from a LoggingCounter built with that tag. Intents and bundles are logged through Logger's
 * redacted dump helpers instead of their toString. A subclass only supplies getTag(), and keeps
 * this logging by calling super in any callback it overrides.
 */
package com.torretia.breeze2.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import com.torretia.breeze2.uihelpers.LoggingCounter;

public abstract class LoggingService extends Service {
	/**
	 * Built in the field initializer with the subclass tag; its get() value is put in brackets
	 * before messages from log, loge(String) and logBoth.
	 */
	private LoggingCounter instCount = new LoggingCounter(getTag());

	/**
	 * Delegates with an empty argument, so the line ends with two trailing spaces.
	 */
	public void log(String message) {
		log(message, "");
	}
	
	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public void log(String message, Object arg) {
		// A null argument becomes an empty string instead of "null"; otherwise its toString() is
		// used, e.g. for a Configuration or Display.
		log(message, arg == null ? "" : arg.toString());
	}
	
	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public void log(String message, String arg) {
		// Formats at DEBUG priority as "[count] message  arg", e.g. "[3] onTrimMemory  level: 20".
		Logger.get().log(Log.DEBUG, getTag(), "["+instCount.get()+"] "+message + "  " + arg);
	}

	public void loge(String message) {
		// Passes the integer priority 1 straight to Logger and puts "ERROR:" before the counter.
		Logger.get().log(1, getTag(), "ERROR:["+instCount.get()+"] "+message);
	}

	public void loge(String message, Exception ex) {
		// Unlike the other variants this has no counter or priority argument; the exception goes
		// into the text and is also passed on separately.
		Logger.get().log( getTag(), message + ", " + ex, ex);
	}
	
	public void logBoth(String message) {
		// Same "[count] message" format as log(), but sent through Logger.logNoCBreeze.
		Logger.get().logNoCBreeze(Log.DEBUG, getTag(), "["+instCount.get()+"] "+message);
	}

	@Override public void onCreate() {
		log("onCreate");
		super.onCreate();
	}

	@Override public void onStart(Intent intent, int startId) {
		log("onStart startId="+startId+" intent="+ Logger.dumpIntentRedacted(intent));
		super.onStart(intent, startId);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Flags are printed in hex, and the value from super is returned unchanged, so restart
		// behaviour stays the Service default.
		log("onStartCommand startId="+startId+" flags="+Integer.toHexString(flags)+" intent: "+ Logger.dumpIntentRedacted(intent));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		log("onDestroy");
		super.onDestroy();
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged", newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override public void onLowMemory() {
		log("onLowMemory");
		super.onLowMemory();
	}

	@Override public void onTrimMemory(int level) {
		log("onTrimMemory", "level: "+level);
		super.onTrimMemory(level);
	}

	@Override public IBinder onBind(Intent intent) {
		log("onBind: "+Logger.dumpIntentRedacted(intent));
		// Returns null, so binding to a subclass yields no IBinder unless the subclass overrides
		// onBind.
		return null;
	}

	@Override public boolean onUnbind(Intent intent) {
		log("onUnbind: "+Logger.dumpIntentRedacted(intent));
		return super.onUnbind(intent);
	}

	@Override public void onRebind(Intent intent) {
		log("onRebind: "+Logger.dumpIntentRedacted(intent));
		super.onRebind(intent);
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		log("onTaskRemoved: "+Logger.dumpIntentRedacted(rootIntent));
		super.onTaskRemoved(rootIntent);
	}

	@Override public void setTheme(int resid) {
		log("setTheme", "resid: "+resid);
		super.setTheme(resid);
	}

	@Override public void startActivity(Intent intent) {
		log("startActivity: "+Logger.dumpIntentRedacted(intent));
		super.startActivity(intent);
	}

	@Override public void startActivity(Intent intent, Bundle options) {
		log("startActivity: intent:\n"+ Logger.dumpIntentRedacted(intent)+"\nOptions:\n"+Logger.dumpBundleRedacted(options));
		super.startActivity(intent, options);
	}

	@Override public void startActivities(Intent[] intents) {
		// A null array gets one log line and is still passed to super; otherwise the count is
		// logged, then each intent on its own line.
		if(intents==null) {
			log("startActivities(null)");
		} else {
			log("startActivities["+intents.length+"]");
			for(int i=0;i<intents.length;i++) {
				log("intent[" + i + "]:" + Logger.dumpIntentRedacted(intents[i]));
			}
		}
		super.startActivities(intents);
	}

	@Override public void startActivities(Intent[] intents, Bundle options) {
		if(intents==null) {
			// For a null array the options share the single log line; otherwise they are logged
			// after the last intent.
			log("startActivities(null) options: "+Logger.dumpBundleRedacted(options));
		} else {
			log("startActivities["+intents.length+"]");
			for(int i=0;i<intents.length;i++) {
				log("intent[" + i + "]:" + Logger.dumpIntentRedacted(intents[i]));
			}
			log("options: "+Logger.dumpBundleRedacted(options));
		}
		super.startActivities(intents, options);
	}

	@Override public ComponentName startService(Intent service) {
		log("startService: "+Logger.dumpIntentRedacted(service));
		return super.startService(service);
	}

	@Override public boolean stopService(Intent service) {
		log("stopService: "+Logger.dumpIntentRedacted(service));
		return super.stopService(service);
	}

	@Override public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// conn is logged through its toString and flags in hex, ahead of the redacted intent.
		log("bindService conn "+conn+" flags "+Integer.toHexString(flags)+" intent: "+Logger.dumpIntentRedacted(service));
		return super.bindService(service, conn, flags);
	}

	@Override public void unbindService(ServiceConnection conn) {
		log("unbindService", conn);
		super.unbindService(conn);
	}

	@Override public Context createConfigurationContext(Configuration overrideConfiguration) {
		log("createConfigurationContext", overrideConfiguration);
		return super.createConfigurationContext(overrideConfiguration);
	}

	@Override public Context createDisplayContext(Display display) {
		log("createDisplayContext", display);
		return super.createDisplayContext(display);
	}

	/**
	 * First called from the instCount initializer, before subclass fields are assigned, so the
	 * returned tag must not depend on them.
	 */
	abstract public String getTag();
}
