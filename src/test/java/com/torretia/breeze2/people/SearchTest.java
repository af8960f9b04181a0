package com.torretia.breeze2.people;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's search modes (omni, new chat, join group, new call): each searches and picking does what the mode says. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Test
	public void search() {
		// Both permissions are granted before launch, since the last step places a call and waits
		// for the in-call screen.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);

		// Omnisearch from the search bar: a person with a chat opens it; the search stays underneath.
		Host.click(R.id.main_layout_search);
		search(R.id.search_box_edittext_omni, "ben");
		assertEquals("ben", Engine.lastAction("search_omni").optString("search"));
		Host.clickText("Ben Okafor");
		// Message text from the chat's history in the screen dump shows the existing chat opened,
		// not a new one.
		assertTrue(Host.describe(Host.current()).contains("Morning! The standup moved to 9:30."));
		// Going back lands on the search first, which shows it stayed underneath the chat.
		back(SearchView.class);
		back(MainView.class);

		// New chat from the + sheet: suggestions first; a person without a chat gets one.
		Host.click(R.id.main_fab);
		sheet(R.id.main_new_chat);
		// Suggestions are requested as soon as the screen opens, before anything is typed.
		assertNotNull(Engine.lastAction("suggested_contacts"));
		assertTrue(Host.describe(Host.current()).contains("Suggested"));
		search(R.id.search_box_edittext_misc, "chloe");
		assertEquals("chloe", Engine.lastAction("search_imable_contacts_and_xorg_hint").optString("search"));
		Host.clickText("Chloe Lindqvist");
		JSONObject create = Engine.lastAction("im_create_duologue");
		assertEquals("uid-chloe", create.optString("user_uid"));
		// The new chat must not be created hidden, or it would not open.
		assertFalse(create.optBoolean("start_hidden"));
		assertTrue(Host.describe(Host.await(ConversationActivity.class)).contains("Chloe Lindqvist"));
		back(MainView.class);

		// Join group: groups are listed without typing; a public group the user is not in is joined.
		Host.click(R.id.main_fab);
		sheet(R.id.main_join_group);
		assertNotNull(Engine.lastAction("search_groups"));
		String groups = Host.describe(Host.current());
		// The order of positions in the screen dump checks that the user's groups come before the
		// public-groups header, and that the header comes before the group being joined.
		assertTrue(groups, groups.indexOf("Onboarding redesign") < groups.indexOf("Public groups"));
		assertTrue(groups, groups.indexOf("Public groups") < groups.indexOf("Book club"));
		Host.clickText("Book club");
		assertNotNull(Engine.lastAction("im_join_conversation"));
		String joined = Host.describe(Host.await(ConversationActivity.class));
		assertTrue(joined, joined.contains("Book club") && joined.contains("You joined"));
		back(MainView.class);

		// New call from the calls tab's + sheet: a callable person is dialled.
		Host.click(R.id.main_nav_calls);
		Host.click(R.id.main_fab);
		sheet(R.id.main_new_call);
		search(R.id.search_box_edittext_misc, "elena");
		assertEquals("elena", Engine.lastAction("search_callable").optString("search"));
		Host.clickText("Elena Rossi");
		assertEquals("uid-elena", Engine.lastAction("dial").optString("user_uid"));
		assertTrue(Host.describe(Host.await(InCall.class)).contains("Elena Rossi"));
	}

	private static void back(Class<? extends Activity> to) {
		Host.current().onBackPressed();
		Host.await(to);
	}

	private static void search(int field, String text) {
		Host.await(SearchView.class);
		Host.type(field, text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the search box waits for typing to pause
		Host.settle();
	}

	/** Picks an entry of the + bottom sheet. */
	private static void sheet(int id) {
		// The latest dialog is the sheet opened by the + click just before.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Host.settle();
	}
}
