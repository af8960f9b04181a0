package com.torretia.breeze2.background;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.WindowManager;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.ui.activities.KeyguardDismissActivity;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J34: KeyguardDismissActivity (the app's Choice.DISMISS_KEYGUARD) asks to dismiss the lock screen
 * and finishes once the device is unlocked, at once when it already is.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyguardTest {
	@Test
	public void keyguard() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		ShadowKeyguardManager keyguard = shadowOf(Host.app().getSystemService(KeyguardManager.class));
		Intent dismiss = new Intent(Host.app(), KeyguardDismissActivity.class);

		// Locked: it stays, asking the window to dismiss the keyguard.
		keyguard.setKeyguardLocked(true);
		Activity screen = Host.open(dismiss);
		assertTrue(screen instanceof KeyguardDismissActivity);
		int flags = screen.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		assertFalse(shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());

		// The screen coming on while still locked changes nothing.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.settle();
		assertFalse(screen.isFinishing());

		// The user unlocks: it finishes, back to the app, and clears its flag.
		keyguard.setKeyguardLocked(false);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(Host.settle() instanceof MainView);
		assertTrue(screen.isFinishing());
		assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());

		// Already unlocked: it finishes straight away.
		assertTrue(Host.open(dismiss) instanceof MainView);
	}
}
