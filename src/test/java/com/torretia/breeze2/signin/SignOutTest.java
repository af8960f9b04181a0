package com.torretia.breeze2.signin;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Account tab -> Log out -> confirm signs out to the email page; the sign-out clears what the app kept. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
	@Test
	public void signOut() {
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		// Checked as on before sign-out, so the false at the end shows that sign-out cleared it,
		// not that it was never set.
		assertTrue(Preferences.isOn(main, Preferences.NOTIFICATIONS_ALL));

		// Cancel keeps the user signed in.
		Host.click(R.id.contact_layout_log_out);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals(main.getString(R.string.account_logOut_confirmation_text),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// The negative button is Cancel; it must not send signout.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(confirm.isShowing());
		assertNull(Engine.lastAction("signout"));
		assertTrue(Host.current() instanceof MainView);

		// Confirm signs out; the engine's signed-out state brings the email page.
		Host.click(R.id.contact_layout_log_out);
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling runs the confirm's work before the engine's actions are checked.
		Host.settle();
		assertNotNull(Engine.lastAction("signout"));
		ActivateEmail email = Host.await(ActivateEmail.class);
		assertTrue(email.findViewById(R.id.start_continue).isShown());

		// SignOutListener cleared what the app kept for the signed-in user.
		assertFalse(Preferences.isOn(email, Preferences.NOTIFICATIONS_ALL));
	}
}
