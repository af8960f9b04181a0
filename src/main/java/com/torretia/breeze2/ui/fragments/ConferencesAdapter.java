/*
 * Turns a scheduled-conference list into RecyclerView rows: a top spacer, a manage-conferences row
 * (or an empty-list row when there is no data), then date header rows and conference cards grouped
 * by day. conferencesUpdated() rebuilds the shared data vector and calls notifyDataSetChanged(),
 * and every adapter callback reads that vector with a fixed offset of two rows. Each row type gets
 * its own BaseViewHolder subclass, all inflated from one layout and shown by toggling parts of it.
 * Clicks go from the holders back through the adapter to the owning MainConferences fragment.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.data.ConferenceData;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.RecentData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Adapter positions 0 and 1 are fixed rows; data element i sits at adapter position i + OFFSET.
 */
class ConferencesAdapter extends RecyclerView.Adapter<ConferencesAdapter.BaseViewHolder> {

    /**
     * View type values must differ from the three OFFSET-derived types below, which work out to 0,
     * 1 and 2.
     */
    private static final int TYPE_NONE = 3;
    private static final int TYPE_SPACER = 4;
//number of rows above denotes the number of entries we have to offset our position
    private static final int OFFSET = 2;
    /**
     * Evaluates to 0, so the manage button, header and conference types are 0, 1 and 2.
     */
    private static final int TYPE_MANAGE_BUTTON = OFFSET - OFFSET;
    private static final int TYPE_HEADER = OFFSET - 1;
    private static final int TYPE_CONFERENCE = OFFSET; //can add more above here which need to be handled in getItemViewType!
    private static final int TYPE_MAX = OFFSET + OFFSET +1;

    LayoutInflater inflater;
    MainConferences owner;
    /**
     * Holds header entries and conference entries interleaved in display order; it is replaced
     * wholesale by conferencesUpdated().
     */
    Vector<ConferenceData> data = new Vector<>(20);

    ConferencesAdapter(MainConferences owner) {
        this.owner = owner;
        inflater = (LayoutInflater) owner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids make RecyclerView rely on getItemId() to match rows across data changes.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row type inflates the same element_conference layout; each holder's constructor
        // hides or shows the parts its row needs.
        View v = inflater.inflate(R.layout.element_conference, parent, false);

        if (viewType == TYPE_SPACER) {
            // The spacer, empty and manage holders are also kept in fields; each field holds the
            // most recently created holder of that type.
            spacerViewHolder = new ViewHolderSpacer(v, this);
            // The spacer height is read from the owner only when the holder is created, not on
            // each bind.
            spacerViewHolder.setSpacerSize( owner.getMeetingsHeaderSize() );
            return spacerViewHolder;
        }

        if (viewType == TYPE_NONE) {
            noneViewHolder = new ViewHolderNone(v, this);
            return noneViewHolder;
        }
        if (viewType == TYPE_MANAGE_BUTTON) {
            manageViewHolder = new ViewHolderManage(v, this);
            return manageViewHolder;
        }
        if (viewType == TYPE_HEADER) {
            return new ViewHolderHeader(v, this);
        }
        return new MeetingViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Positions 0 and 1 are the spacer and manage/empty rows, which take no data, so they are
        // not bound.
        if (position < OFFSET) return;
        position -= OFFSET;
        //a holder may still be bound after conferencesUpdated() has shrunk the list
        if ( data.size() <= position ) {
            Logger.get().log( 1, "ConferencesAdapter", "onBindViewHolder: data.size is less it used to be!  size " + data.size() + " pos " + position );
            return;
        }
        holder.updateFromData(data.elementAt(position));
    }

    @Override
    public int getItemCount() {
        // With no conferences the list still shows two rows: the spacer and the empty-list row.
        if (data.isEmpty())
            return OFFSET;
        return OFFSET + data.size();
    }

    @Override
    public long getItemId(int position) {
        // The two fixed rows get ids 0 and 1; conference ids are shifted by OFFSET, so an id of 0
        // maps to 2 and does not overlap them.
        if(position == 0) return 0L;
        if(position == 1) return 1L;
        if(position - OFFSET < data.size()) return data.elementAt(position - OFFSET).ecapiData.id + OFFSET;
        // Reached only for a position past the end of data, for example a lookup made after the
        // list has shrunk.
        return -1;
    }

    public void onClickDial(long conferenceID, String conferenceDN, String title, View transitionView ) {
        // An id of 0 is not joined; the call is only logged, with the dial number for reference.
        if ( conferenceID != 0 ) {
            owner.onJoinConference( conferenceID, transitionView);
        } else {
            Logger.get().log( 2, "fragment Conferences ", "ID was 0!  should call the dn instead? " + conferenceDN);
        }
    }

    public void onConferenceDetails(String conferenceUID, long conferenceOccurenceID, long conferenceID) {
        owner.onConferenceDetails( conferenceUID, conferenceOccurenceID, conferenceID);
    }

