package com.torretia.breeze2.background;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.CallNotifier;
import com.torretia.breeze2.ui.activities.InCall;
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
 * A call answered on a locked phone asks for the keyguard to go (KeyguardDismissActivity, the
 * app's Choice.DISMISS_KEYGUARD), which finishes once the phone is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyguardTest {
	@Test
	public void keyguard() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		ShadowKeyguardManager keyguard = shadowOf(Host.app().getSystemService(KeyguardManager.class));

		// The phone is locked when a call rings: Android opens the ringing screen from the
		// notification, and the call is answered over the keyguard.
		keyguard.setKeyguardLocked(true);
		Engine.incomingCall("Ben Okafor");
		Host.settle();
		// Sent by hand, as Android would launch a ringing notification's full-screen intent on a
		// locked phone.
		shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(CallNotifier.NOTIFICATION_ID_RINGING).fullScreenIntent.send();
		Host.await(InCall.class);
		Host.click(R.id.incall_incoming_call_answer);
		Activity screen = Host.await(KeyguardDismissActivity.class);
		// The flag asks Android to lift the keyguard. It stays set until the screen finishes.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);

		// The screen coming on while still locked changes nothing.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The phone is still locked, so the dismiss screen must stay.
		Host.settle();
		assertFalse(screen.isFinishing());

		// The user unlocks: it finishes, back to the call, and clears its flag.
		keyguard.setKeyguardLocked(false);
		// Unlocked before the broadcast, so the screen finds the phone unlocked when USER_PRESENT
		// arrives.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// settle destroys the finished screen and returns the activity it uncovers, the call.
		assertTrue(Host.settle() instanceof InCall);
		assertTrue(screen.isFinishing());
		assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
}
