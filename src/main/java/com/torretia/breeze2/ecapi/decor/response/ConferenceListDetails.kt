/*
 * Turns a conference's repetition settings, read through the inherited settings object, into one
 * localised sentence saying how often the meeting repeats, on which days or months, and when it
 * stops. The repeatText getter drives the work. It asks getRepeatFrequency for the "every N units"
 * phrase, picks an optional pattern phrase built by the private localised getters from bitmasks
 * and ordinal keys, and then chooses a final template by count or end date. Day and month names
 * come from DateFormatSymbols for the default locale, and all other words come from app string
 * resources. The empty flag only records whether parse has run.
 */
package com.torretia.breeze2.ecapi.decor.response

import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIRespConferenceListDetails

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

public class ConferenceListDetails(var conferenceID: String) : ECAPIRespConferenceListDetails()
{
    /**
     * Keys compared against settings.repetition.frequency; any other frequency value makes
     * getRepeatFrequency throw IllegalArgumentException.
     */
    val DAILY = "daily"
    val WEEKLY = "weekly"
    val MONTHLY = "monthly"
    val YEARLY = "yearly"
    /**
     * Keys compared exactly against settings.repetition.month_day_which in localisedWhichWeek; any
     * other value throws there.
     */
    val FIRST = "first"
    val SECOND = "second"
    val THIRD = "third"
    val FOURTH = "fourth"
    val LAST = "last"

    /**
     * Starts true and becomes false once parse has completed, so isEmpty reports whether any
     * response has been applied.
     */
    private var empty = true

    // Maps day-of-week mask bit positions (Monday first) to Calendar day constants
    private val calendarDaysBitmask = intArrayOf(Calendar.MONDAY, Calendar.TUESDAY,
                                                 Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                                                 Calendar.SATURDAY, Calendar.SUNDAY)

    /**
     * String resource ids for the day-of-month ordinals; index 0 holds day 1, which is why
     * getOrdinal subtracts one.
     */
    private val ordinals = intArrayOf(
            R.string.meeting_day_ordinal_1, R.string.meeting_day_ordinal_2,
            R.string.meeting_day_ordinal_3, R.string.meeting_day_ordinal_4,
            R.string.meeting_day_ordinal_5, R.string.meeting_day_ordinal_6,
            R.string.meeting_day_ordinal_7, R.string.meeting_day_ordinal_8,
            R.string.meeting_day_ordinal_9, R.string.meeting_day_ordinal_10,
            R.string.meeting_day_ordinal_11, R.string.meeting_day_ordinal_12,
            R.string.meeting_day_ordinal_13, R.string.meeting_day_ordinal_14,
            R.string.meeting_day_ordinal_15, R.string.meeting_day_ordinal_16,
            R.string.meeting_day_ordinal_17, R.string.meeting_day_ordinal_18,
            R.string.meeting_day_ordinal_19, R.string.meeting_day_ordinal_20,
            R.string.meeting_day_ordinal_21, R.string.meeting_day_ordinal_22,
            R.string.meeting_day_ordinal_23, R.string.meeting_day_ordinal_24,
            R.string.meeting_day_ordinal_25, R.string.meeting_day_ordinal_26,
            R.string.meeting_day_ordinal_27, R.string.meeting_day_ordinal_28,
            R.string.meeting_day_ordinal_29, R.string.meeting_day_ordinal_30,
            R.string.meeting_day_ordinal_31
                         )

    override fun parse(jsonRoot: JSONObject?)
    {
        // Superclass parsing runs first, so the flag flips only after the fields are filled; if
        // that parsing throws, the object stays empty.
        super.parse(jsonRoot)

        empty = false
    }

