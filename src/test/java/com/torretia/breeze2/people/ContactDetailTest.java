/*
 * Drives one Robolectric run through the person screen reached from search, checking each screen
 * step against the actions the engine records. The duologue id is read once from the detail
 * request, and every later action is matched against it. Order matters: block must be confirmed
 * before unblock is offered, and each call must end and its screen close before ContactDetail is
 * awaited again. Two small helpers read a view's visibility and text by id.
 */
package com.torretia.breeze2.people;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ContactDetail;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.SearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A person without a chat, found by search, in ContactDetail: favourite, mute, block / unblock, call, chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {
	@Test
	public void contactDetail() {
		// Granted before launch because both call steps later open InCall, which uses audio and
		// camera.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Engine.presence("Dev Patel", 4); // do not disturb, no end
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_layout_search);
		Host.await(SearchView.class);
		Host.type(R.id.search_box_edittext_omni, "dev");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the search box waits for typing to pause
		Host.clickText("Dev Patel");

		// The screen makes the (hidden) duologue, then shows its detail.
		ContactDetail contact = Host.await(ContactDetail.class);
		JSONObject create = Engine.lastAction("im_create_duologue");
		assertEquals("uid-dev", create.optString("user_uid"));
		assertTrue(create.optBoolean("start_hidden"));
		// Taken from im_detail rather than from the creation request. Favourite, mute, block,
		// unblock, dial_member and unhide are all checked against this one value, so they must all
		// target the same duologue.
		String convid = Engine.lastAction("im_detail").optString("convid");
		assertEquals("Dev Patel", contact.getTitle().toString());
		// The DND subtitle follows from the presence set for this person before launch.
		assertEquals(contact.getString(R.string.dnd_on), text(contact, R.id.contact_detail_subtitle));
		assertTrue(Host.describe(contact), Host.describe(contact).contains("+44 20 7946 0104"));

		Host.click(R.id.contact_detail_star);
		assertEquals(convid, Engine.lastAction("im_add_favourite").optString("convid"));
		Host.click(R.id.contact_notifications_mute);
		JSONObject mute = Engine.lastAction("im_set_properties");
		assertEquals(convid, mute.optString("convid"));
		assertTrue(mute.optBoolean("mute"));
		// Checks the switch's own state as well as the sent action, so the screen must show the
		// mute and not only send it.
		assertTrue(((Checkable) contact.findViewById(R.id.contact_notifications_mute)).isChecked());

		// Block asks first: cancel sends nothing, confirm blocks and the screen offers unblock.
		Host.click(R.id.contact_block_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Settling lets the dialog's button handler run before the null check. Without it the
		// check could pass only because nothing had run yet.
		Host.settle();
		assertNull(Engine.lastAction("im_block_conversation"));
		Host.click(R.id.contact_block_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(convid, Engine.lastAction("im_block_conversation").optString("convid"));
		assertTrue(shown(contact, R.id.contact_unblock_button));
		assertFalse(shown(contact, R.id.contact_block_button));
		// While the person is blocked, the message button reads as history. The unblock step below
		// expects the send-message label back.
		assertEquals(contact.getString(R.string.contact_history_button), text(contact, R.id.contact_detail_send_message_label));
		Host.click(R.id.contact_unblock_button);
		assertEquals(convid, Engine.lastAction("im_unblock_conversation").optString("convid"));
		assertTrue(shown(contact, R.id.contact_block_button));
		assertEquals(contact.getString(R.string.contact_sendMessage_button), text(contact, R.id.contact_detail_send_message_label));

		// Voice call dials the duologue's other member.
		Host.click(R.id.contact_detail_call_voice);
		JSONObject dial = Engine.lastAction("dial_member");
		assertEquals(convid, dial.optString("convid"));
		assertEquals(1, dial.optInt("member_index"));
		assertEquals(1, dial.optInt("call_type"));
		InCall call = Host.await(InCall.class);
		assertTrue(Host.describe(call).contains("Dev Patel"));
		// The call ends from the far side. Both waits below are needed before ContactDetail is on
		// top again, and the same sequence follows the number dial.
		Engine.remoteHangup();
		Host.sleep(3500); // the engine drops the ended call after a moment
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the ended screen lingers
		Host.await(ContactDetail.class);

		// Back on the screen after the call, a tap on the number dials it.
		Host.clickText("+44 20 7946 0104");
		// A tap on the listed number sends a plain dial, unlike the voice button's dial_member.
		assertNotNull(Engine.lastAction("dial"));
		Host.await(InCall.class);
		Engine.remoteHangup();
		Host.sleep(3500);
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.await(ContactDetail.class);

		// Message unhides the duologue and opens it.
		Host.click(R.id.contact_detail_send_message);
		assertEquals(convid, Engine.lastAction("im_unhide_conversation").optString("convid"));
		ConversationActivity chat = Host.await(ConversationActivity.class);
		assertTrue(Host.describe(chat), Host.describe(chat).contains("Dev Patel"));
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
	 */
	private static boolean shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The id must name a TextView, or the cast throws ClassCastException.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
