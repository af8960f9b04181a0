/*
 * Shows a list of search results in rows and turns a tap on a row into one of several actions on
 * the owning SearchResults screen. resultsUpdated swaps in a new SearchOmni and redraws
 * everything, and each bind calls ViewHolder.updateFromData with one OmniWrapData entry. That call
 * copies the fields a later click needs into the holder, so onClick only sees data from the most
 * recent bind. The adapter's selectionMode and searchViewMode, the loading identifiers and the
 * owner's forwarding-target fields are shared by all holders. Changing any of them affects only
 * rows bound after the change, unless a full redraw follows.
 */
package com.torretia.breeze2.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.decor.data.OmniWrapData;
import com.torretia.breeze2.ecapi.decor.response.SearchOmni;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.activities.SearchView;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.PresenceIcon;

/**
 * Stable ids are switched on in the constructor, so getItemId must give each entry the same id for
 * as long as it stays in the list; it uses ecapiData.id.
 */
class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
    private static final String TAG = "SearchResultAdapter";

    /**
     * In NONE a tap opens a result or dials it. SINGLE routes taps to the callbacks for an
     * existing group, and ADD_CONTACTS routes them to the new-group callbacks. In both non-NONE
     * modes, rows for existing members are dimmed and cannot be clicked.
     */
    enum SelectionMode{
        NONE,
        ADD_CONTACTS,
        SINGLE
    }

    SearchResults owner;
    LayoutInflater inflater;
    /**
     * Replaced as a whole by resultsUpdated; the constructor seeds it with a SearchOmni built from
     * an empty query and null until results arrive.
     */
    SearchOmni searchResults;
    SelectionMode selectionMode = SelectionMode.NONE;
    /**
     * FORWARD_MESSAGE makes rows show forwarding-target marks, and JOIN_GROUP changes group
     * subtitles. The header decision in onBindViewHolder reads the owner's mode, not this field.
     */
    SearchView.SearchViewMode searchViewMode = SearchView.SearchViewMode.OMNISEARCH;

    SearchResultAdapter(SearchResults own){
        owner = own;
        inflater = (LayoutInflater) own.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchResults = new SearchOmni("", null);
        // With stable ids, RecyclerView can keep matching rows to entries across
        // notifyDataSetChanged, which this adapter uses for every update.
        setHasStableIds(true);
    }

    /**
     * A row shows a spinner when its conversation id equals loadingConvID or its user uid equals
     * loadingUserUID. loadingIsDialHint turns on the spinner for every cross-org dial-hint row at
     * once.
     */
    String loadingConvID;
    String loadingUserUID;
    boolean loadingIsDialHint;

    public void setLoading(String convID, String userUID, boolean isLoadingDialHint){
        loadingConvID = convID;
        loadingUserUID = userUID;
        this.loadingIsDialHint =isLoadingDialHint;
        // A full rebind is needed because any row may start or stop its spinner.
        notifyDataSetChanged();
    }

    /**
     * Calls in this adapter use level 5 for per-row tracing and level 1 for the size-mismatch
     * warning.
     */
    private static void log(int level, String message){
        Logger.get().log(level, TAG, message);
    }

    void setSelectionMode(SelectionMode mode){ selectionMode = mode; }
    SelectionMode getSelectionMode(){ return selectionMode; }
    SearchView.SearchViewMode getSearchViewMode(){ return searchViewMode; }
    void setSearchViewMode(SearchView.SearchViewMode mode){ searchViewMode = mode; }

    /**
     * These wrappers let the static ViewHolder reach the owner through its adapter reference; each
     * one passes its arguments through unchanged.
     */
    private void onGlobalContactClick(String convID, MessageTypes.ImConversationType convType, String user_uid, String name, boolean isInactiveGroup, String email){ owner.onSearchElementGlobalContactClick(convID, convType, user_uid, name, isInactiveGroup, email); }
    private void onDialNumber(ECAPIRespContactBase.Number number) {
        owner.onSearchElementDialNumber(number);
    }
    private void createDuologueByAddress(ECAPIRespContactBase.Number number){ owner.onSearchElementCreateDuologueByAddress(number); }
    private void addExternalUserToGroup(String user_uid, String name, String email, String orgName){ owner.onSearchElementAddExternalUserToGroup(user_uid, name, email, orgName); }
    private void inviteDialHintFromExistingGroup(String name, ECAPIRespContactBase.Number number){ owner.onSearchElementInviteDialHintFromExistingGroup(name, number); }
    private void inviteDuologueFromExistingGroup(String name, String invitedUserUID){ owner.onSearchElementInviteDuologueFromExistingGroup(name, invitedUserUID); }
    private void onInvitedUserClicked(String name){ owner.onSearchElementInvitedUserClicked(name); }
    private void addInternalUserToNewGroup(String user_uid, String name){ owner.onSearchElementAddInternalUserToNewGroup(user_uid, name); }
    private void addExternalUserToNewGroup(String user_uid, String name, String email, String orgName){ owner.onSearchElementAddExternalUserToNewGroup(user_uid, name, email, orgName); }
    private void inviteDialHintFromNewGroup(String name, ECAPIRespContactBase.Number number){ owner.onSearchElementInviteDialHintFromNewGroup(name, number); }
    private void inviteDuologueFromNewGroup(String name, String invitedUserUID){ owner.onSearchElementInviteDuologueFromNewGroup(name, invitedUserUID); }
    private void showInvitedUserDialog(String name){ owner.onSearchElementShowInvitedUserDialog(name); }

    @SuppressLint("NotifyDataSetChanged")
    public void resultsUpdated(SearchOmni newSearchResults){
        searchResults = newSearchResults;
        log(5, "notify");
        // The whole list is redrawn, since no diff is computed between the old and new results.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        log(5, "on create view holder " + parent);
        View view = inflater.inflate(R.layout.element_search_result, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        log(5, "bind " + position);
        // A bind can arrive for a position past the end of the current list; it is logged and the
        // row keeps whatever it showed before.
        if(searchResults.data.size() <= position){
            log(1, "onBindViewHolder: data.size is less it used to be!  size " + searchResults.data.size() + " pos " + position);
            return;
        }

        // In JOIN_GROUP a header goes on the first row and wherever isActive differs from the
        // previous row. For example, active flags [true, true, false] give headers at positions 0
        // and 2, so this relies on the results being grouped by active state.
        boolean headingboolType = (owner.getSearchViewMode() == SearchView.SearchViewMode.JOIN_GROUP) &&(
                position == 0 || searchResults.data.get(position - 1).isActive() != searchResults.data.get(position).isActive());

        // conversation_id and user_uid are dereferenced to compare against the loading values, so
        // every entry must carry non-null values for both.
        holder.updateFromData(searchResults.data.get(position), headingboolType, position == 0,searchResults.data.get(position).ecapiData.conversation_id.equals(loadingConvID) ||  searchResults.data.get(position).ecapiData.user_uid.equals(loadingUserUID) ,loadingIsDialHint );
    }

    @Override
    public int getItemCount() {
        log(5, "count search results " + searchResults.data.size());
        return searchResults.data.size();
    }

    @Override
    public long getItemId(int position) {
        log(5, "item id " + position);
        // Out-of-range positions get -1 instead of throwing.
        if(position < searchResults.data.size())
            return searchResults.data.get(position).ecapiData.id;
        return -1;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);

        // Lets the holder release its avatar resources before the view is reused for another
        // entry.
        holder.onRecycle();
    }

    /**
     * Handles clicks itself; the fields below are a snapshot of the last bound entry, read later
     * by onClick and getLogString.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SearchResultAdapter adapter;
        private final TextView name;
        private final TextView subtitle;
        private final View cardView;
        private final AvatarViews avatarViews;
        private final PresenceIcon presenceIcon;
        private final View avatarFrame;
        private final View groupTypeHeaderLine;
        private final TextView groupTypeHeaderText;
        private final View archivedTag;
        private final View memberTag;
        private final View externalTag;
        private final View forwardingTargetFrame;
        private final View forwardingTargetUnselected;
        private final View forwardingTargetSelected;
        private final View spinner;

        private boolean groupNotActive;
        private boolean fromAnotherOrg;
        private boolean isUserInvited;
        /**
         * When true, onClick drops every tap. This matters for the avatar views, whose listener is
         * never removed.
         */
        private boolean ignored;

        private MessageTypes.ContactType resultType;
        /**
         * Starts empty rather than null so that getLogString can call isEmpty before the first
         * bind.
         */
        private String convID = "";
        private MessageTypes.ImConversationType convType;
        private String user_uid;
        private ECAPIRespContactBase.Number dialNumber;
        private String email;
        private String strName;
        private String orgName;

        /**
         * True for a dial-string result whose avatar type is DIALHINT_DUOLOGUE. Such a row starts
         * a conversation by address instead of dialing, and it is never dimmed as a member.
         */
        private boolean isDialHintCrossOrg;

        public ViewHolder(View itemView, SearchResultAdapter adap) {
            super(itemView);

            adapter = adap;
            itemView.setBackgroundColor(ApplicationBreeze2.getColori(R.color.opaque_bright_white));

            name = itemView.findViewById(R.id.search_result_name);
            subtitle = itemView.findViewById(R.id.search_result_subtitle);
            cardView = itemView.findViewById(R.id.search_result_layout);
            avatarViews = new AvatarViews(itemView, AvatarViews.Size.LIST);
            // Only the avatar parts get their listener here; the row listener is attached or
            // removed in updateFromData depending on the mode.
            avatarViews.setOnClickListener(this);
            presenceIcon = new PresenceIcon(itemView.findViewById(R.id.search_result_online_status), false);
            avatarFrame = itemView.findViewById(R.id.search_result_avatar_frame);
            groupTypeHeaderLine = itemView.findViewById(R.id.search_results_header_bar);
            groupTypeHeaderText = itemView.findViewById(R.id.search_results_header_text);
            archivedTag = itemView.findViewById(R.id.search_result_archived_tag);
            // Tags, the forwarding frame and the spinner start hidden; updateFromData decides
            // their visibility for each entry.
            archivedTag.setVisibility(View.GONE);
            memberTag = itemView.findViewById(R.id.search_results_member_tag);
            memberTag.setVisibility(View.GONE);
            externalTag = itemView.findViewById(R.id.search_results_external_tag);
            externalTag.setVisibility(View.GONE);
            forwardingTargetFrame = itemView.findViewById(R.id.search_forwarding_target_frame);
            forwardingTargetUnselected = itemView.findViewById(R.id.search_forwarding_target_unselected);
            forwardingTargetSelected = itemView.findViewById(R.id.search_forwarding_target_selected);
            forwardingTargetFrame.setVisibility(View.GONE);
            spinner = itemView.findViewById(R.id.search_result_spinner);
            spinner.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if(ignored) return;
            int viewID = v.getId();
            // Records the press with a short description of the target, in which a dialed number
            // is redacted.
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, viewID, ApplicationBreeze2.getCurrentContext(), getLogString());
            // Only taps on the avatar parts or the row itself act; any other view id does nothing.
            if (viewID == R.id.avatar_icon || viewID == R.id.avatar_backdrop || viewID == R.id.avatar_profile_picture ||
                    viewID == R.id.search_result_layout) { // clicked on the avatar or the row
                switch (adapter.getSelectionMode()) {
                    case NONE:
                        // With no number (null or empty) the tap opens the contact or
                        // conversation. A cross-org dial hint creates a duologue by address, and
                        // any other number is dialed.
                        if (dialNumber == null || dialNumber.number.isEmpty())
                            adapter.onGlobalContactClick(convID, convType, user_uid, strName, groupNotActive, email);
                        else if(isDialHintCrossOrg)
                            adapter.createDuologueByAddress(dialNumber);
                        else
                            adapter.onDialNumber(dialNumber);
                        return;
                    case SINGLE:
                        switch (resultType) {
                            case CONTACT_TYPE_GLOBAL:
                                adapter.onGlobalContactClick(convID, convType, user_uid, strName, groupNotActive, email);
                                return;
                            case CONTACT_TYPE_IM_CONVERSATION:
                                // A conversation result with no user uid is either an invited user
                                // or someone to invite; in that case convID is passed as the
                                // invited user's uid.
                                if (user_uid == null || user_uid.isEmpty()) {
                                    if(isUserInvited){
                                        adapter.onInvitedUserClicked(strName);
                                    }else {
                                        adapter.inviteDuologueFromExistingGroup(strName, convID);
                                    }
                                }else if(fromAnotherOrg) {
                                    adapter.addExternalUserToGroup(user_uid, strName, email, orgName);
                                }else
                                    adapter.onGlobalContactClick(convID, convType, user_uid, strName, groupNotActive, email);
                                return;
                            case CONTACT_TYPE_DIALSTRING:
                                if (user_uid == null || user_uid.isEmpty())
                                    adapter.inviteDialHintFromExistingGroup(email, dialNumber);
                                else
                                    adapter.addExternalUserToGroup(user_uid, strName, email, orgName);
                                return;
                            default:
                        }
                        // Result types with no case here, such as CONTACT_TYPE_PERSONAL, fall
                        // through and the tap has no effect.
                        break;
                    case ADD_CONTACTS:
                        switch (resultType) {
                            case CONTACT_TYPE_GLOBAL:
                                // Passes email in the name position for internal users.
                                adapter.addInternalUserToNewGroup(user_uid, email);
                                return;
                            case CONTACT_TYPE_IM_CONVERSATION:
                                if (user_uid == null || user_uid.isEmpty()) {
                                    if(isUserInvited){
                                        adapter.showInvitedUserDialog(strName);
                                    }else {
                                        adapter.inviteDuologueFromNewGroup(strName, convID);
                                    }
                                }else if(fromAnotherOrg)
                                    adapter.addExternalUserToNewGroup(user_uid, strName, email, orgName);
                                else
                                    adapter.addInternalUserToNewGroup(user_uid, email);
                                return;
                            case CONTACT_TYPE_DIALSTRING:
                                if (user_uid == null || user_uid.isEmpty())
                                    adapter.inviteDialHintFromNewGroup(email, dialNumber);
                                else
                                    adapter.addExternalUserToNewGroup(user_uid, strName, email, orgName);
                                return;
                            default:
                        }
                        // As in SINGLE, unmatched result types do nothing.
                        break;
                }
            }
        }

        /**
         * Picks the first available identifier: a non-empty number (redacted), then the
         * conversation id, then the user uid.
         */
        private String getLogString() {
            if (dialNumber != null && !dialNumber.number.isEmpty())
                return "Dial " + Logger.redact(dialNumber.number);
            else if (!convID.isEmpty()) {
                return "Conv id " + convID;
            } else{
                return "User uid " + user_uid;
            }
        }

        /**
         * Holders are reused for different entries, so every cached field and every toggled view
         * must be set on each call; a value left out would leak in from the previous entry.
         */
        public void updateFromData(OmniWrapData srd, boolean showGroupTypeHeader, boolean isFirst, boolean isLoading, boolean isLoadingDialHint){

            resultType = srd.getResultType();
            strName = srd.getTitle();
            if(srd.getResultType()==MessageTypes.ContactType.CONTACT_TYPE_DIALSTRING)
                strName = ApplicationBreeze2.getStr(R.string.searchResults_dial_text,strName);
            groupNotActive = false;
            // Only group conversations can be marked not active; every other result clears the
            // flag, so a reused holder does not keep an older value.
            if(srd.resultTypeIsConversation() && srd.getConvType() == MessageTypes.ImConversationType.GROUP)
                groupNotActive = !srd.isActive();

            if(showGroupTypeHeader){
                // The divider line is hidden on the first row so there is no bar above the list
                // top. The header text reads public for inactive groups and active otherwise.
                if(isFirst) groupTypeHeaderLine.setVisibility(View.GONE);
                else groupTypeHeaderLine.setVisibility(View.VISIBLE);
                groupTypeHeaderText.setVisibility(View.VISIBLE);
                if(!srd.isActive()) groupTypeHeaderText.setText(ApplicationBreeze2.getStr(R.string.joinGroup_results_public));
                else groupTypeHeaderText.setText(ApplicationBreeze2.getStr(R.string.joinGroup_results_active));
            }else{
                groupTypeHeaderLine.setVisibility(View.GONE);
                groupTypeHeaderText.setVisibility(View.GONE);
            }

            name.setText(strName);
            convID = srd.getConvID();
            // Without a conversation id there is no conversation type, so convType is cleared to
            // null.
            if(!convID.isEmpty()) {
                convType = srd.getConvType();
            }else{
                convType = null;
            }
            user_uid = srd.ecapiData.user_uid;
            dialNumber = srd.ecapiData.number;
            email = srd.ecapiData.email;
            orgName = srd.ecapiData.org_name;

            avatarViews.set(srd.avatarData);

            isDialHintCrossOrg = srd.getResultType() == MessageTypes.ContactType.CONTACT_TYPE_DIALSTRING && srd.avatarData.type == MessageTypes.ContactEntityType.DIALHINT_DUOLOGUE;
            fromAnotherOrg = srd.ecapiData.from_another_org;
            isUserInvited = srd.hasFlag(MessageTypes.ImConversationFlags.SENT_INVITE);
            switch(adapter.getSelectionMode()){
                case ADD_CONTACTS:
                case SINGLE:
                    boolean is_member = srd.ecapiData.is_member;

                    // Existing members are dimmed to 0.54 alpha and become unclickable, except
                    // cross-org dial hints, which stay fully active.
                    ignored = !isDialHintCrossOrg && is_member; //ignore if this is an internal member
                    float alpha = ignored? 0.54f:1.0f;

                    avatarFrame.setAlpha(alpha);
                    name.setAlpha(alpha);
                    subtitle.setAlpha(alpha);

                    memberTag.setVisibility(View.GONE);
                    externalTag.setVisibility(View.GONE);

                    // The member tag takes priority; the external tag appears only for non-members
                    // from another org that are not cross-org dial hints.
                    if(is_member) memberTag.setVisibility(View.VISIBLE);
                    else if(!isDialHintCrossOrg && srd.ecapiData.from_another_org) externalTag.setVisibility(View.VISIBLE);
                    // Removing the row listener makes row taps do nothing; the ignored flag covers
                    // the avatar.
                    if(ignored) cardView.setOnClickListener(null);
                    else cardView.setOnClickListener(this);
                    break;
                default:
                    // Outside the selection modes, only the archived tag is updated and the row is
                    // always clickable.
                    archivedTag.setVisibility(srd.isArchived()?View.VISIBLE:View.GONE);
                    cardView.setOnClickListener(this);
                    break;
            }
            // Asks for the row to be redrawn after a 1 ms delay instead of during the current
            // bind.
            cardView.postInvalidateDelayed(1);

            presenceIcon.set(srd.getPresence());
            subtitle.setText(getSubtitle(srd));
            // Either this row's own id matches the loading ids, or all cross-org dial hints are
            // loading.
            boolean showSpinner = isLoading || (isLoadingDialHint && isDialHintCrossOrg);
            spinner.setVisibility(showSpinner ? View.VISIBLE:View.GONE);

            // While a row is loading, its forwarding mark is hidden. Otherwise it shows selected
            // when the owner's stored uid or conversation id matches this row. Because
            // String.matches is used, the stored value is read as a regular expression that must
            // match the whole uid or id.
            if(adapter.searchViewMode == SearchView.SearchViewMode.FORWARD_MESSAGE){
                if(showSpinner)
                    forwardingTargetFrame.setVisibility(View.GONE);
                else {
                    forwardingTargetFrame.setVisibility(View.VISIBLE);

                    if (adapter.owner.forwardingTargetConvUid != null && adapter.owner.forwardingTargetConvUid.matches(user_uid)) {
                        forwardingTargetSelected.setVisibility(View.VISIBLE);
                        forwardingTargetUnselected.setVisibility(View.GONE);
                    } else if (adapter.owner.forwardingTargetConvId != null && adapter.owner.forwardingTargetConvId.matches(convID)) {
                        forwardingTargetSelected.setVisibility(View.VISIBLE);
                        forwardingTargetUnselected.setVisibility(View.GONE);
                    }else{
                        forwardingTargetUnselected.setVisibility(View.VISIBLE);
                        forwardingTargetSelected.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Returns a message preview when there is one. Otherwise the text depends on the result
         * type and avatar type, and types not handled by the switch return null.
         */
        private String getSubtitle(OmniWrapData srd){
            switch (srd.getResultType()){

                case CONTACT_TYPE_IM_CONVERSATION: {
                    if(srd.avatarData.type == MessageTypes.ContactEntityType.USER){ // is 1:1
                        String P = srd.getMessagePreview();
                        if(P != null) return P; // if there is a message, show that
                        return getSubtitleForUser(srd); // else show the user's details
                    }else if(srd.avatarData.type == MessageTypes.ContactEntityType.IM_GROUP){
                        String P = srd.getMessagePreview();
                        if(P != null) return P; // if there is a message, show that
                        // The group is public when its PUBLIC flag bit is set. A public group
                        // shows its description first, then a member count. Non-public groups show
                        // the not-member text.
                        if((srd.ecapiData.flags & MessageTypes.ImConversationFlags.PUBLIC.getVal()) != 0){
                            if(srd.ecapiData.description !=null && !srd.ecapiData.description.isEmpty()) return srd.ecapiData.description;
                            // The count is shown when positive, and always in JOIN_GROUP. For
                            // example, 1 gives the singular text, 5 gives the plural text with 5,
                            // and 0 outside JOIN_GROUP falls back to the not-member text.
                            if(srd.ecapiData.active_member_count > 0 || adapter.getSearchViewMode() == SearchView.SearchViewMode.JOIN_GROUP){
                                if(srd.ecapiData.active_member_count == 1) return ApplicationBreeze2.getStr(R.string.group_members_1);
                                return ApplicationBreeze2.getStr(R.string.group_members_n, srd.ecapiData.active_member_count);
                            }else{
                                return ApplicationBreeze2.getStr(R.string.messages_notMember_preview);
                            }
                        }else{
                            return ApplicationBreeze2.getStr(R.string.messages_notMember_preview);
                        }
                    }else{
                        String P = srd.getMessagePreview();
                        if(P != null) return P; // if there is a message, show that
                        return "";
                    }
                }
                case CONTACT_TYPE_GLOBAL:
                case CONTACT_TYPE_PERSONAL:{
                    return getSubtitleForUser(srd);
                }
                case CONTACT_TYPE_DIALSTRING:
                    // Dial hints are labelled by avatar type: voice, meeting, duologue, or video
                    // for anything else. The duologue text depends on whether a selection mode is
                    // active.
                    if(srd.avatarData.type == MessageTypes.ContactEntityType.DIALHINT_PSTN)
                        return ApplicationBreeze2.getStr(R.string.searchResults_dial_voice);
                    else if(srd.avatarData.type == MessageTypes.ContactEntityType.DIALHINT_CONFERENCE)
                        return ApplicationBreeze2.getStr(R.string.searchResults_dial_meeting);
                    else if(srd.avatarData.type == MessageTypes.ContactEntityType.DIALHINT_DUOLOGUE) {
                        if(adapter.getSelectionMode() == SelectionMode.NONE)
                            return ApplicationBreeze2.getStr(R.string.searchResults_startCommunicating);
                        else
                            return ApplicationBreeze2.getStr(R.string.searchResults_addExternalMember);
                    }
                    else
                        return ApplicationBreeze2.getStr(R.string.searchResults_dial_video);
            }
            return null;
        }

        /**
         * A result that matched by name shows its preview, then its email. Otherwise the first
         * match reason found is used, in this order: internal number, email, then mobile, work,
         * home and external numbers. For example, a mask with EMAIL and NUMBER_MOBILE yields the
         * email.
         */
        private String getSubtitleForUser(OmniWrapData srd){
            if(srd.matchesName()) {
                String P = srd.getMessagePreview();
                if(P != null) return P; // if there is a message, show that
                // isEmpty is called on the email, so a name-matched entry must have a non-null
                // email.
                if(!srd.ecapiData.email.isEmpty()) return srd.ecapiData.email;
            }
            if(srd.matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.NUMBER_INTERNAL)) return srd.ecapiData.number.display_number;
            if(srd.matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.EMAIL)) return srd.ecapiData.email;
            if(srd.matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.NUMBER_MOBILE)) return srd.getDisplayNumber(Ecapi.ECAPIContactNumberType.MOBILE);
            if(srd.matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.NUMBER_WORK)) return srd.getDisplayNumber(Ecapi.ECAPIContactNumberType.WORK);
            if(srd.matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.NUMBER_HOME)) return srd.getDisplayNumber(Ecapi.ECAPIContactNumberType.HOME);
            if(srd.matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.NUMBER_EXTERNAL)) return srd.getDisplayNumber(Ecapi.ECAPIContactNumberType.UNKNOWN);
            return "";
        }

        /**
         * Called from onViewRecycled so that avatar resources are released before the holder is
         * bound to another entry.
         */
        public void onRecycle() {
            avatarViews.cleanup();
        }
    }
}