    /**
     * Throws IllegalArgumentException for an unknown frequency, an unknown week ordinal, or yearly
     * repetition with a specific day-of-month mask; otherwise it returns one of eight templates,
     * four without a pattern phrase and four with one.
     */
    val repeatText: String get()
    {
        // Built first, so an unknown frequency key throws from getRepeatFrequency before any
        // pattern is chosen.
        val repeatFrequency = getRepeatFrequency(settings.repetition.frequency,
                                                 settings.repetition.interval)

        var repetitionPattern: String? = null
        // Daily repetition never gets a pattern phrase; only the frequency and the end condition
        // are shown.
        if (settings.repetition.frequency != DAILY)
        {
            if (settings.repetition.frequency == WEEKLY)
            {
                // A mask of -1 has every bit set, which is treated as no particular day selection,
                // so no day list is added.
                if (settings.repetition.days_of_week_mask != -0x1.toLong())
                {
                    repetitionPattern = ApplicationBreeze2.getStr(
                                                R.string.meeting_repetitionPattern_week_onDayList,
                                                localisedWhichDaysOfWeek)
                }
            }
            else if (settings.repetition.frequency == MONTHLY)
            {
                // A non-empty week ordinal takes precedence over the day-of-month mask, giving a
                // "which week and which weekday" phrase rather than a list of dates.
                if (settings.repetition.month_day_which.length > 0)
                {
                    repetitionPattern = ApplicationBreeze2.getStr(
                                                R.string.meeting_repetitionPattern_month_onDefinedDayOfMonth,
                                                localisedWhichWeek,
                                                localisedWhatDayOfWeek)
                }
                else if (settings.repetition.days_of_month_mask != -0x1.toLong())
                {
                    repetitionPattern = ApplicationBreeze2.getStr(
                                                R.string.meeting_repetitionPattern_month_onDaysOfMonth,
                                                localisedWhichDaysOfMonth)
                }
            }
            else if (settings.repetition.frequency == YEARLY)
            {
                // Computed before the branch; with neither a week ordinal nor a day mask the
                // pattern stays null and only the frequency is shown.
                val localisedWhichMonths = localisedWhichMonths
                if (settings.repetition.month_day_which.length > 0)
                {
                    repetitionPattern = ApplicationBreeze2.getStr(
                                                R.string.meeting_repetitionPattern_year_inMonthList_onDefinedDayOfMonth,
                                                localisedWhichMonths, localisedWhichWeek,
                                                localisedWhatDayOfWeek)
                }
                else if (settings.repetition.days_of_month_mask != -0x1.toLong())
                {
                    // Yearly repetition on specific days of the month is rejected rather than
                    // described.
                    throw IllegalArgumentException("Not allowed")
                }
            }
            else
            {
                throw IllegalArgumentException()
            }
        }

        // End conditions are tried in order: a count of 1, then any larger count, then a non-empty
        // until date, else open-ended; a count of 0 or below together with an until date uses the
        // date.
        if (repetitionPattern == null)
        {
            return if (settings.repetition.count == 1L)
            {
                ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_1_time,
                                          repeatFrequency)
            }
            else if (settings.repetition.count > 1)
            {
                ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_n_times,
                                          repeatFrequency, settings.repetition.count)
            }
            else if (settings.repetition.until.length > 0)
            {
                ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency_until_date,
                                          repeatFrequency, localisedUntil)
            }
            else
            {
                ApplicationBreeze2.getStr(R.string.meeting_repeatFrequency,
                                          repeatFrequency)
            }
        }
        else
        {
            // Same precedence as the branch above, but each template here also carries the pattern
            // phrase.
            return if (settings.repetition.count == 1L)
            {
                ApplicationBreeze2.getStr(
                        R.string.meeting_repeatFrequency_repetitionPattern_1_time,
                        repeatFrequency, repetitionPattern)
            }
            else if (settings.repetition.count > 1)
            {
                ApplicationBreeze2.getStr(
                        R.string.meeting_repeatFrequency_repetitionPattern_n_times,
                        repeatFrequency, repetitionPattern, settings.repetition.count)
            }
            else if (settings.repetition.until.length != 0)
            {
                ApplicationBreeze2.getStr(
                        R.string.meeting_repeatFrequency_repetitionPattern_until_date,
                        repeatFrequency, repetitionPattern, localisedUntil)
            }
            else
            {
                ApplicationBreeze2.getStr(
                        R.string.meeting_repeatFrequency_repetitionPattern,
                        repeatFrequency, repetitionPattern)
            }
        }
    }

    private val localisedUntil: String
        get()
        {
            // The date must start with year, month and day at fixed character positions, as in
            // yyyy-MM-dd; a shorter string throws StringIndexOutOfBoundsException and non-digits
            // throw NumberFormatException.
            val date = settings.repetition.until

            val requestedDateCalendar = Calendar.getInstance()
            requestedDateCalendar.set(Calendar.YEAR,
                                      Integer.parseInt(date.substring(0, 4)))
            // Calendar months are zero-based, so month text "03" becomes 2.
            requestedDateCalendar.set(Calendar.MONTH,
                                      Integer.parseInt(date.substring(5, 7)) - 1)
            requestedDateCalendar.set(Calendar.DAY_OF_MONTH,
                                      Integer.parseInt(date.substring(8, 10)))

            // TimeZone.getTimeZone returns GMT for an unrecognised id rather than failing.
            val conferenceTimeZone = TimeZone.getTimeZone(settings.timezone)
            requestedDateCalendar.setTimeZone(conferenceTimeZone)

            // Pushes the time to the last second of the day, so the end instant covers the whole
            // final day.
            requestedDateCalendar.set(Calendar.HOUR_OF_DAY, 23)
            requestedDateCalendar.set(Calendar.MINUTE, 59)
            requestedDateCalendar.set(Calendar.SECOND, 59)

            val requestedDate = Date(requestedDateCalendar.getTimeInMillis())
            // Uses the short date style of the default locale.
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)

            return dateFormat.format(requestedDate)
        }

    private val localisedWhatDayOfWeek: String
        get()
        {
            val dayName: String
            // 7, 8 and 9 are the generic "week day", "weekend day" and "day" options;
            // lower values index a single weekday
            when (settings.repetition.month_day_what.toInt())
            {
                9 -> dayName = ApplicationBreeze2.getStr(
                        R.string.meeting_dayName_option_day)
                7 -> dayName = ApplicationBreeze2.getStr(
                        R.string.meeting_dayName_option_week_day)
                8 -> dayName = ApplicationBreeze2.getStr(
                        R.string.meeting_dayName_option_weekend_day)
                else ->
                    {
                        val calendar = DateFormatSymbols()
                        // Maps the Monday-first index to a Calendar day constant, which indexes
                        // weekdays directly; for example, 0 gives Calendar.MONDAY, whose entry is
                        // Monday. Any value outside 0 to 6 that is not handled above throws
                        // ArrayIndexOutOfBoundsException.
                        dayName = calendar.weekdays[calendarDaysBitmask[settings.repetition.month_day_what.toInt()]]
                    }
            }

            return dayName
        }

    private val localisedWhichDaysOfWeek: String
        get()
        {
            val localisedDaysOfWeek = StringBuffer()

            val calendar = DateFormatSymbols()

            // Bit n of the mask selects entry n of calendarDaysBitmask, Monday first; for example,
            // mask 5 (bits 0 and 2) yields "Monday, Wednesday" in an English locale. A mask of 0
            // gives an empty string.
            for (dayId in 0..calendarDaysBitmask.size - 1)
            {
                if (settings.repetition.days_of_week_mask and (1 shl dayId).toLong() != 0L)
                {
                    // A separator goes only before the second and later names, so the list has no
                    // leading or trailing comma.
                    val separate = localisedDaysOfWeek.length > 0
                    if (separate)
                        localisedDaysOfWeek.append(", ")

                    localisedDaysOfWeek.append(
                            calendar.weekdays[calendarDaysBitmask[dayId]])
                }
            }

            return localisedDaysOfWeek.toString()
        }

    private val localisedWhichMonths: String
        get()
        {
            val localisedMonths = StringBuffer()

            val calendar = DateFormatSymbols()

            // Bit n selects month n, which lines up with DateFormatSymbols.months because Calendar
            // months are zero-based; for example, mask 2049 (bits 0 and 11) gives "January,
            // December" in English.
            for (monthId in 0..11)
            {
                if (settings.repetition.months_of_year_mask and (1 shl monthId).toLong() != 0L)
                {
                    val separate = localisedMonths.length > 0
                    if (separate)
                        localisedMonths.append(", ")

                    localisedMonths.append(calendar.months[monthId])
                }
            }

            return localisedMonths.toString()
        }

    private val localisedWhichWeek: String
        get()
        {
            val which: String

            // Reached only when month_day_which is non-empty, because both callers check its
            // length first.
            if (settings.repetition.month_day_which == FIRST)
            {
                which = ApplicationBreeze2.getStr(
                        R.string.meeting_daySelection_option_first)
            }
            else if (settings.repetition.month_day_which == SECOND)
            {
                which = ApplicationBreeze2.getStr(
                        R.string.meeting_daySelection_option_second)
            }
            else if (settings.repetition.month_day_which == THIRD)
            {
                which = ApplicationBreeze2.getStr(
                        R.string.meeting_daySelection_option_third)
            }
            else if (settings.repetition.month_day_which == FOURTH)
            {
                which = ApplicationBreeze2.getStr(
                        R.string.meeting_daySelection_option_fourth)
            }
            else if (settings.repetition.month_day_which == LAST)
            {
                which = ApplicationBreeze2.getStr(
                        R.string.meeting_daySelection_option_last)
            }
            else
            {
                throw IllegalArgumentException()
            }

            return which
        }

    private val localisedWhichDaysOfMonth: String
        get()
        {
            val localisedDaysOfMonth = StringBuffer()

            // Bits 0 to 30 stand for days 1 to 31; for example, mask 6 (bits 1 and 2) yields the
            // ordinals for the 2nd and the 3rd, comma separated.
            for (dayId in 0..30)
            {
                if (settings.repetition.days_of_month_mask and (1L shl dayId) != 0L)
                {
                    val separate = localisedDaysOfMonth.length > 0
                    if (separate)
                        localisedDaysOfMonth.append(", ")

                    localisedDaysOfMonth.append(getOrdinal(dayId + 1))
                }
            }

            return localisedDaysOfMonth.toString()
        }

    private fun getOrdinal(day: Int): String
    {
        // The day must be from 1 to 31; any other value throws ArrayIndexOutOfBoundsException.
        return ApplicationBreeze2.getStr(ordinals[day - 1])
    }

    private fun getRepeatFrequency(frequencyKey: String,
                                   interval: Long): String
    {
        val repeatFrequency: String

        // An interval of exactly 1 gives the singular "every unit" phrase. Every other value,
        // including 0 or a negative number, takes the plural template: for example, interval 2
        // with weekly passes 2 and the plural week unit.
        if (1L == interval)
        {
            val frequencyUnit: String

            if (frequencyKey == DAILY)
            {
                frequencyUnit = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_day)
            }
            else if (frequencyKey == WEEKLY)
            {
                frequencyUnit = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_week)
            }
            else if (frequencyKey == MONTHLY)
            {
                frequencyUnit = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_month)
            }
            else if (frequencyKey == YEARLY)
            {
                frequencyUnit = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_year)
            }
            else
            {
                throw IllegalArgumentException("Unknown frequency key " + frequencyKey)
            }

            repeatFrequency = ApplicationBreeze2.getStr(
                    R.string.meeting_repeatFrequency_every_frequencyUnit,
                    frequencyUnit)
        }
        else
        {
            val frequencyUnitPlural: String

            if (frequencyKey == DAILY)
            {
                frequencyUnitPlural = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_day_plural)
            }
            else if (frequencyKey == WEEKLY)
            {
                frequencyUnitPlural = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_week_plural)
            }
            else if (frequencyKey == MONTHLY)
            {
                frequencyUnitPlural = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_month_plural)
            }
            else if (frequencyKey == YEARLY)
            {
                frequencyUnitPlural = ApplicationBreeze2.getStr(
                        R.string.meeting_frequencyUnit_year_plural)
            }
            else
            {
                throw IllegalArgumentException("Unknown frequency key " + frequencyKey)
            }

            // The template receives the interval first and the plural unit second.
            repeatFrequency = ApplicationBreeze2.getStr(
                    R.string.meeting_repeatFrequency_every_frequencyUnit_plural,
                    interval, frequencyUnitPlural)
        }

        return repeatFrequency
    }

    /**
     * True until parse has completed at least once.
     */
    val isEmpty: Boolean get()
    {
        return empty
    }
}
