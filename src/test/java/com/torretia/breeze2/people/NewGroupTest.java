/*
 * Creates a group from the main + sheet and follows it to its chat. The engine creates the group
 * as soon as the create screen opens. The name and privacy are then set, members are added and
 * removed in SearchView, and Done commits it. The conversation id comes from im_make_public, and
 * every member add, the removal and the commit are checked against it. The helpers walk the
 * current activity's view tree depth first. clickText finds a visible, non-editable TextView that
 * starts with a prefix, then clicks its nearest clickable ancestor.
 */
package com.torretia.breeze2.people;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.CreateIMConversation;
import com.torretia.breeze2.ui.activities.GroupPrivacy;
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

/** New group from the main sheet: name, privacy, members, commit; the group's chat opens. */
@RunWith(RobolectricTestRunner.class)
public class NewGroupTest {
	@Test
	public void newGroup() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_fab);
		// The FAB opens a bottom sheet as a dialog, which is the latest one shown.
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.main_new_group).performClick();
		CreateIMConversation create = Host.await(CreateIMConversation.class);
		assertNotNull(create.findViewById(R.id.create_imconv_title));
		// The group exists in the engine before any name is given.
		assertNotNull(Engine.lastAction("im_create_group"));

		// A blank name does not move on.
		Host.type(R.id.create_imconv_title, "   ");
		// With a whitespace-only name, Next sends no properties and leaves the create screen
		// current.
		shadowOf(create).clickMenuItem(R.id.menu_action_next);
		Host.settle();
		// assertNull holds only because nothing has set properties earlier in this fresh session.
		assertNull(Engine.lastAction("im_set_properties"));
		assertEquals(CreateIMConversation.class, Host.current().getClass());

		// Privacy: public, and the engine's answer shows back on the new group.
		Host.type(R.id.create_imconv_title, "Launch crew");
		Host.type(R.id.create_imconv_description, "Everything about the launch");
		Host.click(R.id.new_imconv_privacy);
		Host.await(GroupPrivacy.class);
		Host.click(R.id.imconv_privacy_layout_public);
		String convId = Engine.lastAction("im_make_public").optString("convid");
		assertFalse(convId.isEmpty());
		Host.await(CreateIMConversation.class);
		// After privacy is picked, the create screen shows the engine's answer on its privacy row.
		assertEquals("Public", text(R.id.new_imconv_privacy));

		shadowOf(create).clickMenuItem(R.id.menu_action_next);
		SearchView search = Host.await(SearchView.class);
		// Title and description are checked across the whole log because they may be sent as
		// separate actions.
		assertTrue(hasAction("im_set_properties", "title", "Launch crew"));
		assertTrue(hasAction("im_set_properties", "description", "Everything about the launch"));

		// Three people in, one out again from the selection strip, then Done commits.
		for (String name : new String[] {"Dev", "Elena", "Farid"}) {
			// Each pass replaces the search text, waits out the typing pause, then clicks the
			// result. For example, "Dev" gives the uid "uid-dev".
			Host.type(R.id.search_box_edittext_misc, name);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			Host.settle();
			clickText(name);
			JSONObject add = Engine.lastAction("im_add_member");
			assertEquals(convId, add.optString("convid"));
			assertEquals("uid-" + name.toLowerCase(), add.optString("user_uid"));
		}
		// The strip's chip is found by its display name, and its parent holds the chip's remove
		// button.
		View chip = find(search.getWindow().getDecorView(), "Elena Rossi");
		((View) chip.getParent()).findViewById(R.id.search_selection_remove).performClick();
		Host.settle();
		JSONObject remove = Engine.lastAction("im_remove_member");
		assertEquals(convId, remove.optString("convid"));
		assertEquals(2, remove.optInt("member")); // Elena's index in the engine's member list
		// After removal the chip is gone from the visible tree.
		assertNull(find(search.getWindow().getDecorView(), "Elena Rossi"));

		Host.click(R.id.search_done);
		// Done is what commits the group. Member changes before it only edited the draft.
		assertEquals(convId, Engine.lastAction("im_commit_conversation").optString("convid"));
		Host.await(ConversationActivity.class);
		assertEquals("Launch crew", text(R.id.immessages_toolbar_title));
		assertEquals("Ava Morgan, Dev Patel, Farid Haddad", text(R.id.immessages_toolbar_subtitle)); // every member left, past the removed one
		// Its chat opens with its creation, naming those in it when it was committed.
		assertNotNull(Host.describe(Host.current()), find(Host.current().getWindow().getDecorView(),
				"You created the group Launch crew and added Dev Patel and Farid Haddad"));
	}

	/**
	 * Reads the text of a TextView on whichever activity is current.
	 */
	private static String text(int id) {
		return ((TextView) Host.current().findViewById(id)).getText().toString();
	}

	private static boolean hasAction(String name, String key, String value) {
		for (JSONObject a : Engine.actions())
			if (name.equals(a.optString("action")) && value.equals(a.optString(key)))
				return true;
		return false;
	}

	/** Clicks the clickable view holding the text that starts with the prefix. */
	private static void clickText(String prefix) {
		// Climbs from the matched text to its nearest clickable ancestor, such as a list row, so
		// that row's click listener runs.
		View v = find(Host.current().getWindow().getDecorView(), prefix);
		assertNotNull("no " + prefix + " on " + Host.describe(Host.current()), v);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		Host.settle();
	}

	/**
	 * Searches pre-order and returns the first match in child order. A view that is not VISIBLE
	 * prunes its whole subtree. EditText is skipped, so typing "Dev" into the search box does not
	 * make the box itself match the prefix "Dev".
	 */
	private static View find(View v, String prefix) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && !(v instanceof android.widget.EditText) && ((TextView) v).getText().toString().startsWith(prefix))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), prefix);
				if (found != null)
					return found;
			}
		return null;
	}
}
