/*
 * Holds a window flag that asks the system to dismiss the keyguard until the device is found
 * unlocked, then finishes. onCreate checks at once through poke. If the device is still locked, it
 * adds FLAG_DISMISS_KEYGUARD and registers a receiver for screen on, screen off and user-present
 * broadcasts; screen-on and user-present each run poke again. A static counter numbers the
 * instances so that only the most recently created one clears the flag in onDestroy.
 */
package com.torretia.breeze2.ui.activities;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.torretia.breeze2.R;

public class KeyguardDismissActivity extends BaseActivity {
    private ScreenReceiver receiver;
	/**
	 * Number given to this instance in onCreate; compared with the static counter in onDestroy.
	 */
	private int instanceID = 0;
	/**
	 * Shared by every instance and incremented on each onCreate, so it holds the number of the
	 * newest instance.
	 */
	private static int instances = 0;


    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.DISMISS_KEYGUARD;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceID = ++instances;
        setContentView(R.layout.activity_start);
        // When already unlocked, the activity finishes without the flag or the receiver, leaving
        // receiver null so onDestroy skips unregistering it.
        if (poke()) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        receiver = new ScreenReceiver();
        registerReceiver(receiver, receiver.getFilter());
    }

    // Finishes the activity once the keyguard is no longer locked
    private boolean poke(){
        KeyguardManager km = getSystemService(KeyguardManager.class);
        if (!km.isKeyguardLocked()) {
            log("Screen unlocked");
            finish();
			return true;
        }
        return false;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// An older instance destroyed after a newer one was created leaves the flag alone.
		if(instanceID == instances) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	private class ScreenReceiver extends BroadcastReceiver {
        public ScreenReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off is only logged; poke runs on screen-on and user-present.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                log("Screen turned off / now in non-interactive mode");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                log("Screen turned on / now in interactive mode");
                poke();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                log("Device unlocked");
                poke();
            }
        }

        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            return filter;
        }
    }


}
