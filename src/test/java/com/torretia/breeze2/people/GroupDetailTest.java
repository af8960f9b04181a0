/*
 * Drives one signed-in session through a group's detail screen, with Robolectric running the
 * activities and Engine recording every action the app sends. Each step clicks through Host, then
 * checks the action's payload with Engine.lastAction and the resulting text in the detail's view
 * tree. The conversation id read from the first im_detail action ties star, mute, member changes
 * and meet-now to the same group. The steps depend on their order: the member count goes 4, 5,
 * then 4, and the title saved here is the one the chat is found by after the meeting starts.
 */
package com.torretia.breeze2.people;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.GroupDetail;
import com.torretia.breeze2.ui.activities.GroupTitle;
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

/** A group's details: star, mute, add, remove and invite people, edit the title, meet now (shown in the chat while it runs). */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailTest {
	@Test
	public void groupDetail() {
		// The engine is signed in before launch, so launch lands on MainView, as the await checks.
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.clickText("Onboarding redesign");
		Host.await(ConversationActivity.class);
		Host.click(R.id.immessages_toolbar_info);
		GroupDetail detail = Host.await(GroupDetail.class);
		assertNotNull(Host.find(detail.getWindow().getDecorView(), "4 members"));
		assertNotNull(Host.find(detail.getWindow().getDecorView(), "Grace Kim"));
		// At this point the latest im_detail action belongs to the group just opened, so its
		// convid is the id every later action is compared against.
		String convId = Engine.lastAction("im_detail").optString("convid");

		Host.click(R.id.imconv_detail_star);
		assertEquals(convId, Engine.lastAction("im_add_favourite").optString("convid"));
		Host.click(R.id.imconv_detail_mute);
		JSONObject mute = Engine.lastAction("im_set_properties");
		assertEquals(convId, mute.optString("convid"));
		// This is the first mute click in the session, so it is expected to send mute=true.
		assertTrue(mute.optBoolean("mute"));

		// Add a colleague: the engine's member count shows on the detail.
		Host.click(R.id.imconv_detail_add_members);
		// SearchView opens above the detail, and picking a person returns to that same detail, as
		// the later await shows.
		Host.await(SearchView.class);
		search("Jonas");
		Host.clickText("Jonas Weber");
		JSONObject add = Engine.lastAction("im_add_member");
		assertEquals(convId, add.optString("convid"));
		assertEquals("uid-jonas", add.optString("user_uid"));
		Host.await(GroupDetail.class);
		// The same detail instance updates from the engine's new count, 4 becoming 5, without
		// being reopened.
		assertNotNull(Host.find(detail.getWindow().getDecorView(), "5 members"));

		// An admin removes a member from the member's row menu.
		Host.clickText("Hugo Martin");
		// Clicking a member row opens an AlertDialog, which Robolectric's ShadowDialog returns as
		// the latest one. For an admin it holds a single entry.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, menu.getListView().getCount());
		// Clicking position 0 with no view and id 0 picks that entry. settle lets the removal
		// finish before the engine log and views are read.
		menu.getListView().performItemClick(null, 0, 0);
		Host.settle();
		JSONObject remove = Engine.lastAction("im_remove_member");
		assertEquals(convId, remove.optString("convid"));
		assertNotNull(Host.find(detail.getWindow().getDecorView(), "4 members"));
		// find returns null once the member's row has left the visible tree.
		assertNull(Host.find(detail.getWindow().getDecorView(), "Hugo Martin"));
		// The chat's header counts the members left too.
		detail.onBackPressed();
		Host.await(ConversationActivity.class);
		// The chat is read through Host.current because no reference to it was kept.
		assertNotNull(Host.find(Host.current().getWindow().getDecorView(), "4 members"));
		Host.click(R.id.immessages_toolbar_info);
		// Opening the detail again starts a new GroupDetail, so the reference is replaced. The old
		// one points at a finished activity.
		detail = Host.await(GroupDetail.class);

		// Invite an address from outside: a duologue by address, then the invite in it.
		Host.click(R.id.imconv_detail_add_members);
		Host.await(SearchView.class);
		// An address rather than a name, which the search offers as a Call row.
		search("mia.nowak@harbourlabs.example");
		Host.clickText("Call mia.nowak@harbourlabs.example");
		Host.await(GroupDetail.class);
		// Picking an address returns to the detail with the external-invite panel shown instead of
		// adding a member.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imconv_detail_invite_external_user_dialog).getVisibility());
		Host.click(R.id.add_external_user_invite_button);
		JSONObject byAddress = Engine.lastAction("im_create_duologue_by_address");
		// The address sits under the number key of the nested number object.
		assertEquals("mia.nowak@harbourlabs.example", byAddress.optJSONObject("number").optString("number"));
		String duologue = Engine.lastAction("im_duologue_invite").optString("convid");
		// The invite goes into a separate duologue, so its id must be non-empty and differ from
		// the group's.
		assertFalse(duologue.isEmpty() || duologue.equals(convId));

		// Title and description.
		Host.click(R.id.imconv_detail_title_edit);
		GroupTitle title = Host.await(GroupTitle.class);
		// The title screen starts filled in with the current name.
		assertEquals("Onboarding redesign", ((TextView) title.findViewById(R.id.imconv_title_group_name)).getText().toString());
		Host.type(R.id.imconv_title_group_name, "Onboarding v2");
		Host.type(R.id.imconv_title_group_description, "Second round");
		// Save is an options-menu item, so it is clicked through the activity's shadow rather than
		// by view id.
		shadowOf(title).clickMenuItem(R.id.menu_action_save);
		Host.await(GroupDetail.class);
		// hasAction searches the whole log because title and description may go in separate
		// im_set_properties actions, and lastAction would see only the later one.
		assertTrue(hasAction("im_set_properties", "title", "Onboarding v2"));
		assertTrue(hasAction("im_set_properties", "description", "Second round"));
		assertEquals("Onboarding v2", ((CollapsingToolbarLayout) detail.findViewById(R.id.imconv_detail_collapsing_layout)).getTitle().toString());
		assertNotNull(Host.find(detail.getWindow().getDecorView(), "Second round"));

		// Meet now asks first, then starts the group's meeting.
		Host.click(R.id.imconv_detail_meet);
		// Meet first shows the options panel. The meeting starts only on Meet now.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.immessages_meeting_options_dialog).getVisibility());
		Host.click(R.id.immessages_meet_now);
		assertEquals(convId, Engine.lastAction("im_meet_now").optString("convid"));
		Host.await(InCall.class);

		// While it runs, the chat shows the meeting's bar; its More opens the room's number to dial.
		Host.click(R.id.pre_meeting_join_full_width);
		// The room's dial number is read from the ongoing call after joining, so the check below
		// need not hard-code it.
		String dn = StateTracker.get().getPhoneState().getCallOngoingAny().conference_dn;
		Host.current().onBackPressed();
		Host.await(MainView.class);
		// The chat is found by its new title, so this relies on the title step above.
		Host.clickText("Onboarding v2");
		ConversationActivity chat = Host.await(ConversationActivity.class);
		// isShown is true only if the bar and all its ancestors are visible.
		assertTrue(chat.findViewById(R.id.immessages_header_meet_now).isShown());
		Host.click(R.id.conference_more);
		assertNotNull(Host.find(chat.getWindow().getDecorView(), chat.getString(R.string.messages_meetingBar_room_dial_text, dn)));
	}

	/**
	 * Returns true on the first logged action whose name matches and whose key holds the value.
	 * optString gives an empty string for a missing key, so an action without the key never
	 * matches a non-empty value.
	 */
	private static boolean hasAction(String name, String key, String value) {
		for (JSONObject a : Engine.actions())
			if (name.equals(a.optString("action")) && value.equals(a.optString(key)))
				return true;
		return false;
	}

	/**
	 * After typing, the main looper's clock is moved on 400 ms so a search waiting for typing to
	 * pause fires, and settle lets its results show.
	 */
	private static void search(String text) {
		Host.type(R.id.search_box_edittext_misc, text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Host.settle();
	}
}
