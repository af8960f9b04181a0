/*
 * Shows the list of upcoming meetings. ConferenceListHelper pushes the list through
 * onConfListUpdated, which refills FutureConferencesAdapter. updateState counts joinable meetings
 * for the host and decides whether the calendar-connect banner shows. The list always starts with
 * a spacer row sized to the host's meetings header, then an optional banner row, then meetings, a
 * spinner, or a "none" row. ConferencesScrollListener reports scrolling and data changes to the
 * host's MeetingsHeaderHandler. The host must implement OnFragmentInteractionListener, or onAttach
 * throws.
 */
package com.torretia.breeze2.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPICommands
import com.torretia.breeze2.ecapi.ECAPIPhoneState
import com.torretia.breeze2.ecapi.ECAPIRespSettingBoolean
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.decor.data.ConferenceData
import com.torretia.breeze2.ecapi.decor.data.FutureConferenceData
import com.torretia.breeze2.ecapi.exports.Ecapi
import com.torretia.breeze2.service.Logger
import com.torretia.breeze2.ui.helpers.ConferenceListHelper
import com.torretia.breeze2.ui.helpers.RecentData
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler
import com.torretia.breeze2.ui.helpers.animation.MeetingsHeaderHandler
import java.util.Vector

/**
 * 86400 seconds, used to tell same-day meetings from multi-day ones and to find a multi-day
 * meeting's last day.
 */
private const val DAY_LENGTH_SECS = (24 * 60 * 60).toLong()       // Also in FutureMeetingDetails

class MainFutureConferences : MainFragment(), ConferenceListHelper.ListListener
{
    // =====================================================================================
    // Local Vars
    // =====================================================================================
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: FutureConferencesAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mListener: OnFragmentInteractionListener? = null
    // Created together with the fragment, so it already exists for onViewCreated and is reused for
    // every data change.
    private var mScrollListener: ConferencesScrollListener = ConferencesScrollListener(this)
    // Setting this adds the banner row to the adapter's rows.
    private var showCalendarBanner: Boolean = false
    // Becomes true after the stored dismissed setting is read successfully, which stops further
    // reads in updateState and allows the authorised-dismiss check.
    private var gotDismissedCalendarBanner: Boolean = false
    // Starts at -1, so the first list whose counter is anything else gets enumerated.
    private var scheduledConferencesCounter: Long = -1
    // Stays -1 until the host reports its header height; new spacer rows are sized from it.
    private var meetingsHeaderSize: Int = -1
    // Set on the first show; an unsubscribe on hide is sent only after this.
    private var fragmentHasBeenShown: Boolean = false
    // Current time in seconds, or -1 if never set; while it is negative, MeetingViewHolder shows a
    // plain time range.
    var timeInSecs: Long = -1

    fun setTimeInMillis(timeInMillis: Long) {
        // Example: 90,500 ms becomes 90 s, and the remainder is dropped.
        this.timeInSecs = timeInMillis / 1000
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_future_conferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter was already built in onAttach, so it can be attached here.
        mRecyclerView = this.view?.findViewById<RecyclerView>(R.id.future_conferences_recycler_view)!!

        mRecyclerView?.setHasFixedSize(true)

        mLayoutManager = LinearLayoutManager(context)
        mRecyclerView?.setLayoutManager(mLayoutManager)

        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        mRecyclerView?.setItemAnimator(null)

        mRecyclerView?.setAdapter(mAdapter)

        mRecyclerView?.addOnScrollListener(mScrollListener)
    }


