package com.torretia.breeze2.signin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.Activate;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.ActivateHelp;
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

/** Sign in by email and activation code; wrong code, resend and back on the way. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Used for both sign-in passes; the code page header and the help text are each checked to
	 * contain it.
	 */
	private static final String EMAIL = "ava.morgan@northwind.example";

	@Test
	public void signIn() {
		// Reset before launch so the launcher routes to the email page, which await then waits
		// for.
		Engine.reset();
		Host.launch();
		ActivateEmail start = Host.await(ActivateEmail.class);

		// Empty and malformed addresses are refused.
		for (String bad : new String[] {"", "ava", "ava@northwind", "ava@northwind.e", "a@b@c.example"}) {
			Host.type(R.id.start_edit_email, bad);
			assertFalse(bad, start.findViewById(R.id.start_continue).isEnabled());
			Host.click(R.id.start_continue);
		}
		// None of the five clicks reached the engine as an email action.
		assertNull(Engine.lastAction("pasta_email"));

		Host.type(R.id.start_edit_email, EMAIL);
		assertTrue(start.findViewById(R.id.start_continue).isEnabled());
		Host.click(R.id.start_continue);
		assertEquals(EMAIL, Engine.lastAction("pasta_email").optString("email"));
		Activate code = Host.await(Activate.class);
		assertTrue(text(R.id.activate_header).contains(EMAIL));

		// A wrong code shows the error dialog; OK clears it.
		String right = Engine.lastMailedCode();
		// Always differs from the mailed code: if the mailed code is 000000 then 111111 is typed,
		// otherwise 000000.
		enterCode(right.equals("000000") ? "111111" : "000000");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(code.getString(R.string.login_error_incorrect_code_text),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settle so the clear-error round trip has run before the action log and the dialog are
		// checked.
		Host.settle();
		assertNotNull(Engine.lastAction("pasta_clear_error"));
		assertFalse(dialog.isShowing());

		// Help resends the email and returns to the code page.
		Host.click(R.id.activate_cannot_find_email_button);
		Host.await(ActivateHelp.class);
		assertTrue(text(R.id.activate_help_check_email_text).contains(EMAIL));
		Host.click(R.id.activate_help_request_email);
		assertNotNull(Engine.lastAction("pasta_resend_email"));
		Host.await(Activate.class);

		// Back returns to the email page.
		Host.current().onBackPressed();
		// The back action reports the page being left as old_page 4.
		assertEquals(4, Engine.lastAction("pasta_back").optInt("old_page"));
		Host.await(ActivateEmail.class);

		Host.type(R.id.start_edit_email, EMAIL);
		Host.click(R.id.start_continue);
		Host.await(Activate.class);
		// A long press pastes the mailed code, which is sent once (after the wrong code above).
		ClipboardManager clipboard = Host.app().getSystemService(ClipboardManager.class);
		// The digits sit inside other text, so the long press must pick the code out of "Your
		// code: " plus the code.
		clipboard.setPrimaryClip(ClipData.newPlainText("code", "Your code: " + Engine.lastMailedCode()));
		Host.current().findViewById(R.id.activate_digit_frame_1).performLongClick();
		Host.settle();
		// Exactly two activations: the wrong code typed earlier and this pasted one; the second
		// pass's email sent none of its own.
		assertEquals(2, Engine.actions().stream().filter(a -> a.optString("action").equals("pasta_activate")).count());
		assertEquals(Engine.lastMailedCode(), Engine.lastAction("pasta_activate").optString("code"));
		Host.await(MainView.class);
	}

	/**
	 * Types into the hidden box, then settles so the engine's reply, such as the error dialog, is
	 * showing before the caller looks.
	 */
	private static void enterCode(String digits) {
		Host.type(R.id.activate_textbox_invisible, digits);
		Host.settle();
	}

	/**
	 * Reads from whichever activity is currently in front, not from one captured earlier.
	 */
	private static String text(int id) {
		return ((TextView) Host.current().findViewById(id)).getText().toString();
	}
}
