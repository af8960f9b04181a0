package com.torretia.breeze2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its callbacks when the screen turns off (the device becomes non-interactive).
 */
public class ScreenReceiver extends BroadcastReceiver {
	private static final String TAG = "ScreenReceiver";

	public interface ScreenReceiverOffCallback {
		void onNonInteractive();
	}

	private final CopyOnWriteArrayList<ScreenReceiverOffCallback> screenOffCallbacks = new CopyOnWriteArrayList<>();

	public void registerTo(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public void addScreenOffCallback(ScreenReceiverOffCallback callback) {
		screenOffCallbacks.addIfAbsent(callback);
	}

	public void removeScreenOffCallback(ScreenReceiverOffCallback callback) {
		screenOffCallbacks.remove(callback);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Logger.get().log(3, TAG, "Screen turned off");
			for (ScreenReceiverOffCallback callback : screenOffCallbacks) {
				callback.onNonInteractive();
			}
		}
	}
}
