/*
 * Shows the details of one scheduled conference occurrence: a header with title, description,
 * rooms, organizer, meeting ID, date and time and flag sections, followed by one row per
 * participant who is not a meeting room. The activity reads the conference ID, occurrence ID and
 * meeting UID from saved state or the launching intent. Each updateState call looks the conference
 * up in phone state, hands it to the adapter and, when a meeting UID is present, asks
 * ECAPICommands for the occurrence details. The fields fetchingSeq and lastSeq keep at most one
 * request in flight and skip requests for a detail sequence that has already been loaded. The edit
 * menu item is shown only when the conference state allows editing, and it opens a web URL that is
 * requested when the item is tapped.
 */
package com.torretia.breeze2.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespConferenceDetailOccurrence;
import com.torretia.breeze2.ecapi.ECAPIRespEditConferenceUrl;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.ConferenceData;
import com.torretia.breeze2.ecapi.decor.response.ConferenceDetailsOccurrence;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is driven by the base class's updateState callbacks. The adapter must exist before
 * those callbacks do any work, so onCreate builds it only after the IDs have been read.
 */
public class MeetingDetails extends BaseInner {

    /**
     * The adapter compares view type ints against these ordinals in both getItemViewType and
     * onCreateViewHolder, so both places stay consistent if the order changes.
     */
    enum ViewHolderType {
        HEADER,
        PARTICIPANT,
        SPINNER
    }

    private Adapter adapter;

    /**
     * Starts as a default Conference so that onPrepareOptionsMenu can read can_edit before the
     * first updateState has found the real conference.
     */
    private ECAPIPhoneState.ScheduledConferences.Conference stateDetails = new ECAPIPhoneState.ScheduledConferences.Conference();

    /**
     * Saved-state keys and intent extra keys are the same strings, so both branches of
     * processBundle read the same keys.
     */
    public static final String bundleMeetingUID = "meetingUID";
    public static final String xtraMeetingUID = bundleMeetingUID;
    public static final String bundleMeetingOccurrenceID = "meetingOccurrenceID";
    public static final String xtraMeetingOccurrenceID = bundleMeetingOccurrenceID;
    public static final String bundleMeetingConferenceID = "meetingConferenceID";
    public static final String xtraMeetingConferenceID = bundleMeetingConferenceID;

    private String meetingUID;
    private long occurrenceID;
    private long conferenceID;

    /**
     * Sequence number of the request in flight, or -1 when none is pending; lastSeq holds the
     * sequence of the last successful load, or -1 when nothing has been loaded yet.
     */
    private long fetchingSeq = -1;
    private long lastSeq = -1;

