/*
 * Runs a one-day-at-a-time date selector for a meetings list: it shows the chosen day in a
 * TextView, steps it with previous and next buttons, and subscribes ConferenceListHelper to that
 * day's range in seconds. todayDate and chosenDate are both held at local midnight and compared by
 * timeInMillis, and the previous button will not step chosenDate below todayDate. The hosting page
 * drives it through onSetPage, onResume and onPause. Becoming visible rechecks the time zone, day
 * rollover and a ten-minute revert for future days, then arms a main-looper Handler that fires at
 * the next midnight. Becoming hidden cancels that timer and unsubscribes, and onDestroy drops the
 * listener and any pending callbacks.
 */
package com.torretia.breeze2.ui.helpers

import android.content.Context
import android.os.Build
import android.os.Handler
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ui.helpers.MeetingsDatePicker.Constant.MILLISECONDS_IN_DAY
import com.torretia.breeze2.ui.helpers.MeetingsDatePicker.Constant.REVERT_TO_TODAY_TIMEOUT
import java.sql.Date
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The constructor looks up the four views inside v. context becomes the listener only if it
 * implements OnDatePickerInteraction; otherwise listener stays null and every callback is skipped.
 */
class MeetingsDatePicker(v: View, context: Context) : View.OnClickListener {

    object Constant {
        /**
         * Fixed 86,400,000 ms, used both as a day's length for the subscribed range and to work
         * out when the midnight timer fires.
         */
        const val MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24L;
        /**
         * 600,000 ms: when the view becomes visible, a future chosenDate whose display was last
         * updated at least this long ago snaps back to today.
         */
        const val REVERT_TO_TODAY_TIMEOUT = 1000 * 60 * 10L; //10minutes
    }

    interface OnDatePickerInteraction {
        fun onDatePickerClicked()
        fun onDateChanged()
        fun onDatePreviousButtonStateChanged()
    }

    /**
     * True while the page is selected; onResume and onPause act only when it is set.
     */
    var isSet: Boolean = false
    /**
     * Guards the hide path so the timer is stopped and the list unsubscribed only after at least
     * one visible transition.
     */
    var hasBeenVisible: Boolean = false

    var listener: OnDatePickerInteraction? = null
    var datePickerButton: View
    var dateView: TextView
    var datePreviousButton: View
    var dateNextButton: View

    /* Date handling */
    var displayDate: String? = null
    /**
     * Wall-clock ms of the last updateDisplayDate call, which init makes straight away;
     * checkRevertToToday measures the timeout from it.
     */
    var lastDateUpdatedTime: Long = -1
    private var midnightTimer: Handler? = null
    var todayDate: Calendar = Calendar.getInstance()
    var chosenDate: Calendar = Calendar.getInstance()

    init {
        this.listener = context as? OnDatePickerInteraction
        this.lastDateUpdatedTime = -1
        this.midnightTimer = Handler(context.mainLooper)
        this.todayDate = Calendar.getInstance()
        this.chosenDate = Calendar.getInstance()

        this.datePickerButton = v.findViewById(R.id.main_meetings_date_picker_button)
        this.dateView = v.findViewById(R.id.main_meetings_date_view)
        this.datePreviousButton = v.findViewById(R.id.main_meetings_date_previous)
        this.dateNextButton = v.findViewById(R.id.main_meetings_date_next)

        // todayDate is truncated before chosenDate copies it, so the two start out exactly equal
        // and display as "today".
        setToStartOfDay(this.todayDate)

        // Start with the current date
        chosenDate.timeInMillis = todayDate.timeInMillis

        this.datePickerButton.setOnClickListener(this)
        this.datePreviousButton.setOnClickListener(this)
        this.dateNextButton.setOnClickListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.datePickerButton.tooltipText = ApplicationBreeze2.getStr(R.string.meeting_list_daySelect_tooltip)
            this.dateNextButton.tooltipText = ApplicationBreeze2.getStr(R.string.meeting_list_dayNext_tooltip)
        }

