/*
 * Covers both meeting detail screens. The engine is seeded with a meeting and invitee replies
 * before launch. Picking the meeting on the Meetings tab opens FutureMeetingDetails, whose edit
 * item opens the engine's edit link for the meeting's id. With capability 26 switched off, the
 * same tab opens MeetingDetails, and Join dials the scheduled conference. clickText matches a view
 * by both id and exact text, which tells the two lists apart.
 */
package com.torretia.breeze2.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.FutureMeetingDetails;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.MeetingDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A meeting picked on the Meetings tab opens its details: FutureMeetingDetails from the
 * calendar list (edit opens the engine's link), and MeetingDetails from the older list the app
 * shows without the future-meetings capability (Join dials the meeting).
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingDetailsTest {
	@Test
	public void meetingDetails() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		// Seeding happens before launch so the lists are built with the meeting and its replies.
		Engine.meetingStarting("Design review");
		Engine.meetingReply("Design review", "Grace Kim", "declined");
		Engine.meetingReply("Design review", "Hugo Martin", "tentative");
		Host.launch();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_meetings);
		clickText(R.id.future_conference_title, "Design review");
		FutureMeetingDetails future = Host.await(FutureMeetingDetails.class);
		// getString throws if the id is absent, which is why the test declares Exception.
		String uid = Engine.lastAction("conference_list_details").getString("id");
		assertEquals("Ava Morgan", text(R.id.future_meeting_detail_header_organizer_name));
		assertEquals("Walk through the new onboarding screens.", text(R.id.future_meeting_detail_header_description));
		assertEquals("410 1002", text(R.id.future_meeting_detail_header_meeting_id));
		// each invitee's answer, Keiko's not given yet
		assertEquals(R.drawable.ic_black_custom_meeting_participants_not_attending, reply("Grace Kim"));
		assertEquals(R.drawable.ic_black_custom_meeting_participants_maybe, reply("Hugo Martin"));
		assertEquals(R.drawable.ic_black_custom_meeting_participants_no_response, reply("Keiko Tanaka"));

		// Ava organises it, so she may edit it: the engine's edit page opens.
		shadowOf(future).clickMenuItem(R.id.menu_action_edit_meeting);
		// Waits for the engine to go idle, then drains the main looper so the posted link is
		// started before the checks.
		Engine.awaitIdle(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(uid, Engine.lastAction("edit_conference_url").getString("id"));
		Intent link = shadowOf(Host.app()).getNextStartedActivity();
		assertNotNull(link);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The edit link is built from the same id the details were requested with.
		assertEquals("http://localhost:8080/meetings/" + uid + "/edit", link.getDataString());
		future.onBackPressed();
		Host.await(MainView.class);

		// Without the future-meetings capability the tab lists the state's meetings instead.
		Engine.capability(26, false);
		// Leaving the tab and coming back shows the Meetings tab again after the capability
		// change.
		Host.click(R.id.main_nav_recents);
		Host.click(R.id.main_nav_meetings);
		// A different row id, conference_title, shows that the other list is displayed.
		clickText(R.id.conference_title, "Design review");
		MeetingDetails details = Host.await(MeetingDetails.class);
		JSONObject occurrence = Engine.lastAction("conference_detail_occurrence");
		assertEquals("Design review", text(R.id.meeting_detail_header_title));
		assertEquals("Ava Morgan", text(R.id.meeting_detail_header_organizer_name));
		assertEquals("410 1002", text(R.id.meeting_detail_header_meeting_id));

		Host.click(R.id.meeting_detail_join);
		// The dial carries the occurrence's conference id as its scheduled conference.
		assertEquals(occurrence.getLong("conf_id"), Engine.lastAction("dial").getLong("scheduled_conference"));
		Host.await(InCall.class);
	}

	/** The drawable of the invitee's answer on their row. */
	private static int reply(String name) {
		// Robolectric's shadow reports which resource id the drawable was loaded from.
		return shadowOf(((ImageView) Host.row(name, R.id.meeting_detail_participant_status)).getDrawable()).getCreatedFromResId();
	}

	private static String text(int id) {
		return ((TextView) Host.current().findViewById(id)).getText().toString();
	}

	/** Clicks the row whose view of that id shows the text. */
	private static void clickText(int id, String text) {
		// Climbs from the matched title to its clickable row.
		View v = find(Host.current().getWindow().getDecorView(), id, text);
		assertNotNull("no " + text + " on " + Host.describe(Host.current()), v);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		Host.settle();
	}

	/**
	 * A view whose id matches is cast to TextView, so the id must belong to one. contentEquals
	 * compares characters, so styled text still matches the string exactly.
	 */
	private static View find(View v, int id, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.getId() == id && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
