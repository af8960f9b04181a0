/*
 * Shows one scheduled meeting in detail. The activity reads a conference ID from its intent, takes
 * the current FutureConferenceData from ConferenceListHelper on resume, and requests the full
 * details through ECAPIcommands. The nested Adapter combines the two sources into one header row
 * followed by person rows. The list-helper data supplies times, variety and flags, while the
 * fetched ConferenceListDetails supplies title, description, organizer and participants. Until
 * details or a failure arrive, the list shows a single spinner row. Each later change to the
 * meeting refetches the details. A removed meeting or a mismatching ID closes the screen.
 */
package com.torretia.breeze2.ui.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIRespConferenceListDetails.Settings.Participant
import com.torretia.breeze2.ecapi.ECAPIRespEditConferenceUrl
import com.torretia.breeze2.ecapi.decor.data.FutureConferenceData
import com.torretia.breeze2.ecapi.decor.response.ConferenceListDetails
import com.torretia.breeze2.ecapi.exports.Ecapi
import com.torretia.breeze2.service.Logger
import com.torretia.breeze2.ui.helpers.ConferenceListHelper
import com.torretia.breeze2.ui.helpers.Linkifier
import com.torretia.breeze2.ui.helpers.RecentData
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler

import java.util.ArrayList

/**
 * 86400 seconds; setDateTime compares a meeting's span with it to choose between the one-day and
 * the multi-day layout.
 */
private const val DAY_LENGTH_SECS = (24 * 60 * 60).toLong()       // Also in MainFutureConferences

class FutureMeetingDetails : BaseInner(), ConferenceListHelper.DetailListener, SimpleECAPIResponseHandler.Callback<ConferenceListDetails> {

    // Overlay spinner for the edit-URL request; it starts GONE and only delayedForceSpinner makes
    // it visible.
    private var clickEditSpinner: ProgressBar? = null

    private var adapter: Adapter? = null
    // Stays true while an edit request is pending. The delayed runnable shows the spinner only if
    // the flag is still true when it runs, and clearForceSpinner resets it.
    private var delayedForceSpinner = false

    private var conferenceData: FutureConferenceData? = null
    // Empty until processBundle fills it. If it stays empty, onCreate finishes the activity, and
    // any response or update whose ID differs from it is ignored or closes the screen.
    private var conferenceID = ""
    private var conferenceDN = ""
    // One handler is reused for every detail fetch and reports to this activity's onSuccess and
    // onError.
    private val fetchHandler = SimpleECAPIResponseHandler(this)

    // Keys the caller puts into the launching intent; only the ID must be non-empty.
    object IntentXtras {
        const val xtraConferenceID = "conferenceID"
        const val xtraConferenceDN = "conferenceDN"
    }

    override fun getActivityChoice(): IECAPIListener.Choice {
        return IECAPIListener.Choice.FUTURE_MEETING_DETAILS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_meeting_details)

        clickEditSpinner = findViewById(R.id.meeting_detail_overlay_spinner)
        clickEditSpinner?.visibility = View.GONE

        // Without an ID nothing can be fetched, so the activity finishes before the adapter and
        // the list are set up.
        if (!processBundle(intent.extras)) {
            log("No conference ID!")
            finish()
            return
        }

        val inflater = layoutInflater
        adapter = Adapter(this, inflater)

