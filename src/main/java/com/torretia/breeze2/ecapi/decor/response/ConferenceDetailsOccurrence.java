/*
 * Adds human-readable repetition text to a parsed conference occurrence, built from localized
 * string resources. getRepeatText first builds an "every N units" phrase with getRepeatFrequency.
 * It then may build a pattern phrase from day or month bitmasks, or from a week-ordinal rule.
 * Finally it combines the two with the count, the until date, or neither. The empty flag starts
 * true and only parse clears it. Unknown frequency keys and unknown week-ordinal keys throw
 * IllegalArgumentException.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespConferenceDetailOccurrence;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ConferenceDetailsOccurrence extends ECAPIRespConferenceDetailOccurrence {
	/**
	 * Keys compared with equals against settings.repetition.frequency and month_day_which.
	 */
	static final String DAILY = "daily";
	static final String FIRST = "first";
	static final String FOURTH = "fourth";
	static final String LAST = "last";
	static final String MONTHLY = "monthly";
	static final String SECOND = "second";
	static final String THIRD = "third";
	static final String WEEKLY = "weekly";
	static final String YEARLY = "yearly";
	/**
	 * Maps bit index to a Calendar day constant, with bit 0 as Monday and bit 6 as Sunday. It is
	 * also indexed directly by month_day_what values 0 to 6.
	 */
	private static final int[] CALENDAR_DAYS_BITMASK = new int[]{
			Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
	};
	/**
	 * Resource ids for ordinal day labels 1 to 31, indexed by day minus one.
	 */
	private static final int[] ORDINALS = new int[]{
			R.string.meeting_day_ordinal_1, R.string.meeting_day_ordinal_2, R.string.meeting_day_ordinal_3, R.string.meeting_day_ordinal_4,
			R.string.meeting_day_ordinal_5, R.string.meeting_day_ordinal_6, R.string.meeting_day_ordinal_7, R.string.meeting_day_ordinal_8,
			R.string.meeting_day_ordinal_9, R.string.meeting_day_ordinal_10, R.string.meeting_day_ordinal_11, R.string.meeting_day_ordinal_12,
			R.string.meeting_day_ordinal_13, R.string.meeting_day_ordinal_14, R.string.meeting_day_ordinal_15, R.string.meeting_day_ordinal_16,
			R.string.meeting_day_ordinal_17, R.string.meeting_day_ordinal_18, R.string.meeting_day_ordinal_19, R.string.meeting_day_ordinal_20,
			R.string.meeting_day_ordinal_21, R.string.meeting_day_ordinal_22, R.string.meeting_day_ordinal_23, R.string.meeting_day_ordinal_24,
			R.string.meeting_day_ordinal_25, R.string.meeting_day_ordinal_26, R.string.meeting_day_ordinal_27, R.string.meeting_day_ordinal_28,
			R.string.meeting_day_ordinal_29, R.string.meeting_day_ordinal_30, R.string.meeting_day_ordinal_31
	};

	public final long conf_id;
	private boolean empty = true;

	public ConferenceDetailsOccurrence(long conf_id) {
		this.conf_id = conf_id;
	}

	@Override
	public void parse(JSONObject data) {
		super.parse(data);
		// Set only after super.parse returns, so if parsing throws, isEmpty still reports true.
		empty = false;
	}

	public String getRepeatText() {
		String retVal = null;
		// Computed before the branch below, so an unknown frequency throws here with the key in
		// the message.
		String frequency = getRepeatFrequency(settings.repetition.frequency, settings.repetition.interval);

		if (settings.repetition.frequency.equals(DAILY)) {
			// daily repetition has no extra pattern text
		} else if (settings.repetition.frequency.equals(WEEKLY)) {
			// A mask of -1 means no day list, so the text falls back to the frequency phrase
			// alone.
			if (settings.repetition.days_of_week_mask != -1) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repetitionPattern_week_onDayList, getLocalisedWhichDaysOfWeek());
			}
		} else if (settings.repetition.frequency.equals(MONTHLY)) {
			// A non-empty week-ordinal key takes precedence over a day-of-month mask.
			if (!settings.repetition.month_day_which.isEmpty()) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repetitionPattern_month_onDefinedDayOfMonth, getLocalisedWhichWeek(), getLocalisedWhatDayOfWeek());
			} else if (settings.repetition.days_of_month_mask != -1) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repetitionPattern_month_onDaysOfMonth, getLocalisedWhichDaysOfMonth());
			}
		} else if (settings.repetition.frequency.equals(YEARLY)) {
			String which = getLocalisedWhichMonths();

			// A yearly rule with only a day-of-month mask is rejected with an exception. With
			// neither set, only the frequency phrase is used.
			if (!settings.repetition.month_day_which.isEmpty()) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repetitionPattern_year_inMonthList_onDefinedDayOfMonth, which, getLocalisedWhichWeek(), getLocalisedWhatDayOfWeek());
			} else if (settings.repetition.days_of_month_mask != -1) {
				throw new IllegalArgumentException("Not allowed");
			}
		} else
			throw new IllegalArgumentException();

		// With no pattern, the count is checked before the until date. For example, weekly with
		// interval 2 and count 5 uses the n-times resource with the "every 2 weeks" phrase and 5.
		if (retVal == null) {

			if (settings.repetition.count == 1) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_1_time, frequency);
			} else if (settings.repetition.count > 1) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_n_times, frequency, settings.repetition.count);
			} else if (!settings.repetition.until.isEmpty()) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_until_date, frequency, getLocalisedUntil());
			} else {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency, frequency);
			}

		} else {
			// The same four cases as above, using resources that also take the pattern phrase.
			if (settings.repetition.count == 1) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_repetitionPattern_1_time, frequency, retVal);
			} else if (settings.repetition.count > 1) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_repetitionPattern_n_times, frequency, retVal, settings.repetition.count);
			} else if (!settings.repetition.until.isEmpty()) {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_repetitionPattern_until_date, frequency, retVal, getLocalisedUntil());
			} else {
				retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_repetitionPattern, frequency, retVal);
			}
		}
		return retVal;
	}

	private String getLocalisedUntil() {
		String until = settings.repetition.until;
		Calendar c = Calendar.getInstance();
		// Expects year at characters 0-3, month at 5-6 and day at 8-9. One is subtracted from the
		// month because Calendar months start at 0.
		c.set(Calendar.YEAR, Integer.parseInt(until.substring(0, 4)));
		c.set(Calendar.MONTH, Integer.parseInt(until.substring(5, 7)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(until.substring(8, 10)));
		c.setTimeZone(TimeZone.getTimeZone(settings.timezone));
		// The time is pinned to 23:59:59, and the formatter gets the same zone, so the printed
		// date stays the until day in the conference timezone.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		Date time = new Date(c.getTimeInMillis());
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		format.setTimeZone(c.getTimeZone());
		return format.format(time);
	}

	private String getLocalisedWhatDayOfWeek() {
		String retVal;
		// Values 7, 8 and 9 select the weekday, weekend-day and any-day labels. Values 0 to 6
		// index CALENDAR_DAYS_BITMASK, so 2 gives the Wednesday name from DateFormatSymbols, whose
		// weekday array is indexed by Calendar constants.
		int info = (int) settings.repetition.month_day_what;
		switch (info) {
			case 7:
				retVal = ApplicationBreeze2.getStr(R.string.meeting_dayName_option_week_day);
				break;
			case 8:
				retVal = ApplicationBreeze2.getStr(R.string.meeting_dayName_option_weekend_day);
				break;
			case 9:
				retVal = ApplicationBreeze2.getStr(R.string.meeting_dayName_option_day);
				break;
			default:
				DateFormatSymbols s = new DateFormatSymbols();
				retVal = s.getWeekdays()[CALENDAR_DAYS_BITMASK[(int) settings.repetition.month_day_what]];
				break;
		}
		return retVal;
	}

	private String getLocalisedWhichDaysOfWeek() {
		StringBuffer sb = new StringBuffer();
		DateFormatSymbols s = new DateFormatSymbols();
		for (int i = 0; i < CALENDAR_DAYS_BITMASK.length; i++) {
			// Bit i selects the day at CALENDAR_DAYS_BITMASK[i]; a mask of 5 (bits 0 and 2) gives
			// Monday and Wednesday, joined by ", ".
			if ((settings.repetition.days_of_week_mask & (1 << i)) != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(s.getWeekdays()[CALENDAR_DAYS_BITMASK[i]]);
			}
		}
		return sb.toString();
	}

	private String getLocalisedWhichMonths() {
		StringBuffer sb = new StringBuffer();
		DateFormatSymbols s = new DateFormatSymbols();
		for (int i = 0; i < 12; i++) {
			// Bit i is month i, counted from January as 0, matching the zero-based getMonths
			// array.
			if ((settings.repetition.months_of_year_mask & (1 << i)) != 0) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(s.getMonths()[i]);
			}
		}
		return sb.toString();
	}

	private String getLocalisedWhichWeek() {
		String retVal;
		if (settings.repetition.month_day_which.equals(FIRST)) {
			retVal = ApplicationBreeze2.getStr(R.string.meeting_daySelection_option_first);
		} else if (settings.repetition.month_day_which.equals(SECOND)) {
			retVal = ApplicationBreeze2.getStr(R.string.meeting_daySelection_option_second);
		} else if (settings.repetition.month_day_which.equals(THIRD)) {
			retVal = ApplicationBreeze2.getStr(R.string.meeting_daySelection_option_third);
		} else if (settings.repetition.month_day_which.equals(FOURTH)) {
			retVal = ApplicationBreeze2.getStr(R.string.meeting_daySelection_option_fourth);
		} else if (settings.repetition.month_day_which.equals(LAST)) {
			retVal = ApplicationBreeze2.getStr(R.string.meeting_daySelection_option_last);
		} else {
			// Any other key throws, so getRepeatText needs one of the five keys whenever
			// month_day_which is non-empty.
			throw new IllegalArgumentException();
		}
		return retVal;
	}

	private String getLocalisedWhichDaysOfMonth() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 31; i++) {
			// Bit i is day i + 1; a mask of 3 lists the ordinals for days 1 and 2.
			if ((settings.repetition.days_of_month_mask & (1l << i)) != 0) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(getOrdinal(i + 1));
			}
		}
		return sb.toString();
	}

	private String getOrdinal(int day) {
		// day must be 1 to 31, or the array index throws.
		return ApplicationBreeze2.getStr(ORDINALS[day - 1]);
	}

	private String getRepeatFrequency(String frequency, long interval) {
		String retVal = null;

		String unit;
		// Interval 1 uses the singular unit with no number. Any other interval, including 0, uses
		// the plural resource; monthly with interval 3 gives the plural phrase with 3 and the
		// plural month unit.
		if (interval == 1) {
			if (frequency.equals(DAILY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_day);
			} else if (frequency.equals(WEEKLY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_week);
			} else if (frequency.equals(MONTHLY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_month);
			} else if (frequency.equals(YEARLY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_year);
			} else {
				throw new IllegalArgumentException("Unknown frequency key " + frequency);
			}
			retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_every_frequencyUnit, unit);
		} else {
			if (frequency.equals(DAILY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_day_plural);
			} else if (frequency.equals(WEEKLY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_week_plural);
			} else if (frequency.equals(MONTHLY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_month_plural);
			} else if (frequency.equals(YEARLY)) {
				unit = ApplicationBreeze2.getStr(R.string.meeting_frequencyUnit_year_plural);
			} else {
				throw new IllegalArgumentException("Unknown frequency key " + frequency);
			}
			retVal = ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_every_frequencyUnit_plural, interval, unit);
		}

		return retVal;
	}

	public boolean isEmpty() {
		return empty;
	}

}
