package com.torretia.breeze2.signin;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.Activate;
import com.torretia.breeze2.ui.activities.ActivateConfirm;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.ActivateInvite;
import com.torretia.breeze2.ui.activities.ActivateNewUser;
import com.torretia.breeze2.ui.activities.ActivateOrgName;
import com.torretia.breeze2.ui.activities.ActivatePhoneNumber;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: a new address goes through the new-account pages: name, phone, organisation, confirm, invite. */
@RunWith(RobolectricTestRunner.class)
public class NewAccountTest {
	@Test
	public void newAccount() {
		Engine.reset();
		Engine.newUser(true);
		Host.launch();
		Host.await(ActivateEmail.class);
		Host.type(R.id.start_edit_email, "sam.reed@riverside.example");
		Host.click(R.id.start_continue);
		Host.await(Activate.class);
		Host.type(R.id.activate_textbox_invisible, Engine.lastMailedCode());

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
		assertEquals(9, Engine.lastAction("pasta_next_page").optInt("old_page"));

		// A name without a domain gets the user's own domain.
		ActivateInvite invite = Host.await(ActivateInvite.class);
		assertTrue(text(R.id.activate_invite_text_header).contains("Riverside Works"));
		Host.type(R.id.activate_invite_edit, "zoe");
		View edit = invite.findViewById(R.id.activate_invite_edit);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertTrue(Host.describe(invite), Host.describe(invite).contains("zoe@riverside.example"));
		shadowOf(invite).clickMenuItem(R.id.menu_action_invite);
		Host.settle();
		assertEquals("[\"zoe@riverside.example\"]", Engine.lastAction("pasta_invite").optJSONArray("emails").toString());

		MainView main = Host.await(MainView.class);
	}

	private static String text(int id) {
		return ((TextView) Host.current().findViewById(id)).getText().toString();
	}
}
