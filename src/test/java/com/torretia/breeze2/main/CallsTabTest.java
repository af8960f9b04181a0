package com.torretia.breeze2.main;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A missed call shows in the Calls tab with its badge; leaving the tab clears the badge; the row's button calls back. */
@RunWith(RobolectricTestRunner.class)
public class CallsTabTest {
	@Test
	public void callsTab() throws Exception {
		// The call-back at the end opens InCall, so both permissions are granted before launch.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		Engine.incomingCall("Ben Okafor");
		Host.settle();
		Engine.remoteHangup();
		// the ended call stays in the state a moment (its banner shows), then goes
		for (int i = 0; i < 50 && main.findViewById(R.id.main_call_banner).getVisibility() == View.VISIBLE; i++)
			Host.settle();
		// The wait loop stops after 50 settles; if the banner still shows then, this assert fails
		// instead of the test hanging.
		assertEquals(View.GONE, main.findViewById(R.id.main_call_banner).getVisibility());
		TextView badge = main.findViewById(R.id.main_nav_calls_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// One unanswered incoming call gives a badge of "1".
		assertEquals("1", badge.getText().toString());

		Host.click(R.id.main_nav_calls);
		View row = row("Ben Okafor");
		assertNotNull("no missed call on " + Host.describe(main), row);
		assertEquals(View.VISIBLE, row.findViewById(R.id.recent_icon).getVisibility());
		// an extension of a colleague reads as an internal call
		assertEquals(Host.app().getString(R.string.calls_internal_video), ((TextView) row.findViewById(R.id.recent_location)).getText().toString());
		// Opening the tab clears nothing; only leaving it sends the clear.
		assertNull(Engine.lastAction("im_search_clear_calls_count"));

		// Leaving the tab counts the missed calls as seen.
		Host.click(R.id.main_nav_recents);
		assertNotNull(Engine.lastAction("im_search_clear_calls_count"));
		assertEquals(View.GONE, badge.getVisibility());

		// Back on the tab, the row's button calls back the number it lists.
		Host.click(R.id.main_nav_calls);
		row("Ben Okafor").findViewById(R.id.recent_call_button).performClick();
		Host.settle();
		JSONObject dial = Engine.lastAction("dial");
		assertNotNull(dial);
		// The call-back dials the entry's number, "2002", nested under number.number, not the name
		// the row shows.
		assertEquals("2002", dial.getJSONObject("number").getString("number"));
		Host.await(InCall.class);
	}

	/** The recent-call row whose title is that name, on the screen on top, or null. */
	private static View row(String title) {
		// Only the top activity's window is searched.
		View t = find(Host.current().getWindow().getDecorView(), title);
		// Climbs from the matched title to its card, so the icon, location and call button are
		// looked up inside that one row.
		while (t != null && t.getId() != R.id.recent_card)
			t = (View) t.getParent();
		return t;
	}

	private static View find(View v, String text) {
		// Pruning at any view that is not VISIBLE skips whole hidden subtrees, so a title under a
		// hidden tab page never matches.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// Matching on the title id as well keeps the same name elsewhere, such as in the call
		// banner, from counting; contentEquals compares the CharSequence as it is.
		if (v instanceof TextView && v.getId() == R.id.recent_title && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth-first in child order: the first match wins.
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