        val participantsList: RecyclerView = findViewById(R.id.meeting_details_recycler)
        participantsList.layoutManager = LinearLayoutManager(this)
        participantsList.adapter = adapter
    }

    private fun processBundle(bundle: Bundle?): Boolean {

        if (bundle == null) {
            return false
        }

        // Missing extras become empty strings, so neither field is ever null.
        conferenceID = bundle.getString(IntentXtras.xtraConferenceID, "")
        conferenceDN = bundle.getString(IntentXtras.xtraConferenceDN, "")

        return conferenceID.isNotEmpty()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered for this ID and the helper subscribed before the first read,
        // so later changes reach onModificationSeqChanged; onPause undoes both in reverse order.
        ConferenceListHelper.get().registerDetailListener(this, conferenceID)
        ConferenceListHelper.get().subscribe()

        // When resumed, we start getting our details.
        conferenceData = ConferenceListHelper.get().fetchDetailConference()

        // The helper's current detail conference must be the one this screen was opened for; any
        // other or null result closes the screen rather than showing a different meeting.
        if (conferenceData != null && conferenceData?.ecapiData?.id == conferenceID) {
            // The state data is stored first, but the adapter keeps its spinner row until details
            // or a failure arrive.
            adapter?.setStateDetails(conferenceData!!)

            // Now fetch the participant list.
            fetchDetails(conferenceData!!)
        } else {
            log("The first fetched conferenceData is null or id doesn't match")
            finish()
        }
    }

    override fun onPause() {
        super.onPause()

        // Reverses the onResume registration so a paused screen is no longer the helper's detail
        // listener.
        ConferenceListHelper.get().unsubscribe()
        ConferenceListHelper.get().unregisterDetailListener()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_meeting_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            val editMeetingMenuButton = menu.findItem(R.id.menu_action_edit_meeting)

            if (editMeetingMenuButton != null) {
                // The edit item shows only when the current data has can_edit set; with no data
                // yet it stays hidden.
                editMeetingMenuButton.isVisible = conferenceData?.ecapiData?.can_edit ?: false
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_edit_meeting -> {
                onEditMeeting()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onModificationSeqChanged(conference: FutureConferenceData) {
        // Read before conferenceData is replaced, so the old and new can_edit values can be
        // compared below.
        val canEdit =  conferenceData?.ecapiData?.can_edit ?: false

        // Something went horribly wrong.
        if (conference.ecapiData.id != conferenceID) {
            log("Something went wrong, the ecapiData.id we got is not equal to conferenceID")
            finish()
            return
        }

        conferenceData = conference

        // If possibly can_edit property has changed, we invalidate the options menu
        if (canEdit != conference.ecapiData.can_edit) {
            // Rebuilds the menu so that onPrepareOptionsMenu reapplies the edit item's visibility.
            invalidateOptionsMenu()
        }

        adapter?.setStateDetails(conference)

        // If there has been a modification, refetch.
        fetchDetails(conference)
    }

    override fun onConferenceRemoved() {
        finish()
    }

    private fun fetchDetails(conference: FutureConferenceData) {
        // The reply arrives in onSuccess or onError through fetchHandler, and both compare its
        // conference ID with conferenceID before using it.
        ECAPIcommands.requestConferenceListDetails(fetchHandler, conference.ecapiData.id)
    }

    override fun onSuccess(response: ConferenceListDetails?) {
        if (response == null) return

        log("Successfully fetched details")

        // A response for a different conference is only logged and leaves the adapter as it was.
        if (response.conferenceID != conferenceID) {
            log("Wrong fetch: ${response.conferenceID} ; should be $conferenceID")
        } else {
            if (adapter == null) {  // Something odd happened, this should've been set in onCreate
                log("We don't have an adapter?")
                finish()
            }
            // Replacing the details rebuilds every row, turning the spinner row into the header
            // and the person rows.
            adapter?.setConferenceDetails(response)
        }
    }

    override fun onError(response: ConferenceListDetails?) {
        if (response == null) return

        if (response.conferenceID != conferenceID) {
            log("Wrong fetch: ${response.conferenceID} ; should be $conferenceID")
            return
        }

        // This is not critical here, we will just display less detailed info.
        // TODO Do we give the user a notice here?
        log("Failed to fetch details: ${response.errorCode} : ${response.error_message}")
        // On any error, show the header without fetched details.
        adapter?.setNoFetch()
    }

    // Reached from the header's join button through Adapter.onJoin.
    private fun onJoin() {
        // Would be really weird. We use this for joining.
        if (conferenceData == null) {
            log("No state details")
            return
        }

        // Dials the meeting by its dn and closes this screen.
        switchCallDialConferenceDN(conferenceData!!.ecapiData.dn, false)
        finish()
    }

    private fun onEditMeeting() {
        // The spinner is scheduled before the request is sent, so a fast reply can cancel it
        // through clearForceSpinner before it ever shows.
        delayedForceSpinner()
        // Each edit request gets a new handler that wraps the shared editMeetingCallback.
        ECAPIcommands.requestEditConferenceUrl(SimpleECAPIResponseHandler(editMeetingCallback), conferenceID)
    }

    private val editMeetingCallback = object : SimpleECAPIResponseHandler.Callback<ECAPIRespEditConferenceUrl> {
        override fun onSuccess(response: ECAPIRespEditConferenceUrl) {
            clearForceSpinner()
            // The returned string is passed to linkToWebURL.
            linkToWebURL(response.stringValue)
        }

        override fun onError(response: ECAPIRespEditConferenceUrl) {
            clearForceSpinner()
            // On failure the spinner is hidden and the error from the response is shown.
            showError(response, null)
        }
    }

    /**
     * Shows the spinner only if the request hasn't been cleared within 200ms.
     */
    private fun delayedForceSpinner() {
        delayedForceSpinner = true
        // Example: a reply after 150 ms clears the flag first, so the runnable at 200 ms returns
        // without showing anything. A reply after 300 ms finds the spinner already visible and
        // hides it.
        tempHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!delayedForceSpinner) {
                    return
                }

                clickEditSpinner?.visibility = View.VISIBLE
                delayedForceSpinner = false
            }
        }, 200)
    }

    private fun clearForceSpinner() {
        delayedForceSpinner = false
        clickEditSpinner?.visibility = View.GONE
    }

    // This is the Adapter, which holds the details about participants and the whole conference.
    // ConferenceListDetails is the data that we get from the API, holding the list of participants
    // and some other data; stateDetails is needed as well.
    class Adapter(var parent: FutureMeetingDetails, var inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The ordinals serve as RecyclerView view type ints. getItemViewType returns only HEADER,
         * PARTICIPANT and SPINNER, and any other type falls to the empty holder.
         */
        enum class ViewHolderType {
            HEADER,
            PARTICIPANT,
            SPINNER,
            MAX
        }

        /**
         * Null means details are still loading. setNoFetch replaces it with an empty-built object,
         * so a non-null value does not by itself mean the fetch succeeded.
         */
        private var details: ConferenceListDetails? = null // Ugh, we need both, because this is a separate call in the API.
        private var stateDetails: FutureConferenceData? = null // So that we can get some params we know

        /**
         * The fetched participants are split into these two lists by meeting_room. Both are
         * rebuilt on every setConferenceDetails and cleared by setNoFetch.
         */
        private val people = ArrayList<Participant>()
        private val rooms = ArrayList<Participant>()

        /**
         * Shared by every header binding; toggleTextExpanded flips it and also sets
         * descriptionTextExpandToggledOnce.
         */
        private var descriptionTextExpanded = false
        private var descriptionTextExpandToggledOnce = false

        /**
         * Without details there is a single spinner row. With details there is one header row,
         * plus one row per person, but only for TorreTia meetings. Rooms never get their own rows.
         */
        override fun getItemCount(): Int {
            // Example: details with 3 people and 2 rooms give 1 + 3 = 4 rows for a meeting whose
            // isTorreTia is true, and 1 row otherwise; with no details the count is 1.
            var items = 1
            // If we don't have the details, we're in the loading state, we return 1 and set viewType special
            if (details != null) {
                items += if (stateDetails != null && stateDetails!!.isTorreTia) {
                    people.size
                } else {
                    0
                }
            }
            return items
        }

        /**
         * Any position below 1 + people.size is a participant when details exist. getItemCount
         * keeps participants out for non-TorreTia meetings.
         */
        override fun getItemViewType(position: Int): Int {
            if (details == null) {
                return ViewHolderType.SPINNER.ordinal
            }
            return if (position == 0) {
                ViewHolderType.HEADER.ordinal
            } else {
                ViewHolderType.PARTICIPANT.ordinal
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return when (viewType) {
                ViewHolderType.HEADER.ordinal -> {
                    val headerView = inflater.inflate(R.layout.element_future_meeting_detail_header, viewGroup, false)

                    HeaderViewHolder(headerView, this)
                }

                ViewHolderType.PARTICIPANT.ordinal -> {
                    val participantView = inflater.inflate(R.layout.element_meeting_detail_participant, viewGroup, false)

                    ParticipantViewHolder(participantView, this)
                }

                ViewHolderType.SPINNER.ordinal -> {
                    val spinnerView = inflater.inflate(R.layout.element_meeting_detail_spinner, viewGroup, false)

                    SpinnerViewHolder(spinnerView)
                }

                else -> {
                    val emptyView = inflater.inflate(R.layout.element_meeting_detail_spinner, viewGroup, false)

                    EmptyViewHolder(emptyView) // Spinner layout with the spinner hidden
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (details == null) {
                return
            }

            // stateDetails is forced non-null here, so setStateDetails must have run before any
            // details make the header bindable; onResume does this before calling fetchDetails. A
            // position outside people binds nothing.
            if (position == 0) {
                (holder as HeaderViewHolder).update(details!!, rooms, people, details!!.owner.display_name, details!!.owner.reply, stateDetails!!, parent, descriptionTextExpanded)
            } else if (position - 1 in people.indices) {
                (holder as ParticipantViewHolder).update(people[position - 1], details!!.settings.externally_managed)
            }
        }

        object AdapterConstants {
            /**
             * CHOP_MARKER ends a collapsed description. MAX_DESCRIPTION_LENGTH is the code-point
             * length from which the description gets an expand or collapse marker.
             */
            const val CHOP_MARKER = "..."
            const val MAX_DESCRIPTION_LENGTH = 100
        }

        fun setStateDetails(stateDetails: FutureConferenceData) {
            // Only the header is redrawn, and only when details exist, because without details the
            // single row is the spinner.
            this.stateDetails = stateDetails
            if (details != null) {
                // We updated, refresh the header
                notifyItemChanged(0)
            }
        }

        fun setConferenceDetails(response: ConferenceListDetails) {
            this.details = response
            people.clear()
            rooms.clear()

            // Example: participants A (person), Lobby (meeting_room) and B (person) give people
            // [A, B] and rooms [Lobby].
            for (p in response.settings.participants) {
                if (p.meeting_room) {
                    rooms.add(p)
                } else {
                    people.add(p)
                }
            }

            notifyDataSetChanged() // We set new ConferenceListDetails, so we need to reload everything.
        }

        fun setNoFetch() {
            // An empty-built ConferenceListDetails replaces null, so the spinner gives way to the
            // header row. Clearing people means no person rows follow it.
            details = ConferenceListDetails("")
            people.clear()
            rooms.clear()
            notifyDataSetChanged()
        }

        fun toggleTextExpanded() {
            // After the first toggle, the default-expanded rule for non-TorreTia meetings no
            // longer applies.
            descriptionTextExpandToggledOnce = true
            descriptionTextExpanded = !descriptionTextExpanded

            // Only the header shows the description, so only row 0 is redrawn.
            notifyItemChanged(0)
        }

        fun onJoin() {
            parent.onJoin()
        }

        fun setParticipantIcon(reply: String?, icon: ImageView, hideIcons: Boolean) {
            // Any reply other than the four known strings, including null, clears the icon.
            // hideIcons uses INVISIBLE, so the icon keeps its space; callers pass
            // externally_managed for it.
            when (reply) {
                "accepted"  -> icon.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_black_custom_meeting_participants_attending, context.theme))
                "tentative" -> icon.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_black_custom_meeting_participants_maybe, context.theme))
                "none"      -> icon.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_black_custom_meeting_participants_no_response, context.theme))
                "declined"  -> icon.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_black_custom_meeting_participants_not_attending, context.theme))
                else        -> icon.setImageDrawable(null)
            }
            icon.visibility = if (hideIcons) View.INVISIBLE else View.VISIBLE
        }

        /**
         * Binds the header row: title, description with its expand marker and links, rooms,
         * organizer, meeting ID, dates, and the join or help section chosen by variety. It is its
         * own click, long-click and link listener.
         */
        class HeaderViewHolder(v: View, var adapter: Adapter) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener, Linkifier.OnLinkClicked {
            private val descriptionTextMarker: ClickableSpan

            private val titleView: TextView = v.findViewById(R.id.future_meeting_detail_header_title)
            private val descriptionView: TextView = v.findViewById(R.id.future_meeting_detail_header_description)
            private val roomsLayout: View = v.findViewById(R.id.future_meeting_detail_header_rooms_layout)
            private val roomsList: TextView = v.findViewById(R.id.future_meeting_detail_header_rooms_list)
            private val organizerIcon: ImageView = v.findViewById(R.id.future_meeting_detail_header_organizer_status)
            private val organizerName: TextView = v.findViewById(R.id.future_meeting_detail_header_organizer_name)
            private val organizerLayout: View = v.findViewById(R.id.future_meeting_detail_header_organizer_layout)
            private val meetingIDLayout: View = v.findViewById(R.id.future_meeting_detail_header_meeting_id_layout)
            private val meetingIDView: TextView = v.findViewById(R.id.future_meeting_detail_header_meeting_id)
            private val dateView: TextView = v.findViewById(R.id.future_meeting_detail_header_meeting_date)
            private val timeView: TextView = v.findViewById(R.id.future_meeting_detail_header_meeting_time)
            private val spotlightHeader: View = v.findViewById(R.id.future_meeting_detail_header_spotlight)
            private val spotlightSeparator: View = v.findViewById(R.id.future_meeting_detail_header_spotlight_separator)
            private val repeatHeader: View = v.findViewById(R.id.future_meeting_detail_header_repeating)
            private val repeatSeparator: View = v.findViewById(R.id.future_meeting_detail_repeating_separator)
            private val repeatModifiedHeader: View = v.findViewById(R.id.future_meeting_detail_header_repeating_modified)
            private val repeatText: TextView = v.findViewById(R.id.future_meeting_detail_header_repeating_text)
            private val repeatModifiedText: TextView = v.findViewById(R.id.future_meeting_detail_header_repeating_modified_text)
            private val externalHeader: View = v.findViewById(R.id.future_meeting_detail_header_external)
            private val externalSeparator: View = v.findViewById(R.id.future_meeting_detail_header_external_separator)
            private val multiJoinHeader: View = v.findViewById(R.id.future_meeting_detail_header_multijoin)
            private val multiJoinText: TextView = v.findViewById(R.id.future_meeting_detail_header_multijoin_text)
            private val calendarEventHeader: View = v.findViewById(R.id.future_meeting_detail_header_calendar_event)
            private val nonTorreTiaSeparator: View = v.findViewById(R.id.future_meeting_detail_header_non_torretia_separator)
            private val multiJoinAddressLayout: View = v.findViewById(R.id.future_meeting_detail_header_multijoin_address_layout)
            private val multiJoinAddressView: TextView = v.findViewById(R.id.future_meeting_detail_header_multijoin_address)
            private val joinButton: MaterialButton = v.findViewById(R.id.future_meeting_detail_join)
            private val participantsHeader: TextView = v.findViewById(R.id.future_meeting_detail_participants_header)
            private val participantsSeparator: View = v.findViewById(R.id.future_meeting_detail_participants_separator)
            private val groupLayout: View = v.findViewById(R.id.future_meeting_detail_header_group_layout)
            private val groupName: TextView = v.findViewById(R.id.future_meeting_detail_header_group_name)

            // Link handling
            private val linkifier = Linkifier(this, false, R.color.starleafblue)

            /**
             * Registers the join click, the long-press copies and the linkifier's touch handling
             * on the description. The marker span is created once per holder and reused by every
             * setDescription.
             */
            init {

                joinButton.setOnClickListener(this)
                meetingIDLayout.setOnLongClickListener(this)
                multiJoinAddressLayout.setOnLongClickListener(this)

                descriptionView.setOnTouchListener(linkifier)
                descriptionView.setOnLongClickListener(this)

                // Clicking the marker toggles the adapter's shared expanded flag, which redraws
                // the header with the opposite marker.
                descriptionTextMarker = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        Logger.get().log(3, "FutureMeetingDetails", "Clicked on expand/contract description marker")
                        this@HeaderViewHolder.adapter.toggleTextExpanded()
                    }
                }
            }

            fun update(details: ConferenceListDetails, rooms: ArrayList<Participant>, people: ArrayList<Participant>, organizerName: String?, organizerStatus: String?, stateDetails: FutureConferenceData, context: Context?, textExpanded: Boolean) {
                // The adapter passes its parent activity here; the context is needed below for the
                // join button tint.
                if (context == null) return // Something went wrong?

                // After a failed fetch the details are empty, so the title falls back to the
                // list-helper data.
                titleView.text = if (details.isEmpty) stateDetails.ecapiData.title else details.settings.title

                // Non-TorreTia meetings show the description expanded until the user toggles it
                // once. After that, the adapter's expanded flag decides.
                if (!adapter.descriptionTextExpandToggledOnce && !stateDetails.isTorreTia) {
                    setDescription(details.settings.description, true)
                } else {
                    setDescription(details.settings.description, textExpanded)
                }

                if (rooms.isEmpty()) {
                    roomsLayout.visibility = View.GONE
                } else {
                    roomsLayout.visibility = View.VISIBLE
                    val roomsString = StringBuilder()
                    for (r in rooms) {
                        roomsString.append(r.display_name)
                        roomsString.append(", ")
                    }
                    // Example: rooms Alpha and Beta build "Alpha, Beta, ", and cutting the last
                    // two characters leaves "Alpha, Beta".
                    roomsString.setLength(roomsString.length - 2)
                    roomsList.text = roomsString.toString()
                }

                // Organizer info needs fetched details and isTorreTia; a null or empty organizer
                // name also hides the row.
                if (details.isEmpty || !stateDetails.isTorreTia) {
                    organizerLayout.visibility = View.GONE
                } else {
                    adapter.setParticipantIcon(organizerStatus, organizerIcon, details.settings.externally_managed)
                    this.organizerName.text = organizerName
                    organizerLayout.visibility = if (organizerName.isNullOrEmpty()) View.GONE else View.VISIBLE
                }

                meetingIDView.text = stateDetails.ecapiData.formatted_dn
                setDateTime(stateDetails.start, stateDetails.end, stateDetails.ecapiData.is_all_day)

                val isSpotlight = stateDetails.ecapiData.is_spotlight
                spotlightHeader.visibility = if (isSpotlight) View.VISIBLE else View.GONE
                spotlightSeparator.visibility = if (isSpotlight) View.VISIBLE else View.GONE

                var isRepeating = stateDetails.ecapiData.is_repeating
                // An overridden occurrence is shown as modified rather than repeating, so the two
                // flags never both hold below.
                var isRepeatingModified = stateDetails.ecapiData.is_overridden_occurrence
                val isGroup = stateDetails.ecapiData.is_group_meet_now

                if (isRepeatingModified) {
                    isRepeating = false
                }

                // External depends on conf_in_org from fetched details; empty details never count
                // as external.
                val isExternal = details.conf_in_org.not() && !details.isEmpty

                // If we're external, and we don't have details
                if (isExternal && details.isEmpty) {
                    isRepeating = false
                    isRepeatingModified = false
                }

                // The repeat texts are filled only when details exist; whether the repeat headers
                // show is decided further down from the flags alone.
                if (isRepeating && !details.isEmpty) {
                    repeatText.text = details.repeatText
                } else if (isRepeatingModified && !details.isEmpty) {
                    repeatModifiedText.text = ApplicationBreeze2.getStr(R.string.meeting_viewMeeting_occurrenceModified) + " " + details.repeatText
                }

                if (isGroup) {
                    groupLayout.visibility = View.VISIBLE
                    groupName.text = stateDetails.ecapiData.title
                } else {
                    groupLayout.visibility = View.GONE
                }

                // Only three varieties have layouts below; for any other value the join, help, ID
                // and address views keep whatever visibility they already had.
                val variety = stateDetails.ecapiData.variety.toInt()

                if (variety == Ecapi.ECAPIConferenceVariety.VIDEO_NON_TORRETIA.`val`) {
                    multiJoinHeader.visibility = View.VISIBLE
                    calendarEventHeader.visibility = View.GONE
                    nonTorreTiaSeparator.visibility = View.VISIBLE

                    val multiJoinTextString = ApplicationBreeze2.getStr(R.string.meeting_viewMeeting_3rdPartyRoomHelp, details.settings.conf_provider)
                    val spannableText = SpannableString(multiJoinTextString + " " + ApplicationBreeze2.getStr(R.string.meeting_viewMeeting_3rdPartyRoomHelp_link))
                    // The link span starts after the help text and one space; example: a
                    // 40-character help text puts the span from index 41 to the end.
                    val startIndex = multiJoinTextString.length + 1
                    spannableText.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            adapter.parent.linkToWebURL(ApplicationBreeze2.getStr(R.string.meeting_viewMeeting_3rdPartyRoomHelp_link_url))
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }
                    }, startIndex, spannableText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                    // The link is attached only when the meeting has a uri; otherwise the plain
                    // help text shows.
                    multiJoinText.text = if (details.settings.uri.isNotEmpty()) spannableText else multiJoinTextString
                    // LinkMovementMethod is what lets the ClickableSpan in this text receive
                    // clicks.
                    multiJoinText.movementMethod = LinkMovementMethod.getInstance()

                    if (details.settings.uri.isNotEmpty()) {
                        multiJoinAddressLayout.visibility = View.VISIBLE
                        multiJoinAddressView.text = details.settings.uri
                    } else {
                        multiJoinAddressLayout.visibility = View.GONE
                    }

                    joinButton.visibility = View.GONE
                    meetingIDLayout.visibility = View.GONE
                } else if (variety == Ecapi.ECAPIConferenceVariety.NON_VIDEO.`val`) {
                    multiJoinHeader.visibility = View.GONE
                    calendarEventHeader.visibility = View.VISIBLE
                    nonTorreTiaSeparator.visibility = View.VISIBLE

                    multiJoinAddressLayout.visibility = View.GONE
                    joinButton.visibility = View.GONE
                    meetingIDLayout.visibility = View.GONE
                } else if (variety == Ecapi.ECAPIConferenceVariety.VIDEO_TORRETIA.`val`) {
                    multiJoinHeader.visibility = View.GONE
                    calendarEventHeader.visibility = View.GONE
                    nonTorreTiaSeparator.visibility = View.GONE

                    multiJoinAddressLayout.visibility = View.GONE

                    val buttonColor = R.color.starleafblue
                    // A joinable meeting gets a green button
                    val newButtonColor = if (stateDetails.isJoinable) R.color.opaque_green_dark else buttonColor
                    joinButton.backgroundTintList = ContextCompat.getColorStateList(context, newButtonColor)
                    joinButton.visibility = View.VISIBLE
                    meetingIDLayout.visibility = View.VISIBLE
                }

                externalHeader.visibility = if (isExternal) View.VISIBLE else View.GONE
                externalSeparator.visibility = if (isExternal) View.VISIBLE else View.GONE
                repeatHeader.visibility = if (isRepeating) View.VISIBLE else View.GONE
                // The shared separator shows when either repeat header is visible.
                repeatSeparator.visibility = if (!isRepeating && !isRepeatingModified) View.GONE else View.VISIBLE
                repeatModifiedHeader.visibility = if (isRepeatingModified) View.VISIBLE else View.GONE

                // The participants header needs at least one person, and person rows exist only
                // when isTorreTia is true, which getItemCount enforces.
                if (people.isEmpty() || !stateDetails.isTorreTia) {
                    participantsSeparator.visibility = View.GONE
                    participantsHeader.visibility = View.GONE
                } else {
                    participantsHeader.visibility = View.VISIBLE
                    participantsSeparator.visibility = View.VISIBLE
                }

            }

            /**
             * A description shorter than MAX_DESCRIPTION_LENGTH code points is shown whole, with
             * links. A longer one is cut when collapsed, so the kept text, CHOP_MARKER and the
             * expand marker together fill that length. When expanded, a space and the collapse
             * marker follow the full text.
             */
            private fun setDescription(description: String, textExpanded: Boolean) {
                if (description.isEmpty()) {
                    descriptionView.visibility = View.GONE
                } else {
                    descriptionView.visibility = View.VISIBLE
                    if (description.codePointCount(0, description.length) < AdapterConstants.MAX_DESCRIPTION_LENGTH) {
                        linkifier.setTextWithLinks(descriptionView, description)
                    } else {
                        val marker = ApplicationBreeze2.getStr(if (textExpanded) R.string.textCollapse_button else R.string.textExpand_button)
                        marker.replace(" ".toRegex(), Character.toString(0x160.toChar())) // 0x160 = S with caron
                        val chopMarker = if (textExpanded) " " else AdapterConstants.CHOP_MARKER

                        var newDescription = description
                        if (!textExpanded) {
                            // Example: a 6-code-point marker and the 3-character CHOP_MARKER leave
                            // 100 - (6 + 3) = 91 characters of the description.
                            val lenOfThough = AdapterConstants.MAX_DESCRIPTION_LENGTH - (marker.codePointCount(0, marker.length) + chopMarker.codePointCount(0, chopMarker.length))
                            newDescription = newDescription.substring(0, lenOfThough)
                        }

                        val st = SpannableStringBuilder()
                        st.append(newDescription)
                        st.append(chopMarker)
                        st.append(marker)

                        // The clickable span covers only the marker, which starts right after the
                        // kept text and the chop marker.
                        st.setSpan(descriptionTextMarker, newDescription.length + chopMarker.length, st.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        descriptionView.movementMethod = LinkMovementMethod.getInstance()
                        // Only the expanded text goes through the linkifier; the collapsed text is
                        // set as it is, and the marker span is its only clickable part.
                        if (textExpanded) {
                            linkifier.setTextWithLinksSpannable(descriptionView, st)
                        } else {
                            descriptionView.text = st
                        }
                    }
                }
            }

            private fun setDateTime(startTime: Long, endTime: Long, isAllDay: Boolean) {
                val dateStr = RecentData.getMeetingsDateString(startTime)
                val dateEndStr = RecentData.getMeetingsDateString(endTime)
                val timeStr = RecentData.getTime(startTime)
                val timeEndStr = RecentData.getTime(endTime)

                // The gap is compared with DAY_LENGTH_SECS, so start and end are taken to be in
                // seconds. Anything shorter than that shows one date.
                if (endTime - startTime < DAY_LENGTH_SECS) {
                    // Example: a start at 9:00 and an end at 10:30 differ by 5400 seconds, so one
                    // date and a time range show; all-day meetings hide the time line.
                    dateView.text = dateStr

                    if (isAllDay) {
                        timeView.visibility = View.GONE
                    } else {
                        timeView.text = ApplicationBreeze2.getStr(R.string.meeting_timeRange, timeStr, timeEndStr)
                        timeView.visibility = View.VISIBLE
                    }
                } else {
                    // A span of a day or more gets a single line with both dates, plus both times
                    // unless the meeting is all-day; the time line is hidden.
                    if (isAllDay) {
                        dateView.text = ApplicationBreeze2.getStr(R.string.meeting_multiDay_allDay, dateStr, dateEndStr)
                    } else {
                        dateView.text = ApplicationBreeze2.getStr(R.string.meeting_multiDay, timeStr, dateStr, timeEndStr, dateEndStr)
                    }
                    timeView.visibility = View.GONE
                }
            }

            /**
             * The join button is the only view given this click listener.
             */
            override fun onClick(v: View) {
                Logger.get().logAction(HeaderViewHolder::class.java, Logger.USER_ACTION.PRESSED, v.id)
                if (v.id == R.id.future_meeting_detail_join) {
                    adapter.onJoin()
                }
            }

            override fun onLongClick(v: View): Boolean {
                Logger.get().logAction(HeaderViewHolder::class.java, Logger.USER_ACTION.LONG_PRESSED, v.id)

                // Long-pressing the meeting ID or the address copies that view's current text to
                // the clipboard and shows a confirmation toast.
                if (v.id == R.id.future_meeting_detail_header_meeting_id_layout ||
                        v.id == R.id.future_meeting_detail_header_multijoin_address_layout) {
                    val context = adapter.context
                    val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                    if (v.id == R.id.future_meeting_detail_header_meeting_id_layout) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("TorreTia", meetingIDView.text))
                    } else {
                        clipboard.setPrimaryClip(ClipData.newPlainText("TorreTia", multiJoinAddressView.text))
                    }
                    Toast.makeText(context, ApplicationBreeze2.getStr(R.string.menu_copyAddress_confirmation), Toast.LENGTH_SHORT).show()
                } else if (v.id == R.id.future_meeting_detail_header_description) {
                    // inLongClick is exposed to the Linkifier through the overridden property and
                    // cleared again through setInLongClickFalse. The last link recorded by
                    // setClickedLinkSafe is what gets copied.
                    inLongClick = true
                    val safeURL = clickedLinkSafe
                    if (safeURL != null) {
                        adapter.parent.copyTextToClipboard(safeURL, ApplicationBreeze2.getStr(R.string.menu_copyAddress_confirmation))
                    }
                }

                // The long press is consumed for every view, including ones that match no branch.
                return true
            }

            /**
             * Hands safeURL to the activity's linkToWebURL.
             */
            override fun onLinkClicked(originalURL: String, safeURL: String) {
                adapter.parent.linkToWebURL(safeURL)
            }

            override val viewBodyColor: Int get() {
                return ApplicationBreeze2.getColori(R.color.transparent)
            }

            override val viewSelectedBodyColor: Int get() {
                return ApplicationBreeze2.getColori(R.color.black_30)
            }

            override fun setInLongClickFalse() {
                inLongClick = false
            }

            override fun setClickedLinkOriginal(originalLink: String?) {
                clickedLinkOriginal = originalLink
            }

            override fun setClickedLinkSafe(safeLink: String?) {
                clickedLinkSafe = safeLink
            }

            override val extraLoggingData: String get() {
                return ": clicked on link in meeting description"
            }

            /**
             * Filled through the Linkifier callbacks; a long press on the description copies
             * clickedLinkSafe.
             */
            private var clickedLinkOriginal: String? = null
            private var clickedLinkSafe: String? = null
            override var inLongClick = false
        }

        class ParticipantViewHolder(v: View, var adapter: Adapter) : RecyclerView.ViewHolder(v) {

            val nameView: TextView
            val icon: ImageView

            init {
                nameView = v.findViewById(R.id.meeting_detail_participant_name)
                icon = v.findViewById(R.id.meeting_detail_participant_status)
            }

            /**
             * hideIcons is the details' externally_managed flag, so for such meetings the reply
             * icons are hidden but keep their space.
             */
            fun update(participant: Participant, hideIcons: Boolean) {
                nameView.text = participant.display_name
                adapter.setParticipantIcon(participant.reply, icon, hideIcons)
            }
        }

        class SpinnerViewHolder(v: View) : RecyclerView.ViewHolder(v)
        /**
         * Uses the spinner layout with the spinner hidden; it is created only for view types other
         * than the three the adapter returns.
         */
        class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            init {
                v.findViewById<View>(R.id.meeting_detail_spinner_view).visibility = View.GONE
            }
        }

        /**
         * The parent activity serves as the Context for drawables, the clipboard and toasts.
         */
        val context: Context
            get() = parent
    }

}
