/*
 * Opens connect calendar from the Account tab. The screen subscribes to integrations on opening
 * and unsubscribes on leaving. Clicking an unconnected calendar asks the engine for its link and
 * opens it as a view intent. When the engine reports the calendar authorised, the row switches to
 * its connected state.
 */
package com.torretia.breeze2.settings;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ConnectCalendar;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect calendar, opened from the Account tab, follows the integrations while shown, offers
 * to connect the calendars that are not authorised, opens the engine's link for the one picked, and
 * shows it connected once the user has authorised it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectCalendarTest {
	@Test
	public void connectCalendar() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_calendar);
		ConnectCalendar screen = Host.await(ConnectCalendar.class);
		// Opening the screen subscribes to integration updates.
		assertNotNull(Engine.lastAction("integration_subscribe"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_calendar_google_button_frame).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_calendar_outlook_button_frame).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.connect_calendar_google_connected).getVisibility());

		screen.findViewById(R.id.connect_calendar_google_button).performClick();
		// The link request goes through the engine, so the test waits for it to go idle, then
		// drains the main looper so callbacks the engine posted run before the checks.
		Engine.awaitIdle(5000);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject asked = Engine.lastAction("integration_link");
		// The first button asks for integration 0.
		assertEquals(0, asked.optInt("integration"));
		assertEquals("google", Engine.lastAction("analytics_connect_calendar").optString("result"));
		Intent link = shadowOf(Host.app()).getNextStartedActivity();
		assertNotNull("no link opened on " + Host.describe(screen), link);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:8080/calendar/google", link.getDataString());

		// the user authorises it in the browser: the row shows it connected
		Engine.authoriseCalendar(0);
		// settle lets the engine's authorisation update reach the screen.
		Host.settle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_calendar_google_connected).getVisibility());
		// The connected row shows the authorised account in place of the prompt.
		assertEquals("ava.morgan@northwind.example", ((TextView) screen.findViewById(R.id.connect_calendar_google_text)).getText().toString());
		// Only the authorised calendar's button is hidden. The other one stays offered.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.connect_calendar_google_button_frame).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_calendar_outlook_button_frame).getVisibility());

		screen.onBackPressed();
		Host.await(MainView.class);
		// Leaving the screen unsubscribes.
		assertNotNull(Engine.lastAction("integration_unsubscribe"));
	}
}