        // Renders the first label and, because chosenDate equals todayDate, leaves the previous
        // button disabled.
        updateDisplayDate()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The picker button only notifies the listener; the date changes only if setChosenDate
            // is called afterwards.
            R.id.main_meetings_date_picker_button -> if (this.listener != null) {
                this.listener!!.onDatePickerClicked()
            }
            R.id.main_meetings_date_previous -> setDayPrevious()
            R.id.main_meetings_date_next -> setDayNext()
        }
    }

    fun onSetPage(isSet: Boolean) {
        // true always re-runs the visible path, even when already set; false runs the hidden path
        // only if currently set; false to false does nothing.
        if (isSet || this.isSet) {
            //We are going from not set to set
            //or we are unsetting ourselves
            onVisibilityChanged(isSet)
        }
        this.isSet = isSet
    }

    fun onResume() {
        if (this.isSet) {
            onVisibilityChanged(true)
        }
    }

    fun onPause() {
        if (this.isSet) {
            onVisibilityChanged(false)
        }
    }

    private fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            //When going visible
            hasBeenVisible = true
            // The || short-circuits, so only checks up to the first true one run. A true check has
            // gone through revertToToday, which subscribes if it moved chosenDate; otherwise the
            // current day is subscribed in the else branch.
            if (checkLocaleChanged() || checkResetTodayDate() || checkRevertToToday()) {
                //If we reset some things then setup the timer to revert to today at midnight only
                setMidnightTimer()
            } else {
                setMidnightTimer()
                subscribeToConferenceList()
            }
        } else {
            //When going non-visible
            if (hasBeenVisible) {
                stopMidnightTimer()
                unsubscribeFromConferenceList()
            }
        }
    }

    private fun checkLocaleChanged(): Boolean {
        val calendar = Calendar.getInstance()
        // hasSameRules compares offsets and DST rules, not zone IDs, so moving to a differently
        // named zone with identical rules is not treated as a change.
        if (!todayDate.timeZone.hasSameRules(calendar.timeZone)) {
            todayDate = calendar
            chosenDate.timeZone = calendar.timeZone
            setToStartOfDay(todayDate)
            revertToToday()
            return true
        }
        return false;
    }

    private fun checkResetTodayDate(): Boolean {
        val calendar = Calendar.getInstance()
        setToStartOfDay(calendar)

        // After midnight the fresh midnight differs from the stored one. If chosenDate already
        // equals the new today (say tomorrow had been picked), only the button state is refreshed
        // and false is returned; any other chosenDate is reverted and true is returned.
        if (calendar.timeInMillis != todayDate.timeInMillis) {
            todayDate = calendar
            when {
                chosenDate.timeInMillis != todayDate.timeInMillis -> {
                    revertToToday()
                }
                chosenDate.timeInMillis == todayDate.timeInMillis -> {
                    setDatePreviousButtonState()
                    return false
                }
            }
            return true
        }
        return false;
    }

    private fun checkRevertToToday(): Boolean {
        // Both conditions must hold: chosenDate lies in the future and at least ten minutes have
        // passed since it was last shown. For example, picking tomorrow at 9:00 and returning at
        // 9:12 reverts the view.
        if ((System.currentTimeMillis() - lastDateUpdatedTime) >= REVERT_TO_TODAY_TIMEOUT
            && chosenDate.timeInMillis > todayDate.timeInMillis
        ) {
            revertToToday()
            return true
        }
        return false
    }

    /**
     * No-op when chosenDate is already today, so repeated calls never resubscribe.
     */
    fun revertToToday() {
        if (chosenDate.timeInMillis != todayDate.timeInMillis) {
            chosenDate.timeInMillis = todayDate.timeInMillis
            updateDisplayDate()
            subscribeToConferenceList()
        }
    }

    /**
     * After this, midnightTimer is null, so later timer calls through ?. do nothing.
     */
    fun onDestroy() {
        listener = null
        midnightTimer?.removeCallbacksAndMessages(null)
        midnightTimer = null
    }

    /**
     * month is Calendar's zero-based month. The hours and minutes taken from the current time are
     * cleared by setToStartOfDay, and nothing happens when the resulting day equals chosenDate.
     */
    fun setChosenDate(year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        setToStartOfDay(calendar)
        if (calendar.timeInMillis != chosenDate.timeInMillis) {
            chosenDate.timeInMillis = calendar.timeInMillis
            updateDisplayDate()
            subscribeToConferenceList()
        }
    }

    private fun subscribeToConferenceList() {
        val startTimeSeconds = chosenDate.timeInMillis / 1000
        // The end is inclusive: with chosenDate at midnight T ms, the range runs from T/1000 to
        // T/1000 + 86399, the last whole second of the day.
        val endTimeSeconds = (chosenDate.timeInMillis + MILLISECONDS_IN_DAY - 1) / 1000

        ConferenceListHelper.get().subscribe(startTimeSeconds, endTimeSeconds)
    }

    private fun unsubscribeFromConferenceList() {
        ConferenceListHelper.get().unsubscribe()
    }

    private fun setDayPrevious() {
        // Don't try to go earlier than today
        if (chosenDate.timeInMillis == todayDate.timeInMillis) {
            return
        }
        // Stepping by calendar days keeps midnight across a daylight saving change.
        chosenDate.add(Calendar.DAY_OF_MONTH, -1)
        updateDisplayDate()
        subscribeToConferenceList()
    }

    private fun setDayNext() {
        chosenDate.add(Calendar.DAY_OF_MONTH, 1)
        updateDisplayDate()
        subscribeToConferenceList()
    }

    private fun updateDisplayDate() {
        // The listener is told of the change before the label text is replaced.
        if (listener != null) {
            this.listener!!.onDateChanged()
        }
        lastDateUpdatedTime = System.currentTimeMillis()
        val dateDayOfWeek: String
        val datePartialDate: String
        when {
            // Three label forms: a later year gives the short weekday plus the locale's short
            // numeric date; today gives the "today" string plus an abbreviated date; any other day
            // gives the full weekday plus an abbreviated date.
            chosenDate.get(Calendar.YEAR) > todayDate.get(Calendar.YEAR) -> {
                val simpleDateFormat = SimpleDateFormat("EEE", Locale.getDefault())
                // java.sql.Date extends java.util.Date, so the formatter accepts it.
                dateDayOfWeek = simpleDateFormat.format(Date(chosenDate.timeInMillis))
                datePartialDate = DateFormat.getDateInstance(DateFormat.SHORT)
                    .format(
                        Date(chosenDate.timeInMillis)
                    )
            }
            chosenDate.timeInMillis == todayDate.timeInMillis -> {
                dateDayOfWeek = ApplicationBreeze2.getStr(R.string.date_today)
                datePartialDate = DateUtils.formatDateTime(
                    ApplicationBreeze2.getCurrentContext(),
                    chosenDate.timeInMillis,
                    DateUtils.FORMAT_ABBREV_ALL
                )
            }
            else -> {
                val simpleDateFormat = SimpleDateFormat("EEEE", Locale.getDefault())
                dateDayOfWeek = simpleDateFormat.format(
                    Date(chosenDate.timeInMillis)
                )
                datePartialDate = DateUtils.formatDateTime(
                    ApplicationBreeze2.getCurrentContext(),
                    chosenDate.timeInMillis,
                    DateUtils.FORMAT_ABBREV_ALL
                )
            }
        }

        displayDate = "$dateDayOfWeek, $datePartialDate"
        dateView.text = displayDate
        // Runs last so the button reflects the chosenDate just rendered.
        setDatePreviousButtonState()
    }

    private fun setDatePreviousButtonState() {
        // The button is enabled only when chosenDate is strictly after today, shown at alpha 0.7
        // when enabled and 0.38 when disabled.
        if (chosenDate.timeInMillis > todayDate.timeInMillis) {
            datePreviousButton.isClickable = true
            datePreviousButton.isFocusable = true
            datePreviousButton.alpha = 0.7f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                datePreviousButton.tooltipText =
                    ApplicationBreeze2.getStr(R.string.meeting_list_dayPrevious_tooltip)
        } else {
            datePreviousButton.isClickable = false
            datePreviousButton.isFocusable = false
            datePreviousButton.alpha = 0.38f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                datePreviousButton.tooltipText = null
            // The listener hears only about the disabled state, and it hears about it on every
            // call that lands here.
            if (listener != null) {
                listener?.onDatePreviousButtonStateChanged()
            }
        }
    }

    private fun setToStartOfDay(date: Calendar) {
        date.set(Calendar.MILLISECOND, 0)
        date.set(Calendar.SECOND, 0)
        date.set(Calendar.MINUTE, 0)
        date.set(Calendar.HOUR_OF_DAY, 0)
    }

    private fun setMidnightTimer() {
        // If less than a day has passed since todayDate's midnight, the timer covers the rest of
        // that day. Otherwise checkResetTodayDate runs, and a timer is armed here only when it
        // returns false.
        if (System.currentTimeMillis() - todayDate.timeInMillis < MILLISECONDS_IN_DAY) {
            //If we are ahead of todayDate then we are still using it to show today, so setup for tomorrow
            //setup timer for the rest of the day
            setMidnightTimerInner(getUntilTomorrowTime())
        } else if (!checkResetTodayDate()) {
            //if this returned false we havent reset the date, so finish the currently running day
            setMidnightTimerInner(getUntilTomorrowTime())
        }
    }

    private fun stopMidnightTimer() {
        midnightTimer?.removeCallbacksAndMessages(null)
    }

    /**
     * Clears any earlier callback so only one timer is pending. Each run rechecks the day and then
     * re-arms itself, chaining from midnight to midnight until stopMidnightTimer or onDestroy
     * clears it.
     */
    private fun setMidnightTimerInner(timeUntilTomorrow: Long) {
        midnightTimer?.removeCallbacksAndMessages(null)
        midnightTimer?.postDelayed({
            checkResetTodayDate()
            setMidnightTimerInner(getUntilTomorrowTime())
        }, timeUntilTomorrow)
    }

    /**
     * For example, with todayDate at midnight and the time now 22:30, the result is 5,400,000 ms.
     */
    private fun getUntilTomorrowTime(): Long {
        //Get end of currentDay to keep track of when it all needs resetting
        return (todayDate.timeInMillis + MILLISECONDS_IN_DAY) - System.currentTimeMillis()
    }
}
