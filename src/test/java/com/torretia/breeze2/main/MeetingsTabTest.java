package com.torretia.breeze2.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.FutureMeetingDetails;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Meetings tab lists the day's meetings in start order; Schedule opens the engine's link,
 * Join on a live meeting dials it, Meet now starts one that joins the day's list (not a group's).
 * Without the future-meetings capability the older list goes in start order too, a header a day.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTabTest {
	@Test
	@Config(qualifiers = "w360dp-h780dp") // a small phone: the tab's three buttons still show their labels whole
	public void meetingsTab() throws Exception {
		// Meet now and Join both open InCall, so both permissions are granted before launch.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		// Makes "Team standup" live, so its row offers Join.
		Engine.meetingStarting("Team standup");
		Host.click(R.id.main_nav_meetings);

		// the day's meetings come from the engine's list for today, midnight to midnight
		JSONObject sub = Engine.lastAction("conference_list_subscribe");
		assertNotNull(sub);
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// The subscription starts at local midnight today, in seconds.
		assertEquals(midnight.getTimeInMillis() / 1000, sub.getLong("start"));
		assertNotNull(Engine.lastAction("conference_list"));
		View row = row("Team standup");
		assertNotNull("no meeting on " + Host.describe(main), row);
		// The row shows the conference number grouped as "410 1001"; Join later dials it as
		// "4101001".
		assertEquals("410 1001", ((TextView) row.findViewById(R.id.future_conference_id)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.future_conference_join).getVisibility());
		// On the w360dp screen, each of the three buttons must fit its label on one line.
		for (int button : new int[] {R.id.meetings_meetNow, R.id.meetings_join, R.id.meetings_schedule})
			assertEquals(1, ((TextView) main.findViewById(button)).getLineCount());

		// Schedule opens the engine's page for a new meeting.
		main.findViewById(R.id.meetings_schedule).performClick();
		// Schedule waits for the engine's add_conference_url answer, then idling the main looper
		// runs the posted activity start.
		Engine.awaitIdle(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Engine.lastAction("add_conference_url"));
		// getNextStartedActivity takes the intent off the queue of started activities.
		Intent link = shadowOf(Host.app()).getNextStartedActivity();
		assertNotNull(link);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:8080/meetings/new", link.getDataString());

		// Meet now starts a meeting of the user's own.
		Host.click(R.id.meetings_meetNow);
		assertNotNull(Engine.lastAction("conference_meet_now"));
		Host.await(InCall.class);
		// Meet now first shows the pre-meeting screen; this joins from it.
		Host.click(R.id.pre_meeting_join_full_width);
		// the organiser is asked whether to end the meeting or leave it: Leave
		Host.click(R.id.incall_button_hangup);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertNotNull(Engine.lastAction("hangup"));
		// After leaving, the call screen still names the meeting.
		assertTrue(Host.describe(Host.current()).contains("Ava's meeting"));
		// "Meeting ended" lingers a few seconds, then the call screen closes
		Host.sleep(3000);
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.await(MainView.class);
		// the meeting made now shows in the day's list, which goes in start order
		boolean beforeReview = LocalTime.now().isBefore(LocalTime.of(15, 0));
		assertEquals(beforeReview ? Arrays.asList("Team standup", "Ava's meeting", "Design review")
				: Arrays.asList("Design review", "Team standup", "Ava's meeting"), titles(main.getWindow().getDecorView(), R.id.future_conference_title, new ArrayList<>()));
		// Meet now on the tab is no group's meeting: its details name no group
		row("Ava's meeting").performClick();
		Host.await(FutureMeetingDetails.class);
		// isShown also checks ancestors, so a group row inside a hidden layout counts as not
		// shown.
		assertFalse(Host.current().findViewById(R.id.future_meeting_detail_header_group_layout).isShown());
		Host.current().onBackPressed();
		Host.await(MainView.class);

		// The older list, without the capability: one header for today, one for tomorrow
		Engine.capability(26, false);
		Host.click(R.id.main_nav_recents);
		Host.click(R.id.main_nav_meetings);
		assertEquals(Arrays.asList("Today", "Tomorrow"), titles(main.getWindow().getDecorView(), R.id.conference_header_date, new ArrayList<>()));
		Engine.capability(26, true);
		Host.click(R.id.main_nav_recents);
		Host.click(R.id.main_nav_meetings);

		// Join on the live meeting dials it by its number.
		row("Team standup").findViewById(R.id.future_conference_join).performClick();
		Host.settle();
		// Dialled by the conference number without the grouping space.
		assertEquals("4101001", Engine.lastAction("dial").getString("scheduled_conference_dn"));
		Host.await(InCall.class);
	}

	/** The meeting row with that title on the screen on top, or null. */
	private static View row(String title) {
		View t = find(Host.current().getWindow().getDecorView(), title);
		// The row layout holds the Join button and takes the tap that opens details.
		while (t != null && t.getId() != R.id.future_conference_result_layout)
			t = (View) t.getParent();
		return t;
	}

	/** The texts of the views with the id (titles, headers) on the screen, top to bottom. */
	private static List<String> titles(View v, int id, List<String> into) {
		// isShown skips texts under hidden ancestors, so stale headers or titles on a hidden page
		// are not collected.
		if (v instanceof TextView && v.getId() == id && v.isShown())
			into.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				titles(((ViewGroup) v).getChildAt(i), id, into);
		// Returns into, so the caller passes a fresh list each time.
		return into;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && v.getId() == R.id.future_conference_title && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
