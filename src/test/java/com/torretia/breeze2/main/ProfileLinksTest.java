package com.torretia.breeze2.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Account tab's links: manage account shows the engine's refusal while offline and opens
 * its link online, support opens the support page, send feedback files a report and mails its
 * reference, voicemail greeting calls voicemail.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileLinksTest {
	@Test
	public void profileLinks() {
		// The greeting step ends in InCall, so both permissions are granted before launch.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_account);

		// Offline the engine can't fetch the link: the app says why.
		Engine.setOnline(false);
		Host.click(R.id.contact_layout_settings);
		assertNotNull(Engine.lastAction("manage_account"));
		// The latest dialog is the refusal; its text is in android.R.id.message.
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.error_online_not_connected),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// Dismissed and back online before the next taps, which expect an opened page rather than
		// a dialog.
		refused.dismiss();
		Engine.setOnline(true);

		Intent account = opened(main, R.id.contact_layout_settings);
		assertNotNull(Engine.lastAction("manage_account"));
		assertEquals(Intent.ACTION_VIEW, account.getAction());
		assertEquals("http://localhost:8080/account", account.getDataString());

		Intent support = opened(main, R.id.contact_layout_support);
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals(Host.app().getString(R.string.about_url_support), support.getDataString());

		Intent mail = opened(main, R.id.contact_layout_send_feedback);
		assertNotNull(Engine.lastAction("send_feedback"));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(Host.app().getString(R.string.feedback_email_address), mail.getData().getSchemeSpecificPart());
		// The subject carries the report reference the engine returns for the feedback, "ocr-1".
		assertEquals(Host.app().getString(R.string.feedback_email_subject, "ocr-1"), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The greeting is recorded on a call to voicemail.
		assertEquals(View.VISIBLE, main.findViewById(R.id.contact_layout_change_greeting).getVisibility());
		Host.click(R.id.contact_layout_change_greeting);
		assertNotNull(Engine.lastAction("change_mailbox_greeting"));
		Host.await(InCall.class);
	}

	/** Taps the view and returns the activity intent the app sends once the engine has answered. */
	private static Intent opened(MainView main, int id) {
		main.findViewById(id).performClick();
		// Up to 20 rounds of at most 2 s wait plus 50 ms, roughly 41 s, before giving up.
		for (int i = 0; i < 20; i++) {
			Engine.awaitIdle(2000);
			// The engine's answer reaches the app through the main looper; idling it lets the app
			// start the activity.
			shadowOf(Looper.getMainLooper()).idle();
			// Takes the oldest started intent; an earlier one left unconsumed would be returned
			// instead.
			Intent intent = shadowOf(Host.app()).getNextStartedActivity();
			if (intent != null)
				return intent;
			Host.sleep(50);
		}
		throw new AssertionError("nothing opened on " + Host.describe(main));
	}
}
