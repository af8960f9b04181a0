package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date, time, duration and size formatting for the lists and screens. Times are seconds since the
 * epoch unless the method name says MS, and are shown in the device's time zone and locale.
 */
public class RecentData {
    /**
     * A nominal day; days across a daylight saving change differ by an hour, hence the rounding in
     * daysFromToday.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Context ctx() {
        return ApplicationBreeze2.getCurrentContext();
    }

    /**
     * Time of day, in the device's 12 or 24 hour setting.
     */
    public static String getTime(long secs) {
        // Multiplied as a long, so times past 2038 do not overflow.
        return DateFormat.getTimeFormat(ctx()).format(new Date(secs * 1000L));
    }

    /**
     * Last activity of a conversation: the time today, "Yesterday", the weekday within the last
     * week, else the short date.
     */
    public static String getDateTime(long secs) {
        int days = daysFromToday(secs);
        if (days == 0) {
            return getTime(secs);
        } else if (days == -1) {
            return ApplicationBreeze2.getStr(R.string.date_yesterday);
        } else if (days < 0 && days > -7) {
            return DateUtils.formatDateTime(ctx(), secs * 1000L, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        }
        return DateFormat.getDateFormat(ctx()).format(new Date(secs * 1000L));
    }

    public static String getDateTimeToday() {
        return getTime(System.currentTimeMillis() / 1000L);
    }

    /**
     * Day marker for a past time: "Today", "Yesterday", the weekday within the last week, else the
     * date, with the year only when it is not this year.
     */
    public static String getPastDateString(long secs) {
        int days = daysFromToday(secs);
        if (days == 0) {
            return ApplicationBreeze2.getStr(R.string.date_today);
        } else if (days == -1) {
            return ApplicationBreeze2.getStr(R.string.date_yesterday);
        } else if (days < 0 && days > -7) {
            return DateUtils.formatDateTime(ctx(), secs * 1000L, DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        return DateUtils.formatDateTime(ctx(), secs * 1000L, DateUtils.FORMAT_SHOW_DATE);
    }

    public static boolean sameDate(long secs1, long secs2) {
        // Compares local midnights, so 23:59 and 00:01 of the next day differ.
        return dayStart(secs1 * 1000L) == dayStart(secs2 * 1000L);
    }

    /**
     * Header for a day of the conference list: "Today", "Tomorrow", "Yesterday", else the weekday
     * and date.
     */
    public static String getFriendlyDateString(long secs) {
        // Days after tomorrow and before yesterday use the default format.
        switch (daysFromToday(secs)) {
            case 0:
                return ApplicationBreeze2.getStr(R.string.date_today);
            case 1:
                return ApplicationBreeze2.getStr(R.string.date_tomorrow);
            case -1:
                return ApplicationBreeze2.getStr(R.string.date_yesterday);
            default:
                return DateUtils.formatDateTime(ctx(), secs * 1000L,
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
        }
    }

    /**
     * Full date of a meeting, e.g. "Mon, 6 Jan 2025". Two times on the same day give equal strings.
     */
    public static String getMeetingsDateString(long secs) {
        return DateUtils.formatDateTime(ctx(), secs * 1000L, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static void clearTimeFields(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * A length of time in whole units, e.g. "45 sec", "30 min", "2 h" or "1 h 15 min".
     */
    public static String getDurationString(long seconds) {
        if (seconds < 60) {
            // Negative values also end up here.
            return ApplicationBreeze2.getStr(R.string.duration_seconds, seconds);
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return ApplicationBreeze2.getStr(R.string.duration_minutes, minutes);
        }
        long hours = minutes / 60;
        // E.g. 4500 s is 75 min, giving 1 h and 15 min.
        minutes = minutes % 60;
        if (minutes == 0) {
            return ApplicationBreeze2.getStr(R.string.duration_hours, hours);
        }
        return ApplicationBreeze2.getStr(R.string.duration_hours_minutes, hours, minutes);
    }

    /**
     * Call clock from milliseconds: "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String getCallShortDuration(long millis) {
        // Truncated to whole seconds, e.g. 3,725,999 ms is 3725 s, shown as "1:02:05".
        long secs = millis / 1000L;
        long hours = secs / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, (secs / 60) % 60, secs % 60);
        }
        // E.g. 65,000 ms shows as "1:05".
        return String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60);
    }

    /**
     * "Do not disturb until ..." with the time alone when it ends today, else with the day too.
     * An end of 0 or less means no end is known.
     */
    public static String getDoNotDisturbFullString(long endSecs) {
        if (endSecs <= 0) {
            return ApplicationBreeze2.getStr(R.string.dnd_on);
        }
        String until;
        // Only today gets the bare time; tomorrow already gets the weekday and date.
        if (daysFromToday(endSecs) == 0) {
            until = getTime(endSecs);
        } else {
            until = DateUtils.formatDateTime(ctx(), endSecs * 1000L, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        }
        return ApplicationBreeze2.getStr(R.string.dnd_until, until);
    }

    public static String getLastSeenText(long lastActiveSecs) {
        switch (daysFromToday(lastActiveSecs)) {
            case 0:
                return ApplicationBreeze2.getStr(R.string.presence_lastSeen_today, getTime(lastActiveSecs));
            case -1:
                return ApplicationBreeze2.getStr(R.string.presence_lastSeen_yesterday, getTime(lastActiveSecs));
            default:
                // Future times also fall here and go through getPastDateString.
                return ApplicationBreeze2.getStr(R.string.presence_lastSeen_date, getPastDateString(lastActiveSecs));
        }
    }

    /**
     * A file size such as "1.2 MB".
     */
    public static String getAttachmentSizeString(long bytes) {
        return Formatter.formatShortFileSize(ctx(), bytes);
    }

    /**
     * Full local date and time to the millisecond, for logs.
     */
    public static String fullDateTimeMS(long millis) {
        // A new formatter per call, as SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits ASCII in logs.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /**
     * Calendar days from today to the given time: 0 today, -1 yesterday, 1 tomorrow.
     */
    private static int daysFromToday(long secs) {
        // Rounded, as a day across a daylight saving change is an hour short or long.
        return (int) Math.round((dayStart(secs * 1000L) - dayStart(System.currentTimeMillis())) / (double) DAY_MS);
    }

    private static long dayStart(long millis) {
        // Uses the device's default time zone, so day boundaries are local.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        clearTimeFields(c);
        return c.getTimeInMillis();
    }
}