    // =====================================================================================
    // Communication
    // =====================================================================================
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The adapter is built here because its constructor needs the fragment's context to get a
        // LayoutInflater.
        mAdapter = FutureConferencesAdapter(this)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement onFragmentSearchResultsListener")
        }
        // Registering makes this fragment receive onConfListUpdated; onDetach unregisters.
        ConferenceListHelper.get().registerListListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        if (mListener != null) mListener = null
        ConferenceListHelper.get().unregisterListListener()
    }

    interface OnFragmentInteractionListener {
        fun onConferences(totalConferences: Int)
        fun onJoinConference(confDN: String)
        fun onConferenceDetails(conferenceID: String, conferenceDN: String)
        fun onCalendarConnectPressed()
        fun showCalendarBannerDialog()
        fun getMeetingsHeaderHandler(): MeetingsHeaderHandler?
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Unsubscribes only after a first show, and only when either calendar capability is
            // enabled. phoneState must already be set whenever the fragment is hidden or shown.
            if (this.fragmentHasBeenShown &&
                    (phoneState!!.endpoint.capabilities.enable_connect_calendar_v1 || phoneState!!.endpoint.capabilities.enable_app_connect_calendar_v2_google)) {
                ECAPICommands.get().actionIntegrationUnsubscribe()
            }
        } else {
            if (!fragmentHasBeenShown) fragmentHasBeenShown = true

            if (phoneState!!.endpoint.capabilities.enable_connect_calendar_v1 || phoneState!!.endpoint.capabilities.enable_app_connect_calendar_v2_google) {
                ECAPICommands.get().actionIntegrationSubscribe()
            }
        }
    }

    override fun resetUI() {
        // Reset the scroll position of the list
        if (mRecyclerView != null) {
            if (mRecyclerView != null) {
                mRecyclerView?.stopScroll()
            }
            if (mLayoutManager != null) {
                mLayoutManager?.scrollToPositionWithOffset(0, 0)
            }
        }
    }

    override fun updateState(newPhoneState: StateDecorator?) {
        // Initialise the last_day_of_year to current day
        val last_day_of_year = phoneState!!.time.date_time.day_of_year

        // The day was read from the old state before this call replaced phoneState, which lets the
        // check below notice a change of day.
        super.updateState(newPhoneState)

        if (newPhoneState == null) return

        // Example: an unchanged counter on a new day of the year still triggers enumeration, so
        // the host's joinable count is recomputed.
        if (phoneState!!.scheduled_conferences.list != null &&
                (phoneState!!.scheduled_conferences.counter != scheduledConferencesCounter ||
                last_day_of_year != newPhoneState.time.date_time.day_of_year)) {
            // The list or the day may have changed
            scheduledConferencesCounter = phoneState!!.scheduled_conferences.counter

            enumerateLiveConferences(phoneState!!.scheduled_conferences)
        }

        // Check if should show Calendar Connect banner
        val microsoftStatus = if (newPhoneState.endpoint.capabilities.enable_connect_calendar_v1)
            newPhoneState.account.integrations.microsoft.status
        else
            -1L
        // An enabled integration whose status reads -1 returns here, so no banner decision is made
        // until each enabled integration reports a status.
        if (newPhoneState.endpoint.capabilities.enable_connect_calendar_v1 && microsoftStatus == -1L) return

        val googleStatus = if (newPhoneState.endpoint.capabilities.enable_app_connect_calendar_v2_google)
            newPhoneState.account.integrations.google.status
        else
            -1L
        if (newPhoneState.endpoint.capabilities.enable_app_connect_calendar_v2_google && googleStatus == -1L) return

        // We are ready
        if ((microsoftStatus.toInt() == Ecapi.ECAPIIntegrationStatus.AUTHORISED.getVal() || googleStatus.toInt() == Ecapi.ECAPIIntegrationStatus.AUTHORISED.getVal())
                && showCalendarBanner && this.gotDismissedCalendarBanner) {
            // When either integration is AUTHORISED, a banner that is showing after a successful
            // settings read is dismissed without the dialog; dismissCalendarBanner also stores the
            // dismissed setting.
            if (mAdapter != null) mAdapter?.dismissCalendarBanner(false)
        }
        // Until one read succeeds, the setting is requested again on every state update; the
        // answer goes to calendarBannerHandler.
        if (!this.gotDismissedCalendarBanner && (phoneState!!.endpoint.capabilities.enable_connect_calendar_v1 || phoneState!!.endpoint.capabilities.enable_app_connect_calendar_v2_google)) {
            ECAPICommands.get().requestSettingsGetBoolean(Ecapi.ECAPISettingKey.DISMISSED_CALENDAR_BANNER,
                    SimpleECAPIResponseHandler(calendarBannerHandler))
        }
    }

    /**
     * Must be run on the UI thread as it notifies the adapter of data changes.
     */
    override fun onConfListUpdated(list: Vector<FutureConferenceData>) {
        // Clearing showSpinnerManual lets the rows show the data again. The whole list is rebuilt
        // and redrawn rather than changed item by item.
        if (mAdapter != null) mAdapter?.showSpinnerManual = false
        if (mAdapter != null) mAdapter?.clearData()
        for (datum in list) {
            if (mAdapter != null) mAdapter?.addDatum(datum)
        }
        if (mAdapter != null) mAdapter?.notifyDataSetChanged()
        // The header handler receives the new spacer and end positions through a posted runnable.
        mScrollListener.onDataChanged()

        if (mRecyclerView != null && mRecyclerView != null) {
            mRecyclerView?.invalidate()
        }
    }

    fun setMeetingsHeaderSize(measuredHeight: Int) {
        // Negative heights are ignored, so the stored size never goes back to -1.
        if (measuredHeight < 0) return

        meetingsHeaderSize = measuredHeight

        if (mAdapter != null) {
            if (mAdapter?.spacerViewHolder != null) {
                var spacerViewHolder: FutureConferencesAdapter.SpacerViewHolder? = null
                if (mAdapter != null) {
                    spacerViewHolder = mAdapter?.spacerViewHolder
                }
                // Resizes the spacer holder that exists now; a spacer created later is sized from
                // meetingsHeaderSize in onCreateViewHolder.
                spacerViewHolder?.setSpacerSize(measuredHeight)
            }
            if (mAdapter != null) {
                mAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun scroll(dy: Int) {
        if (mRecyclerView != null && mRecyclerView != null) {
            // Scrolls vertically by dy pixels with animation.
            mRecyclerView?.smoothScrollBy(0, dy)
        }
    }

    /**
     * Must be run on the UI thread as it notifies the adapter of data changes.
     */
    fun clearConferences() {
        // Shows the spinner in place of any meetings until the next onConfListUpdated clears
        // showSpinnerManual.
        if (mAdapter != null) {
            if (mAdapter != null) {
                mAdapter?.clearData()
            }
            if (mAdapter != null) mAdapter?.showSpinnerManual = true
            if (mAdapter != null) {
                mAdapter?.notifyDataSetChanged()
            }
            mScrollListener.onDataChanged()
        }
    }

    // =====================================================================================
    // Nested classes
    // =====================================================================================
    class FutureConferencesAdapter(var owner: MainFutureConferences) : RecyclerView.Adapter<FutureConferencesAdapter.BaseViewHolder>() {
        // =================================================================================
        // Structure
        // =================================================================================
        private val OFFSET = 1
        /**
         * Meetings in the order onConfListUpdated delivered them, changed only through clearData
         * and addDatum.
         */
        var data: Vector<FutureConferenceData> = Vector(0)
        var inflater: LayoutInflater
        var showSpinnerManual: Boolean = false
        /**
         * The spacer holder created most recently, kept so setMeetingsHeaderSize can resize it.
         */
        var spacerViewHolder: SpacerViewHolder? = null

        init {
            // Needs the fragment to have a context, which it has when onAttach builds the adapter.
            this.inflater = this.owner.getContext()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Example: with the banner shown and 3 meetings there are 1 + 1 + 3 = 5 rows; with no
         * banner and no meetings there are 1 + 0 + 1 = 2, the last being the spinner or "none"
         * row.
         */
        override fun getItemCount(): Int {
            // Make sure that this number is enough for the largest possible index of getItemViewType() and onCreateViewHolder() etcetera!
            return OFFSET + (if (this.owner.showCalendarBanner) 1 else 0) + (if (this.data.isEmpty()) 1 else this.data.size)
        }

        override fun getItemViewType(position: Int): Int {
            // Index of the first data row: 1 without the banner, 2 with it.
            val dataStartAt = OFFSET + if (this.owner.showCalendarBanner) 1 else 0

            if (position == 0) {
                return ViewType.SPACER.ordinal
            } else if (position == 1 && this.owner.showCalendarBanner) {
                return ViewType.CALENDAR_BANNER.ordinal
            } else if (ConferenceListHelper.get().isConfListLoading() || this.showSpinnerManual) {
                // While loading, the first data row is the spinner and the rows after it are
                // empty; example: banner shown and 3 old meetings give spacer, banner, spinner,
                // empty, empty.
                return if (position == dataStartAt) ViewType.SPINNER.ordinal else ViewType.EMPTY.ordinal
            } else if (this.data.isEmpty()) {
                return ViewType.NONE.ordinal
            } else
                return ViewType.CONFERENCE.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            //inflate your layout and pass it to view holder
            val view: View

            // Every type inflates the same layout, and each holder shows or hides its own parts of
            // it.
            view = this.inflater.inflate(R.layout.element_future_conference, parent, false)

            if (viewType == ViewType.SPACER.ordinal) {
                this.spacerViewHolder = SpacerViewHolder(view)

                // A new spacer is sized at once from the last reported header height.
                this.spacerViewHolder!!.setSpacerSize(this.owner.meetingsHeaderSize)

                return this.spacerViewHolder!!
            } else if (viewType == ViewType.CALENDAR_BANNER.ordinal) {
                return CalendarBannerViewHolder(view, this)
            } else if (viewType == ViewType.NONE.ordinal) {
                return NoneViewHolder(view)
            } else if (viewType == ViewType.SPINNER.ordinal) {
                return SpinnerViewHolder(view)
            } else if (viewType == ViewType.EMPTY.ordinal) {
                return NonMeetingViewHolder(view)
            } else {
                // viewType == ViewType.CONFERENCE.ordinal
                return MeetingViewHolder(view, this)
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val dataStartAt = OFFSET + if (this.owner.showCalendarBanner) 1 else 0

            // Spacer and banner rows carry no data. Spinner, empty and "none" rows either see
            // empty data or have an updateFromData that does nothing.
            if (position < dataStartAt) {
                return
            }

            if (this.data.isEmpty()) return

            val actualPos = position - dataStartAt
            // A bind past the end of the current data is logged and skipped rather than thrown.
            if (this.data.size > actualPos) {
                val datum = this.data.elementAt(actualPos)
                holder.updateFromData(datum)
            } else {
                Logger.get().log(1, "FutureConferenceAdapter", "onBindViewHolder: data.size is less than it used to be! size = " + this.data.size + "; pos = " + actualPos)
                return
            }
        }

        fun clearData() {
            this.data.clear()
        }

        fun addDatum(datum: FutureConferenceData) {
            this.data.add(datum)
        }

        /**
         * The ordinals serve as view type ints; onCreateViewHolder treats any type it does not
         * match earlier as CONFERENCE.
         */
        enum class ViewType constructor() {
            CONFERENCE,
            SPACER,
            CALENDAR_BANNER,
            NONE,
            SPINNER,
            EMPTY,
            MAX
        }

        fun onClickDial(conferenceDN: String) {
            // Does nothing while the fragment has no listener.
            if (this.owner.mListener == null) return
            val listener = this.owner.mListener
            listener?.onJoinConference(conferenceDN)
        }

        fun onConferenceDetails(conferenceID: String, conferenceDN: String) {
            // Does nothing while the fragment has no listener.
            if (this.owner.mListener == null) return
            val listener = owner.mListener
            listener?.onConferenceDetails(conferenceID, conferenceDN)
        }

        fun onCalendarConnectPressed() {
            val listener = this.owner.mListener
            listener?.onCalendarConnectPressed()
        }

        fun dismissCalendarBanner(showDialog: Boolean) {
            // Hides the banner row and stores the dismissed setting; showDialog is true only for
            // the user's no-thanks press.
            this.owner.showCalendarBanner = false

            ECAPICommands.get().actionSettingsSet(Ecapi.ECAPISettingKey.DISMISSED_CALENDAR_BANNER, true)

            this.notifyDataSetChanged()

            if (showDialog) {
                val listener = this.owner.mListener
                listener?.showCalendarBannerDialog()
            }
        }

        // =================================================================================
        // Adaptor View Holder classes
        // =================================================================================
        abstract class BaseViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            // =================================================================================
            // Structure
            // =================================================================================
            val confResultLayout: View

            /**
             * Every holder looks up the result layout, which the non-meeting holders hide.
             */
            init {
                this.confResultLayout = v.findViewById(R.id.future_conference_result_layout)
            }

            abstract fun updateFromData(datum: FutureConferenceData)
        }

        class CalendarBannerViewHolder(v: View, var adapter: FutureConferencesAdapter) : NonMeetingViewHolder(v), View.OnClickListener {
            init {
                val calendarBanner = v.findViewById<View>(R.id.future_conference_calendar_banner)

                calendarBanner.visibility = View.VISIBLE

                // Connect button
                val buttonCalendarConnect = v.findViewById<View>(R.id.future_conference_calendar_connect)
                buttonCalendarConnect.setOnClickListener(this)

                // Dismiss button
                val buttonCalendarDismiss = v.findViewById<View>(R.id.future_conference_calendar_no_thanks)
                buttonCalendarDismiss.setOnClickListener(this)

                // phoneState must be set when the banner row is created; the text depends on
                // whether non-video meetings are supported.
                val supportNonVideoMeetings = this.adapter.owner.phoneState!!.scheduled_conferences.conference_list.supports_non_video_meetings

                // Text
                val calendarText = v.findViewById<TextView>(R.id.future_conference_calendar_text)
                calendarText.text = if (supportNonVideoMeetings)
                    ApplicationBreeze2.getStr(R.string.home_connectCalendar_description)
                else
                    ApplicationBreeze2.getStr(R.string.home_connectPlugin_description)
            }

            override fun onClick(view: View?) {
                if (view == null) return

                when (view.id) {
                    R.id.future_conference_calendar_connect -> this.adapter.onCalendarConnectPressed()
                    R.id.future_conference_calendar_no_thanks -> this.adapter.dismissCalendarBanner(true)
                }
            }
        }

        class MeetingViewHolder constructor(v: View, var adapter: FutureConferencesAdapter) : BaseViewHolder(v), View.OnClickListener {
            var titleView: TextView
            var timeView: TextView
            var meetingIdView: TextView
            var buttonJoin: TextView
            var iconSpotlight: ImageView
            var iconSpacer: View
            var greenBar: View
            /**
             * Kept from the last bind, so clicks on a recycled row report the meeting it shows
             * now.
             */
            var conferenceID: String
            var conferenceDN: String

            init {
                this.titleView = v.findViewById(R.id.future_conference_title)
                this.timeView = v.findViewById(R.id.future_conference_time)
                this.meetingIdView = v.findViewById(R.id.future_conference_id)
                this.buttonJoin = v.findViewById(R.id.future_conference_join)
                this.iconSpotlight = v.findViewById(R.id.future_conference_icon_spotlight)
                this.iconSpacer = v.findViewById(R.id.future_conference_icon_spacer)
                this.greenBar = v.findViewById(R.id.future_conference_green_bar)

                this.conferenceID = ""
                this.conferenceDN = ""

                // Listeners

                v.findViewById<View>(R.id.future_conference_join).setOnClickListener(this)

                this.confResultLayout.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                if (view == null) return

                when (view.id) {
                    R.id.future_conference_join -> this.adapter.onClickDial(this.conferenceDN)
                    R.id.future_conference_result_layout -> this.adapter.onConferenceDetails(this.conferenceID, this.conferenceDN)
                }
            }

            override fun updateFromData(datum: FutureConferenceData) {
                this.conferenceID = datum.ecapiData.id
                this.conferenceDN = datum.ecapiData.dn

                // Done so whole result is clickable
                if (confResultLayout.isClickable == false) confResultLayout.isClickable = true

                this.titleView.text = datum.ecapiData.title

                val timeString: String

                // Branch order matters: no current time gives a plain range, then all-day, then
                // spans under a day. Longer spans show the start day if they begin at or after
                // now, the last day if they end within a day of now, and all-day otherwise.
                // Example: now 1000, start 0, end 100000: 100000 - 1000 = 99000 is not under
                // 86400, so all-day shows.
                if (this.adapter.owner.timeInSecs < 0) {
                    timeString = ApplicationBreeze2.getStr(R.string.meeting_timeRange, datum.startTime, datum.endTime)
                } else if (datum.ecapiData.is_all_day!!) {
                    // All day
                    timeString = ApplicationBreeze2.getStr(R.string.meeting_allDay)
                } else if (datum.end - datum.start < DAY_LENGTH_SECS) {
                    // Same day
                    timeString = ApplicationBreeze2.getStr(R.string.meeting_timeRange, datum.startTime, datum.endTime)
                } else if (datum.start >= this.adapter.owner.timeInSecs) {
                    // Multi-Day Start
                    timeString = ApplicationBreeze2.getStr(R.string.meeting_multiDay_StartingDay,
                            datum.startTime,
                            RecentData.getMeetingsDateString(datum.end),
                            datum.endTime)
                } else if (datum.end - this.adapter.owner.timeInSecs < DAY_LENGTH_SECS) {
                    // Multi-Day End
                    timeString = ApplicationBreeze2.getStr(R.string.meeting_multiDay_LastDay, datum.endTime)
                } else {
                    // All day
                    timeString = ApplicationBreeze2.getStr(R.string.meeting_allDay)
                }

                this.timeView.text = timeString

                val formattedDn = datum.ecapiData.formatted_dn

                // The meeting ID line shows only for TorreTia meetings with a non-empty formatted
                // DN.
                if (formattedDn.isNotEmpty() && datum.isTorreTia) {
                    this.meetingIdView.text = formattedDn
                    this.meetingIdView.visibility = View.VISIBLE
                } else {
                    this.meetingIdView.visibility = View.GONE
                }

                // The params are changed in place and set back, so a recycled row does not keep an
                // earlier margin.
                var titleParams = this.titleView.layoutParams as LinearLayout.LayoutParams
                if (datum.isTorreTia) {
                    // A TorreTia meeting with no DN shows no ID line, so the title gets the same 5
                    // dp top margin as non-TorreTia meetings.
                    if (datum.ecapiData.dn.isNullOrEmpty())
                        titleParams.setMargins(0, ApplicationBreeze2.dpToPx(5), 0, 0)
                    else
                        titleParams.setMargins(0, 0, 0, 0)
                } else {
                    titleParams.setMargins(0, ApplicationBreeze2.dpToPx(5), 0, 0)
                }
                this.titleView.setLayoutParams(titleParams)

                // Configure View States
                if (datum.isJoinable && datum.isVideoMeeting) {
                    // Joinable video meetings get the green bar and, unless multi-join, the join
                    // button. The branches below give current calendar events a grey bar and leave
                    // every other row's bar invisible but still taking space.
                    this.buttonJoin.visibility = if (datum.isMultiJoin) View.GONE else View.VISIBLE

                    this.greenBar.setBackgroundColor(ApplicationBreeze2.getColori(R.color.opaque_green_dark))
                    this.greenBar.visibility = View.VISIBLE
                } else if (datum.isNow && datum.isCalendarEvent) {
                    this.buttonJoin.visibility = View.GONE

                    this.greenBar.setBackgroundColor(ApplicationBreeze2.getColori(R.color.grey_bar_background))
                    this.greenBar.visibility = View.VISIBLE
                } else {
                    this.buttonJoin.visibility = View.GONE

                    this.greenBar.visibility = View.INVISIBLE
                }

                if (datum.ecapiData.is_spotlight!!) {
                    this.iconSpotlight.visibility = View.VISIBLE
                } else {
                    this.iconSpotlight.visibility = View.GONE
                }

                // The spacer icon shows only for spotlight meetings that are not joinable.
                this.iconSpacer.visibility = if (datum.ecapiData.is_spotlight!! && !datum.isJoinable) View.VISIBLE else View.GONE
            }
        }

        open class NonMeetingViewHolder(v: View) : BaseViewHolder(v) {
            init {
                // Hides the meeting part of the shared layout; each subclass then turns on its own
                // view.
                this.confResultLayout.visibility = View.GONE
            }

            override fun updateFromData(datum: FutureConferenceData) {

            }
        }

        class NoneViewHolder(v: View) : NonMeetingViewHolder(v) {
            init {
                v.findViewById<View>(R.id.future_conference_empty_view).visibility = View.VISIBLE
            }
        }

        class SpacerViewHolder(v: View) : NonMeetingViewHolder(v) {
            private val topSpacer: View

            init {
                this.topSpacer = v.findViewById(R.id.future_conference_top_spacer)
            }

            fun setSpacerSize(measuredHeight: Int) {
                // Now we set the measured size
                var spacerSize = measuredHeight
                // The spacer covers the header height plus 56 dp; with the -1 default it comes out
                // one pixel short of 56 dp.
                spacerSize += ApplicationBreeze2.dpToPx(56)

                Logger.get().log(3, this.javaClass.getName(), "Setting spacer height to " + spacerSize)

                val spacerLayoutParams = this.topSpacer.layoutParams as FrameLayout.LayoutParams
                spacerLayoutParams.height = spacerSize
                this.topSpacer.layoutParams = spacerLayoutParams
                this.topSpacer.visibility = View.VISIBLE
                this.topSpacer.requestLayout()
                this.topSpacer.invalidate()
            }
        }

        class SpinnerViewHolder(v: View) : NonMeetingViewHolder(v) {
            init {
                v.findViewById<View>(R.id.future_conference_spinner_view).visibility = View.VISIBLE
            }
        }
    }

    class ConferencesScrollListener(var owner: MainFutureConferences) : RecyclerView.OnScrollListener() {

        // =================================================================================
        // Scroll processing
        // =================================================================================
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (owner.mListener == null) return
            // Scroll deltas are forwarded only while the host supplies a header handler.
            val headerHandler = owner.mListener?.getMeetingsHeaderHandler() ?: return
            headerHandler.onConferencesScrolled(dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (owner.mListener == null || owner.mLayoutManager == null) return
            val headerHandler = owner.mListener?.getMeetingsHeaderHandler() ?: return
            headerHandler.onConferencesScrollStateChanged(newState, this.getSpacerOffset(), this.getLastVisible())
        }

        /**
         * The positions are read later in a runnable posted 1 ms after this call, and the runnable
         * returns quietly if the host listener or header handler is gone by then.
         */
        fun onDataChanged() {
            // Wait for layout to occur
            owner.tempHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (this@ConferencesScrollListener.owner.mListener == null) return
                    val headerHandler = this@ConferencesScrollListener.owner.mListener?.getMeetingsHeaderHandler() ?: return
                    headerHandler.onDataChanged(this@ConferencesScrollListener.getSpacerPixelsVisible(), this@ConferencesScrollListener.getLastVisible())
                }
            }, 1)
        }

        /**
         * Example: with the spacer first visible and its decorated top at -120 px, the offset is
         * 120; any other first row gives 0.
         */
        private fun getSpacerOffset(): Int {
            if (owner.mLayoutManager == null) return 0

            var spacerOffset = 0
            val firstVisible = (owner.mLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

            if (firstVisible == 0) {
                val spacer = (owner.mLayoutManager as LinearLayoutManager).getChildAt(firstVisible)
                spacerOffset = -(owner.mLayoutManager as LinearLayoutManager).getDecoratedTop(spacer!!)
            }
            return spacerOffset
        }

        private fun getLastVisible(): Boolean {
            if (owner.mLayoutManager == null) return false

            val lastVisible = owner.mLayoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
            val itemCount = owner.mLayoutManager?.getItemCount() ?: 0

            // True only when the final row is completely on screen.
            return lastVisible == itemCount - 1
        }

        private fun getSpacerPixelsVisible(): Int {
            if (owner.mLayoutManager == null) return 0

            val firstVisible = owner.mLayoutManager?.findFirstVisibleItemPosition() ?: 0
            // Returns how far down the spacer reaches, or 0 once the spacer has scrolled off.
            if (firstVisible != 0) return 0

            val spacer = owner.mLayoutManager?.getChildAt(firstVisible)

            val spacerBottom = owner.mLayoutManager?.getDecoratedBottom(spacer!!)
            owner.log("Spacer occupies to " + spacerBottom)
            return spacerBottom!!
        }

    }

    // =================================================================================
    // Helpers
    // =================================================================================
    private val calendarBannerHandler = object : SimpleECAPIResponseHandler.Callback<ECAPIRespSettingBoolean> {
        // A null reply hides the banner and leaves gotDismissedCalendarBanner false, so the next
        // state update asks again. A value shows the banner only when it has not been dismissed.
        override fun onSuccess(response: ECAPIRespSettingBoolean?) {
            if (response == null) {
                updateCalendarBanner(false)
                return
            } else {
                gotDismissedCalendarBanner = true
                updateCalendarBanner(!response.value)
            }
        }

        // An error hides the banner and also leaves the read to be retried on the next state
        // update.
        override fun onError(response: ECAPIRespSettingBoolean?) {
            updateCalendarBanner(false)
        }
    }

    private fun updateCalendarBanner(show: Boolean) {
        // Skips the redraw when the value does not change.
        if (showCalendarBanner == show) return
        showCalendarBanner = show
        mAdapter?.notifyDataSetChanged()
        mScrollListener.onDataChanged()
    }

    private fun enumerateLiveConferences(conferences: ECAPIPhoneState.ScheduledConferences) {
        var totalConferences = 0
        // Counts joinable meetings in the raw phone-state list through ConferenceData; the count
        // is sent to the host even when it is zero.
        for (conference in conferences.list) {
            val conferenceData = ConferenceData(conference)
            if (conferenceData.isJoinable()) totalConferences++
        }

        if (mListener == null) return

        mListener?.onConferences(totalConferences)
    }
}
