package com.torretia.breeze2.settings;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.SpeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Speed test, opened from the Account tab, shows the engine's refusal while offline; online it
 * asks the engine for a bandwidth test and shows the measured receive and send speeds once the
 * state reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
	@Test
	public void speedTest() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_speed_test);
		SpeedTest screen = Host.await(SpeedTest.class);
		assertEquals("Measure the speed of your connection.", text(screen, R.id.speed_test_status));
		assertEquals("–", text(screen, R.id.speed_test_download));

		// Offline the test can't run: the engine's refusal shows.
		Engine.setOnline(false);
		// Offline is set before this tap and set back on only after the dialog is dismissed, so
		// the second tap below really runs the test.
		Host.click(R.id.speed_test_start);
		// This is the last dialog shown in the process, so it has to be read straight after the
		// tap that shows it.
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.error_online_not_connected),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		refused.dismiss();
		Engine.setOnline(true);

		Host.click(R.id.speed_test_start);
		assertNotNull(Engine.lastAction("bandwidth_test"));
		// These checks run right after the click with no settle, so Host.click must leave the
		// engine's answer and the new state already applied.
		assertEquals("Test complete", text(screen, R.id.speed_test_status));
		assertEquals(View.GONE, screen.findViewById(R.id.speed_test_progress).getVisibility());
		assertTrue(screen.findViewById(R.id.speed_test_start).isEnabled());
		// measured on the stand-in's link (4 Mbit/s), below the display caps
		assertTrue(text(screen, R.id.speed_test_download), text(screen, R.id.speed_test_download).matches("[0-4]\\.\\d Mbit/s"));
		assertTrue(text(screen, R.id.speed_test_upload), text(screen, R.id.speed_test_upload).matches("[0-4]\\.\\d Mbit/s"));
	}

	private static String text(SpeedTest screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
