package com.torretia.breeze2.signin;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.Activate;
import com.torretia.breeze2.ui.activities.ActivateConfirm;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.ActivateGuestWarning;
import com.torretia.breeze2.ui.activities.ActivateInvite;
import com.torretia.breeze2.ui.activities.ActivateNewUser;
import com.torretia.breeze2.ui.activities.ActivateOrgName;
import com.torretia.breeze2.ui.activities.ActivatePermissions;
import com.torretia.breeze2.ui.activities.ActivatePhoneNumber;
import com.torretia.breeze2.ui.activities.ActivateTooOld;
import com.torretia.breeze2.ui.activities.ActivateWelcomeBack;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new address goes through the new-account pages: name, phone, organisation, confirm, invite.
 * Then, as the servers decide: a guest grants permissions, confirms and is warned; a new address in
 * an organisation's domain joins it; a returning user is welcomed back; a too old app is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAccountTest {
	@Test
	public void newAccount() {
		Engine.reset();
		// Set before launch, so the first address is taken as new and goes through the new-user
		// pages.
		Engine.newUser(true);
		Host.launch();
		Host.await(ActivateEmail.class);
		signIn("sam.reed@riverside.example");

		Host.await(ActivateNewUser.class);
		Host.type(R.id.activate_new_user_firstname, "Sam");
		Host.type(R.id.activate_new_user_lastname, "Reed");
		Host.click(R.id.activate_new_user_button);
		JSONObject user = Engine.lastAction("pasta_new_user");
		assertEquals("Sam", user.optString("firstname"));
		assertEquals("Reed", user.optString("secondname"));

		Host.await(ActivatePhoneNumber.class);
		Host.type(R.id.activate_phoneNumber_number, "+44 7700 900555");
		Host.click(R.id.activate_phoneNumber_button);
		assertEquals("+44 7700 900555", Engine.lastAction("pasta_set_phone").optString("phone_number"));

		Host.await(ActivateOrgName.class);
		Host.type(R.id.activate_orgname_name, "Riverside Works");
		Host.click(R.id.activate_orgname_button);
		assertEquals("Riverside Works", Engine.lastAction("pasta_new_org").optString("org_name"));

		Host.await(ActivateConfirm.class);
		assertTrue(text(R.id.activate_confirm_text).contains("Riverside Works"));
		Host.click(R.id.activate_confirm_button);
		// Each confirm tells the engine the page it left. The numbers asserted in this test differ
		// by route, so a wrong route shows up here.
		assertEquals(9, Engine.lastAction("pasta_next_page").optInt("old_page"));

		// A name without a domain gets the user's own domain.
		ActivateInvite invite = Host.await(ActivateInvite.class);
		assertTrue(text(R.id.activate_invite_text_header).contains("Riverside Works"));
		Host.type(R.id.activate_invite_edit, "zoe");
		View edit = invite.findViewById(R.id.activate_invite_edit);
		// Enter is sent as a down and up pair on the edit view. The name is completed only after
		// Enter, not on typing alone.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		// The completed address is checked in the screen's text before it is sent.
		assertTrue(Host.describe(invite), Host.describe(invite).contains("zoe@riverside.example"));
		// Invite is a menu item, so it is clicked through the shadow activity rather than by view
		// id.
		shadowOf(invite).clickMenuItem(R.id.menu_action_invite);
		Host.settle();
		assertEquals("[\"zoe@riverside.example\"]", Engine.lastAction("pasta_invite").optJSONArray("emails").toString());

		// The new organisation's first user has no chats yet.
		Host.await(MainView.class);
		// The empty-chats text is searched for anywhere in the decor view.
		assertNotNull(Host.describe(Host.current()), Host.find(Host.current().getWindow().getDecorView(), Host.app().getString(R.string.conversations_empty)));

		// A guest of the people file, and the servers ask for permissions: granted, then the guest
		// account is confirmed and warned about; "change email" signs out.
		signOut();
		// Set between sign-out and sign-in, so only this sign-in is asked for permissions.
		Engine.askPermissions();
		signIn("rosa.vidal@fieldnotes.example");
		Host.await(ActivatePermissions.class);
		Host.click(R.id.activate_permissions_button);
		// Robolectric shows no system dialog: the request is read from the shadow, granted, and
		// its result delivered by hand.
		ShadowActivity.PermissionsRequest asked = shadowOf(Host.current()).getLastRequestedPermission();
		shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
		// 0 is PackageManager.PERMISSION_GRANTED, once for each of the two results.
		Host.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
		Host.await(ActivateConfirm.class);
		assertEquals(14, Engine.lastAction("pasta_next_page").optInt("old_page"));
		assertEquals(Host.app().getString(R.string.login_done_restricted_text), text(R.id.activate_confirm_text));
		Host.click(R.id.activate_confirm_button);
		Host.await(ActivateGuestWarning.class);
		// The warning text is formatted with the address's domain.
		assertEquals(Host.app().getString(R.string.login_restrictedWarning_text, "fieldnotes.example"), text(R.id.login_restrictedWarning_text));
		Host.click(R.id.activate_restricted_change_email);
		assertNotNull(Engine.lastAction("signout"));
		Host.await(ActivateEmail.class);

		// A new address in Northwind Studio's domain joins it.
		signIn("nora.quinn@northwind.example");
		Host.await(ActivateConfirm.class);
		assertTrue(text(R.id.activate_confirm_text).contains("Northwind Studio"));
		Host.click(R.id.activate_confirm_button);
		assertEquals(10, Engine.lastAction("pasta_next_page").optInt("old_page"));
		Host.await(MainView.class);
		assertNotNull(Host.describe(Host.current()), Host.find(Host.current().getWindow().getDecorView(), Host.app().getString(R.string.conversations_empty)));

		// Sam signs in again: welcomed back by name; a tap goes on.
		signOut();
		signIn("sam.reed@riverside.example");
		Host.await(ActivateWelcomeBack.class);
		assertEquals("Sam Reed", text(R.id.activate_welcome_back_name));
		Host.click(R.id.activate_welcome_back_frame);
		assertEquals(8, Engine.lastAction("pasta_next_page").optInt("old_page"));
		Host.await(MainView.class);

		// The servers find this app too old.
		signOut();
		// Set after sign-out. The address is typed here directly because signIn() would wait for a
		// code page that never comes.
		Engine.tooOld();
		Host.type(R.id.start_edit_email, "sam.reed@riverside.example");
		Host.click(R.id.start_continue);
		Host.await(ActivateTooOld.class);
	}

	/** On the email page: enters the address, then the code mailed to it. */
	private static void signIn(String address) {
		// Only enters the code. Each caller awaits the page that follows, which differs by route.
		Host.type(R.id.start_edit_email, address);
		Host.click(R.id.start_continue);
		Host.await(Activate.class);
		Host.type(R.id.activate_textbox_invisible, Engine.lastMailedCode());
	}

	/** From the main screen: Account, Log out, confirm; back on the email page. */
	private static void signOut() {
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_log_out);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(ActivateEmail.class);
	}

	private static String text(int id) {
		return ((TextView) Host.current().findViewById(id)).getText().toString();
	}
}