    /**
     * Set while the overlay spinner is waiting to appear; clearing it before the delayed runnable
     * fires stops the spinner from being shown.
     */
    private boolean delayedForceSpinner;
    private ProgressBar clickEditSpinner;

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.MEETINGS_DETAILS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meeting_details);

        // The overlay spinner covers the screen only while an edit URL request is slow; it starts
        // hidden.
        clickEditSpinner = findViewById(R.id.meeting_detail_overlay_spinner);
        clickEditSpinner.setVisibility(View.GONE);

        // Saved state is tried first and intent extras second. processBundle writes the fields
        // even when it fails, so the intent values overwrite any partial saved values. The
        // activity finishes if neither source holds a conference ID.
        if (!processBundle(savedInstanceState, true) && !processBundle(getIntent().getExtras(), false)) {
            log("No meeting ID");
            finish();
            return;
        }

        log("Showing meeting details for " + meetingUID + " " + occurrenceID);

        RecyclerView rv = findViewById(R.id.meeting_details_recycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created only after the IDs are known; updateState returns early while the
        // adapter is still null.
        rv.setAdapter(adapter = new Adapter(getLayoutInflater(), this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_meeting_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_action_edit_meeting);
        // Kept in step with state because updateState calls invalidateOptionsMenu whenever
        // can_edit flips.
        item.setVisible(stateDetails.can_edit);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both callbacks drop responses whose conf_id differs from this screen's conference, leaving
     * fetchingSeq and lastSeq as they are.
     */
    private SimpleECAPIResponseHandler.Callback<ConferenceDetailsOccurrence> eCAPICallback = new SimpleECAPIResponseHandler.Callback<ConferenceDetailsOccurrence>() {
        @Override
        public void onSuccess(ConferenceDetailsOccurrence data) {
            log("Fetched details " + fetchingSeq);
            if (data.conf_id != conferenceID) {
                log("Wrong fetch: " + data.conf_id + " should be " + conferenceID);
                return;
            }

            // Recording the fetched sequence in lastSeq lets fetch skip later state updates that
            // carry the same detail_change_sequence. Clearing fetchingSeq allows the next changed
            // sequence to be requested.
            lastSeq = fetchingSeq;
            fetchingSeq = -1;
            adapter.setMeetingDetails(data);
        }

        @Override
        public void onError(ConferenceDetailsOccurrence data) {
            if (data.conf_id != conferenceID) {
                log("Wrong fetch: " + data.conf_id + " should be " + conferenceID);
                return;
            }

            log("Failed to fetch details: " + data.error_code + " : " + data.error_message + " (" + fetchingSeq + ")");
            // Only fetchingSeq is cleared and lastSeq is left as it was, so the next updateState
            // with the same sequence sends the request again.
            fetchingSeq = -1;
        }
    };
    private SimpleECAPIResponseHandler<ConferenceDetailsOccurrence> fetchHandler = new SimpleECAPIResponseHandler<>(eCAPICallback);

    /**
     * Deduplicates detail requests by sequence. For example, with lastSeq -1 and state seq 5, a
     * request is sent and fetchingSeq becomes 5. Another update with seq 5 while that request is
     * pending is skipped. After success lastSeq is 5, so a further update with seq 5 is skipped
     * again, while seq 6 triggers a new request.
     */
    private void fetch(final ECAPIPhoneState.ScheduledConferences.Conference newState) {
        stateDetails = newState;
        // A new occurrence resets both counters, so its details are fetched even if its sequence
        // number matches the one loaded for the previous occurrence.
        if (occurrenceID != newState.occur_id) {
            log("Occurrence ID changed from " + occurrenceID + " to " + newState.occur_id);
            occurrenceID = newState.occur_id;
            fetchingSeq = -1;
            lastSeq = -1;
        }

        if (fetchingSeq > -1) {
            log("Already fetching " + fetchingSeq);
            return;
        }

        if (newState.detail_change_sequence == lastSeq) {
            log("Already fetched " + lastSeq);
            return;
        }

        fetchingSeq = newState.detail_change_sequence;
        log("Fetching conference details for sequence " + fetchingSeq);
        // The request carries only the conference ID and the device language tag; the result comes
        // back through eCAPICallback.
        ECAPICommands.get().requestConferenceDetailOccurrence(conferenceID, Locale.getDefault().toLanguageTag(), fetchHandler);
    }

    @Override
    public void updateState(StateDecorator decorator) {
        // can_edit is read before the lookup so that a change can be detected once stateDetails is
        // replaced below.
        boolean before = stateDetails.can_edit;
        super.updateState(decorator);

        if (adapter == null) {
            return;
        }

        // No work is done while stopped. onStart resets lastSeq, so the first update after a
        // restart fetches again.
        if (!isStarted()) {
            return;
        }

        ECAPIPhoneState.ScheduledConferences.Conference conf = phoneState.findConference(conferenceID);
        // The conference has left phone state, so the screen closes rather than show stale data.
        if (conf == null) {
            log("Conference " + meetingUID + " " + occurrenceID + " is no longer in state");
            finish();
            return;
        }

        stateDetails = conf;
        adapter.setStateDetails(stateDetails);

        // An empty meetingUID is the default when none was supplied.
        if (meetingUID.isEmpty()) {
            // no meeting UID, so there are no details to fetch
            adapter.setNoFetch();
        } else {
            fetch(stateDetails);
        }

        if (before != stateDetails.can_edit) {
            // edit button state changed
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_action_edit_meeting:
                onEditMeeting();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The spinner is armed before the request so that a reply arriving within its delay cancels
     * it. Success opens the returned URL; failure shows the error.
     */
    private void onEditMeeting() {
        this.delayedForceSpinner();
        ECAPIcommands.requestEditConferenceUrl(new SimpleECAPIResponseHandler<>(editMeetingCallback), conferenceID);
    }

    /**
     * The overlay appears only if the edit URL request takes longer than 200 ms. A reply that
     * arrives sooner calls clearForceSpinner, which clears the flag so the runnable returns
     * without showing anything.
     */
    private void delayedForceSpinner() {
        this.delayedForceSpinner = true;
        getTempHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!delayedForceSpinner) {
                    return;
                }

                clickEditSpinner.setVisibility(View.VISIBLE);
                delayedForceSpinner = false;
            }
        }, 200);
    }

    /**
     * Clears the pending flag as well as hiding the spinner, so a runnable that has not yet fired
     * does nothing.
     */
    private void clearForceSpinner() {
        this.delayedForceSpinner = false;
        this.clickEditSpinner.setVisibility(View.GONE);
    }

    private final SimpleECAPIResponseHandler.Callback<ECAPIRespEditConferenceUrl> editMeetingCallback = new SimpleECAPIResponseHandler.Callback<ECAPIRespEditConferenceUrl>() {
        @Override
        public void onSuccess(ECAPIRespEditConferenceUrl data) {
            clearForceSpinner();
            linkToWebURL(data.stringValue);
        }

        @Override
        public void onError(ECAPIRespEditConferenceUrl data) {
            clearForceSpinner();
            showError(data, null);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Forgets the last loaded sequence so the next updateState after the activity becomes
        // visible requests fresh details.
        lastSeq = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the details request: the subscription for this conference is dropped
        // whenever the activity stops.
        ECAPIcommands.actionConferenceUnsubscribeDetails(conferenceID);
    }

    /**
     * Returns true only when a conference ID other than -1 was found. meetingUID may still be ""
     * and occurrenceID may still be -1. The flag selects saved-state or intent keys, which are
     * currently identical strings.
     */
    private boolean processBundle(Bundle bundle, boolean stateOrIntentBool) {
        if (bundle == null) {
            return false;
        }

        if (stateOrIntentBool) {
            // its a state
            meetingUID = bundle.getString(bundleMeetingUID, "");
            occurrenceID = bundle.getLong(bundleMeetingOccurrenceID, -1);
            conferenceID = bundle.getLong(bundleMeetingConferenceID, -1);

        } else {
            // its an intent
            meetingUID = bundle.getString(xtraMeetingUID, "");
            occurrenceID = bundle.getLong(xtraMeetingOccurrenceID, -1);
            conferenceID = bundle.getLong(xtraMeetingConferenceID, -1);
        }

        if (conferenceID == -1) {
            return false;
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving all three IDs lets a recreated activity take the saved-state branch of
        // processBundle.
        outState.putString(bundleMeetingUID, meetingUID);
        outState.putLong(bundleMeetingOccurrenceID, occurrenceID);
        outState.putLong(bundleMeetingConferenceID, conferenceID);
    }

    /**
     * Dials the conference by its state ID and then closes this screen.
     */
    private void onJoin() {
        if (stateDetails == null) {
            log("No state details");
        }

        switchCallDialConference(stateDetails.id);
        finish();
    }

    /**
     * Description limit counted in code points; longer descriptions get a chop marker and an
     * expand or collapse label.
     */
    static final int MAX_DESCRIPTION_LENGTH = 100;
    static final String CHOP_MARKER = "... ";

    /**
     * Row 0 is the header; rows 1 to N are people. Rooms are listed inside the header instead of
     * getting rows. The activity is held weakly, so getContext and onJoin can find it gone.
     */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final LayoutInflater inflater;
        private ConferenceDetailsOccurrence details = null;
        private final ArrayList<ECAPIRespConferenceDetailOccurrence.Settings.Participant> people =
                new ArrayList<>();
        private final ArrayList<ECAPIRespConferenceDetailOccurrence.Settings.Participant> rooms =
                new ArrayList<>();
        private ConferenceData stateDetails = null;
        private boolean descriptionTextExpanded = false;
        private WeakReference<MeetingDetails> parent;

        Adapter(LayoutInflater inflater, MeetingDetails parent) {
            this.inflater = inflater;
            this.parent = new WeakReference<>(parent);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (viewType == ViewHolderType.HEADER.ordinal()) {
                View view = inflater.inflate(R.layout.element_meeting_detail_header, viewGroup, false);
                return new HeaderViewHolder(view, this);

            } else if (viewType == ViewHolderType.PARTICIPANT.ordinal()) {
                View view = inflater.inflate(R.layout.element_meeting_detail_participant, viewGroup, false);
                return new ParticipantViewHolder(view);

            } else if (viewType == ViewHolderType.SPINNER.ordinal()) {
                View view = inflater.inflate(R.layout.element_meeting_detail_spinner, viewGroup, false);
                return new SpinnerViewHolder(view);
            }

            // Returns null for a type other than the three ordinals produced by getItemViewType.
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            // While details are null the only row is the spinner, which has nothing to bind.
            if (details == null) {
                return;
            }

            if (i == 0) {
                HeaderViewHolder vh = (HeaderViewHolder) viewHolder;
                vh.update(details, rooms, people, details.owner.display_name, details.owner.reply, stateDetails, parent.get(), descriptionTextExpanded);
            } else {
                // Shifts past the header so that position 1 maps to people index 0.
                i--;
                // participant rows list the people only; rooms are shown in the header
                if (i >= 0 && i < people.size()) {
                    ParticipantViewHolder vh = (ParticipantViewHolder) viewHolder;
                    vh.update(people.get(i), details.settings.externally_managed);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With no details every position is the spinner. people is empty then, so getItemCount
            // gives exactly one row.
            if (details == null) {
                return ViewHolderType.SPINNER.ordinal();
            }

            if (position == 0) {
                return ViewHolderType.HEADER.ordinal();
            }

            return ViewHolderType.PARTICIPANT.ordinal();
        }

        @Override
        public int getItemCount() {
            // One header row plus one row per person; rooms add no rows.
            return people.size() + 1;
        }

        /**
         * Rebuilds both lists from scratch, split on meeting_room. Because the header's content
         * and the row count both change, the whole list is refreshed.
         */
        public void setMeetingDetails(ConferenceDetailsOccurrence result) {
            details = result;
            rooms.clear();
            people.clear();
            for (ECAPIRespConferenceDetailOccurrence.Settings.Participant participant : result.settings.participants) {
                if (participant.meeting_room) {
                    rooms.add(participant);
                } else {
                    people.add(participant);
                }
            }

            notifyDataSetChanged();
        }

        public void onJoin() {
            MeetingDetails p = parent.get();
            if (p == null) {
                return;
            }

            p.onJoin();
        }

        /**
         * Only the header shows the description, so only position 0 is rebound.
         */
        public void toggleTextExpanded() {
            descriptionTextExpanded = !descriptionTextExpanded;
            notifyItemChanged(0);
        }

        /**
         * Replaces the spinner with a header built around a details object made from 0L. With both
         * lists emptied, the header is the only row.
         */
        public void setNoFetch() {
            details = new ConferenceDetailsOccurrence(0L);
            people.clear();
            rooms.clear();
            notifyDataSetChanged();
        }

        /**
         * Before details arrive, position 0 is the spinner, so the header is rebound only once
         * details exist.
         */
        public void setStateDetails(ECAPIPhoneState.ScheduledConferences.Conference details) {
            this.stateDetails = new ConferenceData(details);
            if (this.details != null) {
                this.notifyItemChanged(0);
            }
        }

        /**
         * Returns null once the activity has been collected; callers check for that.
         */
        public Context getContext() {
            return parent.get();
        }
    }

    /**
     * Binds the header row from fetched details, state data, the room and people lists, and the
     * expanded flag. It also handles the join button and a long press on the meeting ID.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleView;
        private TextView descriptionView;
        private View roomsLayout;
        private TextView roomsList;
        private TextView organizerName;
        private ImageView organizerIcon;
        private View organizerLayout;
        private TextView meetingIDView;
        private TextView dateView;
        private TextView timeView;
        private View spotlightHeader;
        private View spotlightSeparator;
        private View repeatHeader;
        private View repeatModifiedHeader;
        private View repeatSeparator;
        private TextView repeatText;
        private TextView repeatModifiedText;
        private View externalHeader;
        private View externalSeparator;
        private MaterialButton joinButton;
        private TextView participantsHeader;
        private View participantsSeparator;
        private View groupLayout;
        private TextView groupName;
        private final Adapter adapter;

        /**
         * One span instance is reused for every description. It is attached only to the expand or
         * collapse label, and a click flips the adapter's expanded flag.
         */
        private final ClickableSpan descriptionTextMarker;

        HeaderViewHolder(@NonNull View itemView, Adapter adapter) {
            super(itemView);
            this.adapter = adapter;
            descriptionTextMarker = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Logger.get().log(3, MeetingDetails.class.getSimpleName(), "Clicked on expand/contract description marker");
                    HeaderViewHolder.this.adapter.toggleTextExpanded();
                }
            };

            titleView = itemView.findViewById(R.id.meeting_detail_header_title);
            descriptionView = itemView.findViewById(R.id.meeting_detail_header_description);
            roomsLayout = itemView.findViewById(R.id.meeting_detail_header_rooms_layout);
            roomsList = itemView.findViewById(R.id.meeting_detail_header_rooms_list);
            organizerName = itemView.findViewById(R.id.meeting_detail_header_organizer_name);
            organizerIcon = itemView.findViewById(R.id.meeting_detail_header_organizer_status);
            organizerLayout = itemView.findViewById(R.id.meeting_detail_header_organizer_layout);
            meetingIDView = itemView.findViewById(R.id.meeting_detail_header_meeting_id);
            dateView = itemView.findViewById(R.id.meeting_detail_header_meeting_date);
            timeView = itemView.findViewById(R.id.meeting_detail_header_meeting_time);
            spotlightHeader = itemView.findViewById(R.id.meeting_detail_header_spotlight);
            spotlightSeparator = itemView.findViewById(R.id.meeting_detail_header_spotlight_separator);
            repeatHeader = itemView.findViewById(R.id.meeting_detail_header_repeating);
            repeatModifiedHeader = itemView.findViewById(R.id.meeting_detail_header_repeating_modified);
            repeatSeparator = itemView.findViewById(R.id.meeting_detail_repeating_separator);
            repeatText = itemView.findViewById(R.id.meeting_detail_header_repeating_text);
            repeatModifiedText = itemView.findViewById(R.id.meeting_detail_header_repeating_modified_text);
            externalHeader = itemView.findViewById(R.id.meeting_detail_header_external);
            externalSeparator = itemView.findViewById(R.id.meeting_detail_header_external_separator);
            joinButton = itemView.findViewById(R.id.meeting_detail_join);
            joinButton.setOnClickListener(this);
            participantsHeader = itemView.findViewById(R.id.meeting_detail_participants_header);
            participantsSeparator = itemView.findViewById(R.id.meeting_detail_participants_separator);
            groupLayout = itemView.findViewById(R.id.meeting_detail_header_group_layout);
            groupName = itemView.findViewById(R.id.meeting_detail_header_group_name);

            // A long press on the meeting ID area copies the displayed ID; see onLongClick.
            itemView.findViewById(R.id.meeting_detail_header_meeting_id_layout).setOnLongClickListener(this);
        }

        public void update(ConferenceDetailsOccurrence details, ArrayList<ECAPIRespConferenceDetailOccurrence.Settings.Participant> rooms, ArrayList<ECAPIRespConferenceDetailOccurrence.Settings.Participant> people, String ownerName, String ownerReply, ConferenceData stateDetails, Context context, boolean descriptionTextExpanded) {
            // A null context means the activity is gone, so the row is left unbound.
            if (context == null) {
                return;
            }

            // Without fetched details the title falls back to the conference name from phone
            // state.
            if (details.isEmpty()) {
                // no fetch
                titleView.setText(stateDetails.ecapiData.name);
            } else {
                titleView.setText(details.settings.title);
            }

            setDescription(details.settings.description, descriptionTextExpanded);

            // Room names are joined with ", " and the trailing separator is trimmed. For example,
            // rooms A and B give "A, B, ", which becomes "A, B". The list is non-empty here, so
            // the trim never goes negative.
            if (rooms.size() == 0) {
                roomsLayout.setVisibility(View.GONE);
            } else {
                roomsLayout.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                for (ECAPIRespConferenceDetailOccurrence.Settings.Participant room : rooms) {
                    sb.append(room.display_name);
                    sb.append(", ");
                }

                sb.setLength(sb.length() - 2);
                roomsList.setText(sb.toString());
            }

            // The organizer and their reply are known only from fetched details, so the organizer
            // section is hidden otherwise.
            if (!details.isEmpty()) {
                setParticipantIcon(ownerReply, organizerIcon, details.settings.externally_managed);
                organizerName.setText(ownerName);
                organizerLayout.setVisibility(View.VISIBLE);
            } else {
                organizerLayout.setVisibility(View.GONE);
            }

            meetingIDView.setText(stateDetails.ecapiData.dn_formatted);
            setDateTime(stateDetails.ecapiData.start_time, stateDetails.ecapiData.end_time);

            boolean spotlight = stateDetails.getConferenceMode() == MessageTypes.ScheduledConfMode.SCHEDULED_CONF_MODE_SPOTLIGHT;
            spotlightHeader.setVisibility(spotlight ? View.VISIBLE : View.GONE);
            spotlightSeparator.setVisibility(spotlight ? View.VISIBLE : View.GONE);

            // Each repeat section needs both its state flag and repetition data that parsed as
            // valid JSON.
            boolean repeating = stateDetails.hasFlag(MessageTypes.ScheduledConfFlags.REPEATING) && details.settings.repetition.parsed_valid_json;
            boolean repeatingModified = stateDetails.hasFlag(MessageTypes.ScheduledConfFlags.OVERRIDDEN_OCCURRENCE) && details.settings.repetition.parsed_valid_json;
            // A modified occurrence wins. For example, with both REPEATING and
            // OVERRIDDEN_OCCURRENCE set, only the modified section is shown.
            repeating = repeatingModified ? false : repeating;

            boolean outsideOrg = stateDetails.hasFlag(MessageTypes.ScheduledConfFlags.OUTSIDE_ORG);
            boolean meetNow = stateDetails.hasFlag(MessageTypes.ScheduledConfFlags.MEET_NOW);
            // An outside-organisation meeting with no fetched details shows neither repeat
            // section.
            if (outsideOrg && details.isEmpty()) {
                // no fetch
                repeating = repeatingModified = false;
            }

            // Text is set only for the section that will be visible; the hidden one keeps its old
            // text.
            if (repeating) {
                repeatText.setText(details.getRepeatText());
            } else if (repeatingModified) {
                repeatModifiedText.setText(ApplicationBreeze2.getStr(R.string.meeting_viewMeeting_occurrenceModified) + " " + details.getRepeatText());
            }

            if (meetNow) {
                groupLayout.setVisibility(View.VISIBLE);
                groupName.setText(stateDetails.ecapiData.name);
            } else {
                groupLayout.setVisibility(View.GONE);
            }

            externalHeader.setVisibility(outsideOrg ? View.VISIBLE : View.GONE);
            externalSeparator.setVisibility(outsideOrg ? View.VISIBLE : View.GONE);

            repeatHeader.setVisibility(repeating ? View.VISIBLE : View.GONE);
            repeatSeparator.setVisibility(repeating || repeatingModified ? View.VISIBLE : View.GONE);
            repeatModifiedHeader.setVisibility(repeatingModified ? View.VISIBLE : View.GONE);

            // The join button is tinted green when state reports the conference as joinable, and
            // blue otherwise.
            int joinColour = stateDetails.isJoinable() ? R.color.opaque_green_dark : R.color.starleafblue;
            joinButton.setBackgroundTintList(ContextCompat.getColorStateList(context, joinColour));

            // The participants heading and separator appear only when there are people rows
            // beneath the header.
            if (people.isEmpty()) {
                participantsSeparator.setVisibility(View.GONE);
                participantsHeader.setVisibility(View.GONE);
            } else {
                participantsHeader.setVisibility(View.VISIBLE);
                participantsSeparator.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Descriptions under 100 code points are shown in full. Longer ones are cut when
         * collapsed, or shown whole when expanded, followed by a clickable label. For example,
         * with a 4-code-point label, the collapsed text keeps 100 − (4 + 4) = 92 characters, then
         * "... " and the label, for a total of 100.
         */
        private void setDescription(String settingsDescription, boolean descriptionTextExpanded) {
            if (settingsDescription.isEmpty()) {
                descriptionView.setVisibility(View.GONE);
                return;
            } else {
                descriptionView.setVisibility(View.VISIBLE);
            }

            if (settingsDescription.codePointCount(0, settingsDescription.length()) < MAX_DESCRIPTION_LENGTH) {
                descriptionView.setText(settingsDescription);
                return;
            }

            String markerStr;
            if (descriptionTextExpanded) {
                markerStr = ApplicationBreeze2.getStr(R.string.textCollapse_button);
            } else {
                markerStr = ApplicationBreeze2.getStr(R.string.textExpand_button);
            }

            markerStr.replaceAll(" ", "\u0160");

            // Expanded text is separated from the collapse label by one space; collapsed text ends
            // with CHOP_MARKER.
            String marker = descriptionTextExpanded ? " " : CHOP_MARKER;
            String longDescription = descriptionTextExpanded ? settingsDescription
                    : settingsDescription.substring(0, MAX_DESCRIPTION_LENGTH
                    -
                    (markerStr.codePointCount(0, markerStr.length()) + marker.codePointCount(0, marker.length()))
            );

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(longDescription);
            sb.append(marker);
            sb.append(markerStr);

            // The span runs from just after the text and marker to the end, so only the label
            // responds to clicks.
            sb.setSpan(descriptionTextMarker, longDescription.length() + marker.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            descriptionView.setText(sb);
            // ClickableSpan only receives clicks when the TextView uses LinkMovementMethod.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * When start and end fall on the same date string, the date is shown with a time range.
         * Otherwise one multi-day string holds both times and dates, and the time view is hidden.
         */
        private void setDateTime(long start_time, long end_time) {
            String start_date = RecentData.getMeetingsDateString(start_time);
            String end_date = RecentData.getMeetingsDateString(end_time);

            String start_time_str = RecentData.getTime(start_time);
            String end_time_str   = RecentData.getTime(end_time);

            if (start_date.equals(end_date)) {
                dateView.setText(start_date);
                timeView.setText(ApplicationBreeze2.getStr(R.string.meeting_timeRange, start_time_str, end_time_str));
                timeView.setVisibility(View.VISIBLE);
            } else {
                dateView.setText(ApplicationBreeze2.getStr(R.string.meeting_multiDay, start_time_str, start_date, end_time_str, end_date));
                timeView.setVisibility(View.GONE);
            }
        }

        /**
         * Only the join button registers this listener; the ID check routes its click to the
         * adapter, which calls the activity's onJoin if the activity still exists.
         */
        @Override
        public void onClick(View v) {
            Logger.get().logAction(HeaderViewHolder.class, Logger.USER_ACTION.PRESSED, v.getId());
            if (v.getId() == R.id.meeting_detail_join) {
                adapter.onJoin();
            }
        }

        /**
         * Copies the meeting ID exactly as displayed and confirms it with a toast. It returns true
         * only when the context is missing; after copying it returns false.
         */
        @Override
        public boolean onLongClick(View view) {
            Logger.get().logAction(HeaderViewHolder.class, Logger.USER_ACTION.LONG_PRESSED, view.getId());
            if (view.getId() == R.id.meeting_detail_header_meeting_id_layout) {
                Context context = adapter.getContext();
                if (context == null) {
                    Logger.get().log(3, MeetingDetails.class.getSimpleName(), "No context?");
                    return true;
                }

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("TorreTia", meetingIDView.getText());
                clipboard.setPrimaryClip(clipData);

                Toast.makeText(context, ApplicationBreeze2.getStr(R.string.menu_copyAddress_confirmation),   Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /**
     * Placeholder row shown while details are loading; it binds no data.
     */
    static class SpinnerViewHolder extends RecyclerView.ViewHolder {
        SpinnerViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Shows one person's name and reply icon; the icon is hidden for externally managed meetings.
     */
    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView icon;

        ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.meeting_detail_participant_name);
            icon = itemView.findViewById(R.id.meeting_detail_participant_status);
        }

        public void update(ECAPIRespConferenceDetailOccurrence.Settings.Participant participant, boolean externallyManaged) {
            nameView.setText(participant.display_name);
            setParticipantIcon(participant.reply, icon, externallyManaged);
        }
    }

    /**
     * Maps the reply strings "none", "accepted", "tentative" and "declined" to icons; any other
     * value leaves the current drawable unchanged. The organizer icon in the header uses this
     * method too.
     */
    public static void setParticipantIcon(String status, ImageView icon, boolean externallyManged) {
        if (status.equals("none")) {
            icon.setImageDrawable(icon.getResources().getDrawable(R.drawable.ic_black_custom_meeting_participants_no_response));
        } else if (status.equals("accepted")) {
            icon.setImageDrawable(icon.getResources().getDrawable(R.drawable.ic_black_custom_meeting_participants_attending));
        } else if (status.equals("tentative")) {
            icon.setImageDrawable(icon.getResources().getDrawable(R.drawable.ic_black_custom_meeting_participants_maybe));
        } else if (status.equals("declined")) {
            icon.setImageDrawable(icon.getResources().getDrawable(R.drawable.ic_black_custom_meeting_participants_not_attending));
        }

        // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or not
        // icons are shown.
        icon.setVisibility(externallyManged ? View.INVISIBLE : View.VISIBLE);
    }
}
