/*
 * Opens About from the Account tab, checks the version line as the engine reports it, and checks
 * that the privacy link starts a view intent.
 */
package com.torretia.breeze2.settings;

import android.content.Intent;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.About;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About, opened from the Account tab, shows the engine's version and opens the terms and privacy links. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void about() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_about);
		About about = Host.await(About.class);

		assertEquals("Version standin (1)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_privacy_policy).performClick();
		// getNextStartedActivity takes the intent the click started from Robolectric's record of
		// started activities.
		Intent link = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://vendor.example/privacy", link.getDataString());
	}
}
