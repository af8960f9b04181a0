package com.torretia.breeze2.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.SetDND;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainView's quick dialog sets DND for an hour and the banner says until when; a call then
 * does not ring, it is only missed; the dialog turns DND off again; SetDND refuses a time already
 * past, sets a chosen end time and brings one past 30 days back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {
	@Test
	public void doNotDisturb() throws Exception {
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		TextView banner = main.findViewById(R.id.main_dnd_notice);
		assertEquals(View.GONE, banner.getVisibility());

		// Quick dialog: one hour.
		long before = System.currentTimeMillis() / 1000;
		Dialog quick = quickDialog(main);
		assertEquals(View.GONE, quick.findViewById(R.id.account_dnd_dialog_end).getVisibility());
		quick.findViewById(R.id.account_dnd_dialog_1h).performClick();
		Host.settle();
		long end = Engine.lastAction("dnd_timed").getLong("end");
		// The end must lie within an hour of the tap. For example, with before = 1000 and the
		// check at 1002, end must lie in [4600, 4602].
		assertTrue(end >= before + 3600 && end <= System.currentTimeMillis() / 1000 + 3600);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// time() formats with the device's 12/24-hour setting, as the banner does.
		assertEquals(Host.app().getString(R.string.dnd_until, time(end)), banner.getText().toString());

		// A call now does not ring: it is only a missed call.
		Engine.incomingCall("Ben Okafor");
		// settle returns the top activity; the same MainView means no incoming-call screen opened.
		assertSame(main, Host.settle());
		assertEquals("1", ((TextView) main.findViewById(R.id.main_nav_calls_badge)).getText().toString());

		// While on, the dialog offers to turn it off.
		quick = quickDialog(main);
		quick.findViewById(R.id.account_dnd_dialog_end).performClick();
		Host.settle();
		assertNotNull(Engine.lastAction("dnd_off"));
		assertEquals(View.GONE, banner.getVisibility());

		// "Until…" opens SetDND; its starting time (now) has passed, so Set sends nothing.
		quickDialog(main).findViewById(R.id.account_dnd_dialog_until).performClick();
		SetDND set = Host.await(SetDND.class);
		// Kept by reference: assertSame below proves Set added no new dnd_timed action.
		JSONObject quickOne = Engine.lastAction("dnd_timed");
		shadowOf(set).clickMenuItem(R.id.menu_action_set);
		Host.settle();
		assertSame(quickOne, Engine.lastAction("dnd_timed"));

		// Tomorrow at 10:30.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 30);
		// Seconds and milliseconds are zeroed because the pickers set only date, hour and minute.
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		Host.click(R.id.dnd_date_layout);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate takes.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.click(R.id.dnd_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// startsWith leaves room for a suffix, such as an AM/PM marker.
		assertTrue(((TextView) set.findViewById(R.id.dnd_time)).getText().toString().startsWith("10:30"));
		shadowOf(set).clickMenuItem(R.id.menu_action_set);
		Host.await(MainView.class);
		// The sent end is tomorrow 10:30 local time, in whole seconds.
		assertEquals(tomorrow.getTimeInMillis() / 1000, Engine.lastAction("dnd_timed").getLong("end"));
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getText().toString().contains("10:30"));

		// 40 days ahead is past the 30-day limit: the end is brought back to 30 days from now, to the minute.
		quickDialog(main).findViewById(R.id.account_dnd_dialog_until).performClick();
		set = Host.await(SetDND.class);
		// from (before the pick) and to (after it) bracket the moment SetDND computes its 30-day
		// cap of 2,592,000 s.
		long from = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
		Calendar far = Calendar.getInstance();
		far.add(Calendar.DAY_OF_MONTH, 40);
		Host.click(R.id.dnd_date_layout);
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(far.get(Calendar.YEAR), far.get(Calendar.MONTH), far.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		long to = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
		shadowOf(set).clickMenuItem(R.id.menu_action_set);
		Host.await(MainView.class);
		long capped = Engine.lastAction("dnd_timed").getLong("end");
		// from / 60 * 60 rounds down to the minute, so from = 1000 gives 960. The cap must be a
		// whole minute in [960, to].
		assertTrue(capped >= from / 60 * 60 && capped <= to && capped % 60 == 0);
		// The screen's date field must show the capped date too, not only the sent end.
		assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new Date(capped * 1000)),
				((TextView) set.findViewById(R.id.dnd_date)).getText().toString());
	}

	/** Taps the DND icon of the search bar and returns the quick dialog it opens. */
	private static Dialog quickDialog(MainView main) {
		Host.click(R.id.main_search_dnd_frame);
		// The quick dialog is a DialogFragment tagged "main"; a missing fragment fails with the
		// screen's description.
		DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("main");
		assertNotNull("no DND dialog on " + Host.describe(main), f);
		return f.getDialog();
	}

	private static String time(long secs) {
		// secs * 1000 is long arithmetic; the format follows the device's 12/24-hour setting.
		return DateFormat.getTimeFormat(Host.app()).format(new Date(secs * 1000));
	}
}
