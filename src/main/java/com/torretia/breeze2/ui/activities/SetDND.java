/*
 * Lets the user pick a date and time until which do-not-disturb stays on, then requests it through
 * ECAPICommands. chosenTime holds the selection: it starts at now or at the value saved before
 * recreation, with seconds and milliseconds zeroed, and updateText displays it. The picker
 * fragments read it through getChosenTime and write back through setDate and setTime, each of
 * which clamps it with checkMaxDateTime. The Set menu item refuses a time that has already passed.
 * Otherwise setDND sends the request, and the screen closes after success or after the error
 * dialog is dismissed.
 */
package com.torretia.breeze2.ui.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;

public class SetDND extends BaseInner implements View.OnClickListener {
	final static int MAX_OFFSET_DAYS = 30; // Don't let the user set DND more than 30 days ahead
	/**
	 * Bundle key under which onSaveInstanceState stores chosenTime so onCreate can restore it.
	 */
	final static String SAVED_TIME = "savedTime";

	@Override protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.SET_DND;
	}

	private TextView date, time;

	private Calendar chosenTime;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_dnd);

		setCloseIconInActionBar();

		date = (TextView)findViewById(R.id.dnd_date);
		time = (TextView)findViewById(R.id.dnd_time);

		findViewById(R.id.dnd_date_layout).setOnClickListener(this);
		time.setOnClickListener(this);

		// Defaults to now, but a value saved by onSaveInstanceState takes precedence, so
		// recreation keeps the user's pick.
		long initialTime = System.currentTimeMillis();
		if (savedInstanceState != null) {
			initialTime = savedInstanceState.getLong(SAVED_TIME, initialTime);
		}

		chosenTime = Calendar.getInstance();
		chosenTime.setTimeInMillis(initialTime);
		chosenTime.set(Calendar.SECOND, 0);
		chosenTime.set(Calendar.MILLISECOND, 0);
	}

	@Override protected void onStart() {
		super.onStart();
		updateText();
	}

	private void updateText() {
		// The date line uses the locale's full date format; the time line shows only the time of
		// day through DateUtils.
		String dateString = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(chosenTime.getTimeInMillis()));
		date.setText(dateString);
		time.setText(DateUtils.formatDateTime(this, chosenTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(SAVED_TIME, chosenTime.getTimeInMillis());
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_set, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_action_set) {
			logClick(item.getItemId());

            // Returns false without sending anything, so the user sees the refreshed time and must
            // press Set again.
            if (chosenTime.getTimeInMillis() <= System.currentTimeMillis()) {
                /* Chosen time has already passed, reset to now */
                chosenTime = Calendar.getInstance();
                chosenTime.set(Calendar.SECOND, 0);
                chosenTime.set(Calendar.MILLISECOND, 0);
                updateText();
                return false;
            }

            // Success and dismissing the error dialog both close this screen the same way.
            setDND(this, ECAPIcommands, chosenTime.getTimeInMillis(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SetDND.this.innerBackPressed();
                }
            }, new Runnable() {
                @Override public void run() {
                    SetDND.this.innerBackPressed();
                }
            });

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * An absoluteTimeInMillis of 0 or less turns do-not-disturb off; a positive value is an epoch
	 * time sent as whole seconds, so 90,500 ms becomes 90 s. Either listener may be null.
	 */
	static void setDND(final Context context, ECAPICommands ecapiCommands, final long absoluteTimeInMillis, final DialogInterface.OnDismissListener errorListener, final Runnable successListener) {
		SimpleECAPIResponseHandler rh = new SimpleECAPIResponseHandler<>(new SimpleECAPIResponseHandler.Callback<ECAPIResponse>() {
			@Override public void onSuccess(ECAPIResponse o) {
				if (successListener != null) {
					successListener.run();
				}
			}

			@Override public void onError(ECAPIResponse error) {
				// Every error gets the same connection-failed dialog regardless of the response;
				// the caller's errorListener runs when it is dismissed.
				DialogBuilder dialogBuilder = new DialogBuilder(context, "dnd_offline_error");
				dialogBuilder.setTitle(ApplicationBreeze2.getStr(R.string.account_dnd_connectionFailed_title));
				dialogBuilder.setMessage(ApplicationBreeze2.getStr(R.string.account_dnd_connectionFailed_text));
				dialogBuilder.setPositiveButton(ApplicationBreeze2.getStr(R.string.dialog_ok), null);

				if (errorListener != null) {
					dialogBuilder.setOnDismissListener(errorListener);
				}

				dialogBuilder.show();
			}
		});

		if (absoluteTimeInMillis <= 0) {
			ecapiCommands.requestDNDOff(rh);
		} else {
			ecapiCommands.requestDNDTimed(absoluteTimeInMillis / 1000, rh);
		}
	}

	@Override public void onClick(View v) {
		logClick(v.getId());

		switch (v.getId()) {
		case R.id.dnd_date_layout:
			openDatePicker();
			break;

		case R.id.dnd_time:
			openTimePicker();
			break;

		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Assumes the hosting activity is SetDND and seeds the dialog from the current
			// selection, following the device's 24 hour setting.
			final SetDND activity = (SetDND)getActivity();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(activity.getChosenTime());

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);

			return new TimePickerDialog(activity, this, hour, minute, android.text.format.DateFormat.is24HourFormat(activity));
		}

		@Override public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			((SetDND)getActivity()).setTime(hourOfDay, minute);
		}
	}

	private void openTimePicker() {
		DialogFragment f = new TimePickerFragment();
		f.show(getFragmentManager(), "time");
	}

	@SuppressWarnings("deprecation")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			final SetDND activity = (SetDND)getActivity();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(activity.getChosenTime());

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog picker = new DatePickerDialog(activity, this, year, month, day);

			/* We're ok with being the same day or the next,
			 * depending on how close to midnight it is.
			 */
			Calendar realNow = Calendar.getInstance();
			realNow.setTimeInMillis(System.currentTimeMillis());
			// True unless the clock reads exactly 00:00; only hour and minute are checked.
			boolean past_midnight = (realNow.get(Calendar.HOUR_OF_DAY) != 0) || realNow.get(Calendar.MINUTE) != 0;

			realNow.set(Calendar.MILLISECOND, 0);
			realNow.set(Calendar.SECOND, 0);
			realNow.set(Calendar.MINUTE, 0);
			realNow.set(Calendar.HOUR_OF_DAY, 0);

			long minDate = realNow.getTimeInMillis();
			realNow.add(Calendar.DAY_OF_MONTH, MAX_OFFSET_DAYS);

			if (past_midnight) {
				realNow.add(Calendar.DAY_OF_MONTH, 1);
			}

			// Example: at 14:00 on day D, minDate is 00:00 on D and maxDate is 00:00 on D+31 minus
			// 1 ms, the last moment of D+30; at exactly 00:00 the extra day is skipped and the
			// range ends with D+29.
			long maxDate = realNow.getTimeInMillis() - 1;

			picker.getDatePicker().setMinDate(minDate);
			picker.getDatePicker().setMaxDate(maxDate);

			return picker;
		}

		@Override public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
			((SetDND)getActivity()).setDate(year, monthOfYear, dayOfMonth);
		}

		private void log(String msg) {
			Logger.get().log(3, getClass().getName(), msg);
		}
	}

	private void openDatePicker() {
		DialogFragment f = new DatePickerFragment();
		f.show(getFragmentManager(), "date");
	}

	public long getChosenTime() {
		return chosenTime.getTimeInMillis();
	}

	/**
	 * Changes only the date fields, keeping hour and minute, then clamps and redraws; the result
	 * is always true.
	 */
	private boolean setDate(int year, int month, int day) {
		chosenTime.set(Calendar.YEAR, year);
		chosenTime.set(Calendar.MONTH, month);
		chosenTime.set(Calendar.DAY_OF_MONTH, day);
		checkMaxDateTime();
		updateText();
		return true;
	}

	private void setTime(int hours, int minutes) {
		chosenTime.set(Calendar.HOUR_OF_DAY, hours);
		chosenTime.set(Calendar.MINUTE, minutes);
		checkMaxDateTime();
		updateText();
	}

	private void checkMaxDateTime() {
		// 30 days is 2,592,000,000 ms; 30 * 3600 * 24 = 2,592,000 still fits in an int, and the
		// 1000L factor makes the final multiply long.
		long maxTimeInMillis = System.currentTimeMillis() + (MAX_OFFSET_DAYS * 3600 * 24) * 1000L;

		// A pick later than exactly 30 days from now is pulled back to that instant, with seconds
		// and milliseconds zeroed.
		if (chosenTime.getTimeInMillis() > maxTimeInMillis) {
			log("Chosen the last day (" + RecentData.fullDateTimeMS(chosenTime.getTimeInMillis()) + ") but the time is too late (" + RecentData.fullDateTimeMS(chosenTime.getTimeInMillis()) + "), resetting to max");
			chosenTime.setTimeInMillis(maxTimeInMillis);
			chosenTime.set(Calendar.SECOND, 0);
			chosenTime.set(Calendar.MILLISECOND, 0);
		}

		// A past pick keeps its hour and minute but moves to today's date; an earlier hour today
		// can still leave it in the past, which the Set handler then resets to now.
		if (chosenTime.getTimeInMillis() < System.currentTimeMillis()) {
			log("Chose a date in the past: " + chosenTime);

			/* Move the chosen time to today's date */
			Calendar newTime = Calendar.getInstance();
			chosenTime.set(Calendar.YEAR, newTime.get(Calendar.YEAR));
			chosenTime.set(Calendar.MONTH, newTime.get(Calendar.MONTH));
			chosenTime.set(Calendar.DAY_OF_MONTH, newTime.get(Calendar.DAY_OF_MONTH));
		}
	}
}
