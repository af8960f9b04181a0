package com.torretia.breeze2.settings;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.InviteGuest;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Invite guest, opened from the Account tab, refuses a malformed address, shows the engine's
 * refusal while offline, sends a valid one to the engine and shows who was invited.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteGuestTest {
	@Test
	public void inviteGuest() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_invite);
		InviteGuest invite = Host.await(InviteGuest.class);
		View button = invite.findViewById(R.id.invite_invite_button);

		// An incomplete address leaves the button disabled. Even when it is clicked, no invite may
		// reach the engine.
		Host.type(R.id.invite_email, "guest@");
		assertFalse(button.isEnabled());
		Host.click(R.id.invite_invite_button);
		assertNull(Engine.lastAction("invite"));

		// Offline the engine refuses: the error shows, and the button comes back once it is dismissed.
		Engine.setOnline(false);
		Host.type(R.id.invite_email, "sam.guest@outside.example");
		assertTrue(button.isEnabled());
		Host.click(R.id.invite_invite_button);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.error_online_not_connected),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// The button stays disabled while the refusal is showing. It returns only after the dialog
		// is dismissed and the screen settles.
		assertFalse(button.isEnabled());
		refused.dismiss();
		Host.settle();
		assertTrue(button.isEnabled());

		Engine.setOnline(true);
		// The address typed earlier is still in the field and is sent on this retry.
		Host.click(R.id.invite_invite_button);
		JSONObject sent = Engine.lastAction("invite");
		assertEquals("sam.guest@outside.example", sent.optString("email"));
		assertEquals("An invitation has been sent to sam.guest@outside.example.",
				((TextView) invite.findViewById(R.id.invite_text)).getText().toString());
		assertEquals(View.VISIBLE, invite.findViewById(R.id.invite_another_button).getVisibility());
		// The invite button goes away and the invite-another button takes its place.
		assertEquals(View.GONE, button.getVisibility());
	}
}