    public void onManageConferences() {
        owner.manageConferencesStart();
    }

    ViewHolderManage manageViewHolder;
    ViewHolderNone noneViewHolder;
    ViewHolderSpacer spacerViewHolder;

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the spacer, even when there is no data.
        if(position == 0) return TYPE_SPACER;

        // When empty, the only other position is 1, which becomes the empty-list row instead of
        // the manage button.
        if(data.isEmpty())
            return TYPE_NONE;
        if(position == 1)
            return TYPE_MANAGE_BUTTON;
        // Positions from 2 on index data at position - OFFSET; for example position 4 reads data
        // element 2.
        if(data.elementAt(position - OFFSET).isHeader)
            return TYPE_HEADER;
        return TYPE_CONFERENCE;
    }


    public void conferencesUpdated(ECAPIPhoneState.ScheduledConferences scData) {
        // The old entries are dropped first, so the result reflects only scData.
        data.clear();

        Calendar lastTime = null;
        int countActive = 0;
        for (ECAPIPhoneState.ScheduledConferences.Conference c : scData.list) {
            Calendar confTime = GregorianCalendar.getInstance();
            // start_time is in seconds; multiplying by 1000 gives the milliseconds Calendar
            // expects.
            confTime.setTimeInMillis( 1000L *c.start_time );
            RecentData.clearTimeFields(confTime);

            // A header is added whenever this conference's cleared date differs from the previous
            // one's, so days are grouped only if scData.list is ordered by day. Example: two
            // conferences on one day and one on the next give header, c1, c2, header, c3, which is
            // 5 entries and 7 adapter rows.
            if(lastTime == null || !lastTime.equals(confTime)) {
                // The header is built from the same conference record, so it carries that
                // conference's data and id as well as the friendly date string.
                ConferenceData h = new ConferenceData(c);
                h.isHeader = true;
                h.dateTime = RecentData.getFriendlyDateString(c.start_time);
                data.add(h);
                lastTime = confTime;
            }

            ConferenceData cd = new ConferenceData(c);

            // Only conference entries are counted; headers never reach this line.
            if (cd.isJoinable()) countActive += 1;

            data.add(cd);
        }

        // The owner receives the number of joinable conferences, not the total row count.
        owner.onConferenceCount( countActive );
        Logger.get().log(3, this.getClass().getName(), "Total count: " + data.size() + " joinable " + countActive + " size " + getItemCount() );
        // A full refresh is used, so every visible row is rebound against the new data.
        notifyDataSetChanged();
    }

    /***
     *   Base class for the list row view holders
     * */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        ConferencesAdapter adapter;
        View confResultLayout;

        BaseViewHolder(View itemView, ConferencesAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            // conference_result_layout is the card body; non-conference holders hide it and show
            // their own section instead.
            confResultLayout = itemView.findViewById(R.id.conference_result_layout);
        }

        public abstract void updateFromData(ConferenceData data);
    }

    public static class ViewHolderSpacer extends ConferencesAdapter.BaseViewHolder {

        View topSpacer;

        public ViewHolderSpacer(View itemView, ConferencesAdapter adapter) {
            super(itemView, adapter);
            confResultLayout.setVisibility(View.GONE);
            topSpacer = itemView.findViewById(R.id.conference_top_spacer);
        }

        @Override
        public void updateFromData(ConferenceData data) {
        }

        public void setSpacerSize(int height) {
            Logger.get().log( 3, getClass().getName(), "Setting spacer height to " + height );
            // The cast requires the spacer's parent in element_conference to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topSpacer.getLayoutParams();
            layoutParams.height = height;
            topSpacer.setLayoutParams( layoutParams );
            topSpacer.setVisibility(View.VISIBLE);
            topSpacer.requestLayout();
            topSpacer.invalidate();
        }
    }

    public static class ViewHolderHeader extends BaseViewHolder {

        public ViewHolderHeader(View itemView, ConferencesAdapter adapter) {
            super(itemView, adapter);
            // Header rows hide the card and show only the date section, which updateFromData fills
            // with the header's friendly date.
            confResultLayout.setVisibility(View.GONE);
            itemView.findViewById((R.id.conference_header)).setVisibility(View.VISIBLE);
            dateHeader = itemView.findViewById(R.id.conference_header_date);
        }

        private TextView dateHeader;

        @Override
        public void updateFromData(ConferenceData data) {
            dateHeader.setText(data.dateTime);
        }
    }

    public static class ViewHolderNone extends BaseViewHolder implements View.OnClickListener{

        public ViewHolderNone(View itemView, ConferencesAdapter adapter) {
            super(itemView, adapter);
            confResultLayout.setVisibility(View.GONE);
            // Shows the empty-list message plus a manage link; this row appears only when there
            // are no conferences.
            itemView.findViewById((R.id.conferences_empty_view)).setVisibility(View.VISIBLE);

            TextView tv = itemView.findViewById(R.id.conferences_manage);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(this);
        }

        @Override
        public void updateFromData(ConferenceData data) {
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, id);
            // Only the manage link has this holder as its click listener, but the id is checked
            // before acting.
            if (id == R.id.conferences_manage)
                adapter.onManageConferences();
        }
    }

    public static class ViewHolderManage extends BaseViewHolder implements View.OnClickListener{

        public ViewHolderManage(View itemView, ConferencesAdapter adapter) {
            super(itemView, adapter);
            confResultLayout.setVisibility(View.GONE);

            // Uses conference_manage, a different view from the conferences_manage link in the
            // empty-list row.
            TextView tv = itemView.findViewById(R.id.conference_manage);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(this);
        }

        @Override
        public void updateFromData(ConferenceData data) {
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, id);
            if (id == R.id.conference_manage)
                adapter.onManageConferences();
        }
    }
    /**
     * Card row for one conference; updateFromData caches the ids and dial number that onClick
     * later hands to the adapter.
     */
    public static class MeetingViewHolder extends BaseViewHolder implements View.OnClickListener {
        long conferenceID;
        String conferenceUID;
        String title;

        View transitionView;

        long conferenceOccurrenceID;
        String dialNumber, dialNumberFormatted;

        TextView titleView, timeView;
        TextView meetingIdView;

        View buttonJoin;
        View iconSpotlight, iconSpacer;
        View greenBar;

        @Override
        public void onClick(View view) {
            int id =  view.getId();
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, view.getId(),  ApplicationBreeze2.getCurrentContext(), conferenceID );

            // The join button dials the conference; a tap elsewhere on the card opens its details.
            if (id == R.id.conference_join) {
                adapter.onClickDial(conferenceID, dialNumber, title, transitionView);
            } else if (id== R.id.conference_result_layout) {
                adapter.onConferenceDetails(conferenceUID, conferenceOccurrenceID, conferenceID);
            }
        }

        public MeetingViewHolder(View itemView, ConferencesAdapter adapter) {
            super(itemView, adapter);
            this.adapter = adapter;
            titleView = itemView.findViewById((R.id.conference_title));
            timeView = itemView.findViewById((R.id.conference_time));
            timeView.setVisibility(View.VISIBLE); // this is the default time.
            meetingIdView = itemView.findViewById(R.id.conference_id);
            buttonJoin = itemView.findViewById(R.id.conference_join);
            buttonJoin.setOnClickListener(this);
            iconSpotlight = itemView.findViewById(R.id.conference_icon_spotlight);
            iconSpacer = itemView.findViewById(R.id.conference_icon_spacer);
            greenBar = itemView.findViewById(R.id.conference_green_bar);
            // Conference cards hide the top spacer part of the shared layout, which only the
            // spacer row uses.
            itemView.findViewById(R.id.conference_top_spacer).setVisibility(View.GONE);
        }

        @Override
        public void updateFromData(ConferenceData data) {
            conferenceID = data.ecapiData.id;
            dialNumber = data.ecapiData.dn;
            dialNumberFormatted = data.ecapiData.dn_formatted;
            title = data.ecapiData.name;
            conferenceUID = data.ecapiData.uid;
            conferenceOccurrenceID = data.ecapiData.occur_id;

            // make the whole card open the conference details
            if (!confResultLayout.isClickable()) {
                // The clickable flag guards the setup, so a recycled holder attaches its listener
                // only on the first bind.
                confResultLayout.setClickable(true);
                confResultLayout.setOnClickListener(this);
            }

            titleView.setText(title);

            // Started conferences use a different string resource for the same start and end
            // values.
            if (data.isStarted())
                timeView.setText(ApplicationBreeze2.getStr(R.string.meetings_started_times, data.dateTime, data.endTime));
            else
                timeView.setText( ApplicationBreeze2.getStr( R.string.meeting_timeRange, data.dateTime, data.endTime ) );

            // The meeting id line is hidden when there is no formatted dial number.
            if (!dialNumberFormatted.isEmpty()) {
                meetingIdView.setText(dialNumberFormatted);
                meetingIdView.setVisibility(View.VISIBLE);
            } else {
                meetingIdView.setVisibility(View.GONE);
            }

            buttonJoin.setVisibility( data.isJoinable()? View.VISIBLE : View.GONE);

            boolean hasSpotlight = data.getConferenceMode() == MessageTypes.ScheduledConfMode.SCHEDULED_CONF_MODE_SPOTLIGHT;
            iconSpotlight.setVisibility( hasSpotlight? View.VISIBLE : View.GONE );
            // The spacer icon is shown only when the spotlight icon is shown and the join button
            // is hidden.
            iconSpacer.setVisibility( (hasSpotlight && !data.isJoinable()) ? View.VISIBLE : View.GONE );

            // INVISIBLE rather than GONE keeps the bar's space in the layout, so non-joinable
            // cards keep their alignment.
            greenBar.setVisibility( !data.isJoinable()?View.INVISIBLE : View.VISIBLE);
        }

    }

}
