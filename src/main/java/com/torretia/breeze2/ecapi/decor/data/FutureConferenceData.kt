package com.torretia.breeze2.ecapi.decor.data

import com.torretia.breeze2.ecapi.ECAPIRespConferenceList
import com.torretia.breeze2.ecapi.exports.Ecapi
import com.torretia.breeze2.ecapi.exports.MessageTypes
import com.torretia.breeze2.ui.helpers.RecentData
import java.util.Calendar
import java.util.TimeZone

/**
 * A future conference, including those that have started or are joinable
 */
class FutureConferenceData(var ecapiData: ECAPIRespConferenceList.Conference) {
        var start = ecapiData.start
        var end = ecapiData.end

        /**
         * start time, if is all_day converted from UTC midnight to local midnight, formatted
         */
        var startTime : String

        /**
         * end time, if it's all_day converted from UTC midnight to local midnight, formatted
         */
        var endTime: String

        init {
                // strangely for allDay we have midnight to midnight in UTC. We have to adjust it to
                // be midnight in our locale timezone
                if (ecapiData.is_all_day) {
                        start = utcDayToLocalDay(start)
                        // end is 00:00 on the day _after_ the last day
                        end = utcDayToLocalDay(end-1L)
                }
                // Formatting must follow the all-day adjustment so the strings show local days,
                // not UTC ones.
                startTime = RecentData.getTime(start)
                endTime = RecentData.getTime(end)
        }

        /**
         * SOON counts as joinable but not as started; NOW_QUIET counts as both.
         */
        val isJoinable get() = (
                ecapiData.state.toInt() == MessageTypes.ScheduledConfState.SOON.ordinal ||
                ecapiData.state.toInt() == MessageTypes.ScheduledConfState.NOW.ordinal ||
                ecapiData.state.toInt() == MessageTypes.ScheduledConfState.NOW_QUIET.ordinal)
        val isStarted get() = (
                ecapiData.state.toInt() == MessageTypes.ScheduledConfState.NOW.ordinal ||
                ecapiData.state.toInt() == MessageTypes.ScheduledConfState.NOW_QUIET.ordinal)
        val isNow get() = (ecapiData.state.toInt() == MessageTypes.ScheduledConfState.NOW.ordinal)
        val isTorreTia get() = (ecapiData.variety.toInt() == Ecapi.ECAPIConferenceVariety.VIDEO_TORRETIA.`val`)
        val isMultiJoin get() = (ecapiData.variety.toInt() == Ecapi.ECAPIConferenceVariety.VIDEO_NON_TORRETIA.`val`)
        val isVideoMeeting get() = (ecapiData.variety.toInt() == Ecapi.ECAPIConferenceVariety.VIDEO_TORRETIA.`val` || ecapiData.variety.toInt() == Ecapi.ECAPIConferenceVariety.VIDEO_NON_TORRETIA.`val`)
        val isCalendarEvent get() = (ecapiData.variety.toInt() == Ecapi.ECAPIConferenceVariety.NON_VIDEO.`val`)
}

/** calendars for converting time to UTC or local time */
private val utc_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
private val local_cal = Calendar.getInstance()

/**
 * Convert a time that is midnight of a day in UTC (in seconds) to midnight of
 * that same calendar day in the local time zone (in seconds).
 */
internal
fun utcDayToLocalDay(time_in_secs: Long) : Long {
        // Input is in seconds; Calendar works in milliseconds.
        utc_cal.timeInMillis = time_in_secs * 1000
        // Clearing first zeroes hour, minute, second and millisecond, so only the copied date
        // remains and the result is local midnight.
        local_cal.clear()
        // Only year, month and day cross over from UTC, so the calendar day is kept while the zone
        // changes.
        local_cal.set(utc_cal.get(Calendar.YEAR), utc_cal.get(Calendar.MONTH), utc_cal.get(Calendar.DAY_OF_MONTH))
        return local_cal.timeInMillis / 1000L
}
