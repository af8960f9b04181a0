/*
 * Drives a RecyclerView that shows a conversation's member list. Adapter position 0 is always the
 * header. When members are shown, count banners and members follow: the external banner and the
 * external members come first, then the internal banner and the internal members, and an optional
 * footer comes last. getItemViewType, onBindViewHolder and getItemId each turn an adapter position
 * into a sorted member index by subtracting the header and banner rows in the same way.
 * getItemViewType also sets numberOfCountBanners, which onBindViewHolder then reads. Row clicks
 * store the sorted index in selectedPosition, so the owner's context menu can read the chosen
 * member through getSelectedMemberData.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.activities.GroupDetail;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.Linkifier;
import com.torretia.breeze2.ui.helpers.PresenceIcon;

class IMConvMembersAdapter extends RecyclerView.Adapter<IMConvMembersAdapter.BaseViewHolder> {

    /**
     * Shared base so onCreateViewHolder can return any of the four row kinds; onRecycled is a
     * no-op hook that only ViewHolder overrides.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void onRecycled() {
        }
    }

    /**
     * Member row; position holds the member's sorted index, not its adapter position, and stays -1
     * until the first bind.
     */
    public static class ViewHolder extends BaseViewHolder implements View.OnClickListener {
        private final PresenceIcon presenceIcon;
        private final TextView name;
        private final TextView subtitle;
        private final View cardView;
        private final View tag;
        private final AvatarViews avatarViews;
        private final IMConvMembersAdapter adapter;
        private long position;

        public ViewHolder(final View itemView, final IMConvMembersAdapter parentAdapter) {
            super(itemView);
            adapter = parentAdapter;
            position = -1;
            // The adapter is already assigned above, because the owner's theme is read through it
            // here.
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.munsell, adapter.owner.getContext().getTheme()));
            name = (TextView) itemView.findViewById(R.id.search_result_name);
            subtitle = (TextView) itemView.findViewById(R.id.search_result_subtitle);
            avatarViews = new AvatarViews(itemView, AvatarViews.Size.LIST);
            avatarViews.setOnClickListener(this);
            // Hides the spinner that the shared search-result layout contains, since member rows
            // never load.
            itemView.findViewById(R.id.search_result_spinner).setVisibility(View.GONE);
            tag = itemView.findViewById(R.id.search_result_admin_tag);
            tag.setVisibility(View.GONE);
            cardView = itemView.findViewById(R.id.search_result_layout);
            cardView.setOnClickListener(this);
            ImageView statusView = (ImageView) itemView.findViewById(R.id.search_result_online_status);
            presenceIcon = new PresenceIcon(statusView, false);
        }

        @Override
        public void onClick(View v) {
            handleClicks(v);
        }

        /**
         * Records this row as the selection before any checks, so the owner sees the right member
         * even when no menu opens. Returns true only when the context menu is shown.
         */
        boolean handleClicks(View v) {
            adapter.onElementClick(position);
            IMConversationDetail convDetail = adapter.owner.getConversationDetail();
            IMMemberData memberData = adapter.getSelectedMemberData();
            // Both the conversation detail and the member list must be loaded before the admin and
            // pending flags below can be read.
            if (convDetail == null || memberData == null) {
                // Not loaded yet
                return false;
            }
            boolean youAreAdmin = adapter.owner.imConversation.hasSelfMemberFlag(MessageTypes.ImMemberFlags.ADMIN);
            boolean isPending = memberData.hasFlag(MessageTypes.ImMemberFlags.PENDING_ACCEPTANCE);
            boolean fromAnotherOrg = memberData.ecapiData.from_another_org;

            // Example: a pending member from another org, viewed by a non-admin, gets no menu and
            // false. The same member viewed by an admin gets the menu.
            if ((isPending) && fromAnotherOrg && !youAreAdmin) {
                // Nothing for non-admins to do on external people waiting to accept.

            } else {
                // Everything else has a context menu.
                cardView.showContextMenu();
                return true;
            }
            return false;
        }

        /**
         * pos must be the sorted index, because a later click passes it to getSorted through
         * onElementClick.
         */
        public void updateFromData(IMMemberData member, int pos) {
            String memberName = member.ecapiData.name;
            if (member.hasFlag(MessageTypes.ImMemberFlags.SELF)) {
                // For the current user, the plain name is replaced with a formatted "you" label
                // built from that name.
                memberName = ApplicationBreeze2.getStr(R.string.call_participants_youNamed_text, member.ecapiData.name);
            }
            name.setText(memberName);
            String subtitleText = member.ecapiData.email;
            if (member.hasFlag(MessageTypes.ImMemberFlags.PENDING_ACCEPTANCE)) {
                // A pending member's email is replaced with the awaiting-acceptance text.
                subtitleText = ApplicationBreeze2.getStr(R.string.group_memberList_pendingApprovalByMember_description);
            }
            subtitle.setText(subtitleText);
            position = pos;
            avatarViews.set(member.avatarData);
            // The admin tag is shown or hidden on every bind, because recycled rows keep the
            // previous member's state.
            tag.setVisibility(member.hasFlag(MessageTypes.ImMemberFlags.ADMIN) ? View.VISIBLE : View.GONE);
            presenceIcon.set(member.getPresence());
        }

        @Override
        public void onRecycled() {
            avatarViews.cleanup();
        }
    }

    /**
     * Takes a sorted member index from ViewHolder.position, not an adapter position.
     */
    private void onElementClick(long selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Returns the member's own index field, not the list position, or -1 when nothing is selected
     * or the index is out of range and getSorted gives null.
     */
    public long getSelectedMemberIndex() {
        IMMemberData df = imMembers.getSorted(selectedPosition);
        if (df == null) {
            return -1;
        } else {
            return df.ecapiData.index;
        }
    }

    public IMMemberData getSelectedMemberData() {
        return imMembers.getSorted(selectedPosition);
    }

    /**
     * Reads the flag from whichever member is currently selected.
     */
    private boolean isSelf() {
        return getSelectedMemberData().hasFlag(MessageTypes.ImMemberFlags.SELF);
    }


    /**
     * Kept when onCreateViewHolder builds it, so onDetailUpdated and isPublic can reach the header
     * without binding it.
     */
    HeaderViewHolder header;
    FooterViewHolder footer;
    IMMembers imMembers;
    LayoutInflater inflater;
    IMMembersScroller owner;
    /**
     * Sorted member index of the last clicked row.
     */
    long selectedPosition;
    /**
     * Set only by onDetailUpdated; getItemCount adds one footer row while it is true.
     */
    boolean showFooter;
    /**
     * Set only by onDetailUpdated; while false, getItemCount counts no banners or members.
     */
    boolean showMembers;
    GroupDetail.EditMode editMode;
    /**
     * Either 1 or 2. It is recomputed in getItemViewType from the current counts and read by
     * onBindViewHolder.
     */
    int numberOfCountBanners;

    IMConvMembersAdapter(IMMembersScroller owner) {
        this.owner = owner;
        // Starts with an empty member set, so the counts and getSorted calls work before the first
        // results arrive.
        this.imMembers = new IMMembers("");
        inflater = (LayoutInflater) owner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With stable ids, RecyclerView keys rows by getItemId, which gives a member's index field
        // and -1 for every other row.
        this.setHasStableIds(true);
    }

    /**
     * Reloads the member set from the request cache by newData's conversation id; newData's own
     * contents are not used.
     */
    public void resultsUpdated(IMMembers newData) {
        imMembers = (IMMembers) ECAPIRequestCache.get().getData(ECAPIRequestCache.ResponseType.IMMembers, newData.convID);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType must be one of the ordinals that getItemViewType returns, because it is used
        // directly as an index into values().
        switch (ScrollElementType.values()[viewType]) {
            case MEMBER: {
                View cardView = inflater.inflate(R.layout.element_search_result, parent, false);
                return new ViewHolder(cardView, this);
            }
            case HEADER: {
                View cardView = inflater.inflate(R.layout.element_member_list_header, parent, false);
                header = new HeaderViewHolder(cardView, owner);
                return header;
            }
            case FOOTER: {
                View cardView = inflater.inflate(R.layout.element_member_list_footer, parent, false);
                footer = new FooterViewHolder(cardView, owner, this);
                return footer;
            }
            case EXTERNAL_MEMBER_COUNT: {
                View cardView = inflater.inflate(R.layout.element_member_list_member_count, parent, false);
                // The count is set at creation from the current counts, and onBindViewHolder
                // refreshes it on every bind.
                return new MemberCountViewHolder(cardView, true, imMembers.getCountActive(), imMembers.getCountExternalActive());
            }
            case INTERNAL_MEMBER_COUNT: {
                View cardView = inflater.inflate(R.layout.element_member_list_member_count, parent, false);
                return new MemberCountViewHolder(cardView, false, imMembers.getCountActive(), imMembers.getCountExternalActive());
            }
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ScrollElementType.HEADER.ordinal();
        }
        // Later checks work on positions after the header.
        position--;
        int externalMembers = imMembers.getCountExternalActive();
        int totalMembers = imMembers.getCountActive();
        int internalMembers = totalMembers - externalMembers;
        // Example: 5 active and 2 external gives 3 internal and two banners. 5 active and 0
        // external, or 5 active and 5 external, gives one banner.
        if (externalMembers == 0) {
            numberOfCountBanners = 1;
        } else if (internalMembers > 0) {
            numberOfCountBanners = 2;
        } else {
            numberOfCountBanners = 1;
        }

        // When external members exist, the first banner counts them; otherwise it counts everyone
        // as internal.
        if (externalMembers > 0 && position == 0) {
            return ScrollElementType.EXTERNAL_MEMBER_COUNT.ordinal();
        }

        if (externalMembers == 0 && position == 0) {
            return ScrollElementType.INTERNAL_MEMBER_COUNT.ordinal();
        }

        // With two banners, the internal banner comes just after the external members. Example:
        // with 2 external, it is at position 3 here, which is adapter position 4.
        if (numberOfCountBanners == 2 && position == externalMembers + 1) {
            return ScrollElementType.INTERNAL_MEMBER_COUNT.ordinal();
        }

        // Example: 5 active and two banners puts the footer at 7 here, which is adapter position
        // 8.
        if (position == totalMembers + numberOfCountBanners) {
            return ScrollElementType.FOOTER.ordinal();
        }

        if (position < totalMembers + numberOfCountBanners) {
            return ScrollElementType.MEMBER.ordinal();
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        Logger.get().log(3, getClass().getName(), "onBindViewHolder(" + position +"), size=" + imMembers.getCountActive() );
        if (position == 0) {
            // header view
            return;
        }
        position--; // header
        // The footer check comes before the range check, so the footer position is not taken as
        // overrun.
        if (position == imMembers.getCountActive() + numberOfCountBanners) {
            // Footer view
            return;
        }

        if (position > imMembers.getCountActive() + numberOfCountBanners) {
            Logger.get().log(1, "SearchResultAdapter",
                    "onBindViewHolder: data.size is less it used to be!  size " + imMembers.data.size() + " pos " + position);
            return;
        }

        // The first row after the header is always a count banner; it is refreshed with the
        // current counts.
        if ( position == 0){
            ((MemberCountViewHolder) holder).onMemberCountUpdated(imMembers.getCountActive(), imMembers.getCountExternalActive());
            return;
        }
        position--;//member count

        // Example: 5 active and 2 external. Adapter position 4 becomes 3 after the header and 2
        // after the first banner, which equals the external count, so this is the internal banner.
        if ( position == imMembers.getCountExternalActive() && numberOfCountBanners == 2){
            ((MemberCountViewHolder) holder).onMemberCountUpdated(imMembers.getCountActive(), imMembers.getCountExternalActive());
            return;
        }

        // Continuing the example: adapter position 5 becomes 4, then 3, then 2 after this step, so
        // getSorted(2) gives the first internal member.
        if ( position > imMembers.getCountExternalActive() && numberOfCountBanners ==2) {
            // need to account for external and internal count banners
            position = position - 1;
        }

        ((ViewHolder) holder).updateFromData(imMembers.getSorted(position), position);
    }

    @Override
    public int getItemCount() {
        // Example: 5 active with 2 external, members and footer shown, gives 1 + 5 + 1 + 1 + 1 = 9
        // rows, with the footer at position 8.
        int overallSize = 1;  // as there is at least one header on first render.
        if (showMembers) {
            overallSize += imMembers.getCountActive(); //members
            if ( imMembers.getCountExternalActive() >0) {
                overallSize = overallSize + 1; //external count display
            }
            if (imMembers.getCountActive() > imMembers.getCountExternalActive()) {
                overallSize = overallSize + 1; //internal count display
            }
        }
        if (showFooter) {
            overallSize++;  //Footer
        }
        return overallSize;
    }

    @Override
    public long getItemId(int position) {
        if (position == 0) {
            // header view
            return -1;
        }
        position--;  // Account for the header
        // everything from here on is 1 index out as we have member counts as well as members.
        if (showMembers && position == 0) {   // the first member count banner is not a member
            return -1;
        }
        if (showMembers) {   // the first member count banner has taken up an index
            position = position - 1;
        }
        // The internal banner only exists when there are both external and internal members, which
        // matches the two-banner case in getItemViewType.
        if (showMembers && imMembers.getCountExternalActive() > 0 && imMembers.getCountActive() > imMembers.getCountExternalActive()) {
            if (position == imMembers.getCountExternalActive()) {   // the internal member count banner is not a member
                return -1;
            }
            if (position > imMembers.getCountExternalActive()) {
                position = position - 1;  // the member count for internal members has taken up an index
            }
        }

        // Example: 5 active with 2 external. Adapter position 3 becomes 2, then 1, which is below
        // 2, so the result is sorted member 1's index field. Adapter position 4 reaches 2 and
        // returns -1 for the internal banner.
        if (position < imMembers.getCountActive() && imMembers.getSorted(position) != null) {
            return imMembers.getSorted(position).ecapiData.index;
        }
        return -1;  // Not a member
    }


    /**
     * The new mode is only stored here; the full refresh rebinds all rows.
     */
    public void editModeChanged(GroupDetail.EditMode newMode) {
        this.editMode = newMode;
        notifyDataSetChanged();
    }

    public void onDetailUpdated(IMConversationDetail detail) {
        // The footer is only offered while the conversation is active.
        this.showFooter = detail.conversationData.isActive;
        // Members are hidden after leaving a private group, or after leaving a group hosted in
        // another org.
        this.showMembers = (!detail.isLeftGroup() || !detail.hosted_in_another_org) && !detail.isLeftPrivateGroup();

        // The header may not exist yet; if so, it gets its state when created, from the callback's
        // getters and later updates.
        if (header != null) {
            header.onDetailUpdated(detail);
        }
        notifyDataSetChanged();
    }

    public boolean isPublic() {
        // False until a header has been created.
        return header != null && header.isPublic;
    }

    /**
     * The header row. It routes taps on mute, privacy, add-members, message and meet to the
     * callback, and shows the topic with clickable links.
     */
    public static class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener, Linkifier.OnLinkClicked
            , View.OnLongClickListener {
        private final Linkifier linkifier;
        private final View addMembersSeparator;
        private final TextView textPublic;
        private final View viewPublic;
        private final SwitchCompat switchMute;
        private final HeaderFooterCallback cb;
        private final View addMembersView;
        private final TextView viewTopic;
        /**
         * The last link recorded through the setters below; a long press copies it.
         */
        private String clickedLinkSafe;
        private String clickedLinkOriginal;
        /**
         * Set by a long press and exposed through getInLongClick until setInLongClickFalse clears
         * it.
         */
        private boolean inLongClick;
        private boolean isPublic;
        private ImageView iconPublic;

        public HeaderViewHolder(View itemView, HeaderFooterCallback cb) {
            super(itemView);
            this.cb = cb;
            switchMute = (SwitchCompat) itemView.findViewById(R.id.imconv_detail_mute);
            switchMute.setOnClickListener(this);
            switchMute.setChecked(false);
            viewPublic = itemView.findViewById(R.id.imconv_detail_public);
            viewPublic.setOnClickListener(this);
            // The privacy row starts inert; setPublic enables it only for admins.
            viewPublic.setClickable(false);
            viewPublic.setFocusable(false);
            textPublic = (TextView) itemView.findViewById(R.id.imconv_detail_public_text);
            // Setup view entries
            setPublic(false);

            addMembersView = itemView.findViewById(R.id.imconv_detail_add_members);
            addMembersView.setOnClickListener(this);
            addMembersSeparator = itemView.findViewById(R.id.imconv_detail_add_members_separator);
            setIsAdmin(cb.isAdmin());

            // The linkifier must exist before updateTopic below, so the first topic is rendered
            // with links.
            linkifier = new Linkifier(this, true, R.color.opaque_bright_white);
            viewTopic = (TextView) itemView.findViewById(R.id.imconv_detail_topic);
            viewTopic.setOnTouchListener(linkifier);
            // Attaching any click listener makes the topic view clickable, even though taps here
            // do nothing.
            viewTopic.setOnClickListener((View v) -> {
                // Intentionally empty
            });
            viewTopic.setOnLongClickListener(this);
            updateTopic(cb.getTopic());

            itemView.findViewById(R.id.imconv_detail_message).setOnClickListener(this);
            itemView.findViewById(R.id.imconv_detail_meet).setOnClickListener(this);
        }

        private void updateTopic(String topic) {
            // A null or empty topic clears the text and removes the view from the layout.
            if (topic == null || topic.isEmpty()) {
                viewTopic.setText("");
                viewTopic.setVisibility(View.GONE);
            } else {

                if (linkifier != null) {
                    linkifier.setTextWithLinks(viewTopic, topic);
                } else {
                    viewTopic.setText(topic);
                }
                viewTopic.setVisibility(View.VISIBLE);
            }
        }


        private void setPublic(boolean isPublic) {
            //Enable the details button to show the public/private details dialog if the user is an admin
            this.isPublic = isPublic;
            // The label is refreshed on every detail update; clickability follows the callback's
            // admin answer at that moment.
            String publicText = isPublic ? ApplicationBreeze2.getStr(R.string.group_privacy_public) : ApplicationBreeze2.getStr(R.string.group_privacy_private);
            textPublic.setText(publicText);
            viewPublic.setClickable(cb.isAdmin());
            viewPublic.setFocusable(cb.isAdmin());
        }

        @Override
        public void onClick(View v) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId());
            if (v.getId() == R.id.imconv_detail_mute) {
                // Sends the switch's state after the tap has already toggled it.
                cb.setMute(switchMute.isChecked());
            } else if (v.getId() == R.id.imconv_detail_public) {
                cb.choosePrivacy();
            } else if (v.getId() == R.id.imconv_detail_add_members) {
                cb.onAddMembers();
            } else if (v.getId() == R.id.imconv_detail_message) {
                cb.onOpenChat();
            } else if (v.getId() == R.id.imconv_detail_meet) {
                cb.onMeet();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Copies only when a link was recorded; the press is still consumed and the flag is
            // still set when none was.
            if (clickedLinkOriginal != null) {
                cb.copyTextToClipboard(clickedLinkOriginal, clickedLinkSafe);
            }
            inLongClick = true;
            return true;
        }

        public void onDetailUpdated(IMConversationDetail detail) {
            // Mute state, privacy and topic all come from the same detail snapshot.
            switchMute.setChecked(detail.isMuted());
            setPublic(detail.isPublic());
            updateTopic(detail.description);
        }

        /**
         * Only admins see the add-members entry and its separator. This is set once at
         * construction from the callback.
         */
        public void setIsAdmin(boolean isAdmin) {
            // Show the add members button (+)
            if (isAdmin) {
                addMembersView.setVisibility(View.VISIBLE);
                addMembersSeparator.setVisibility(View.VISIBLE);
            } else {
                addMembersView.setVisibility(View.GONE);
                addMembersSeparator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLinkClicked(String originalURL, String safeURL) {
            cb.openLink(originalURL, safeURL);
        }

        @Override
        public int getViewBodyColor() {
            return ApplicationBreeze2.getColori(R.color.transparent);
        }

        @Override
        public int getViewSelectedBodyColor() {
            return ApplicationBreeze2.getColori(R.color.black_30);
        }

        @Override
        public boolean getInLongClick() { return inLongClick; }

        @Override
        public void setInLongClickFalse() { inLongClick = false; }

        @Override
        public void setClickedLinkOriginal(String clickedLinkOriginal) {
            this.clickedLinkOriginal = clickedLinkOriginal;
        }

        @Override
        public void setClickedLinkSafe(String clickedLinkSafe) {
            this.clickedLinkSafe = clickedLinkSafe;
        }

        @Override
        public String getExtraLoggingData() { return ": clicked link from group details"; }
    }

    /**
     * Banner row that shows either the external count or the internal count, depending on
     * isExternal.
     */
    public static class MemberCountViewHolder extends BaseViewHolder {
        private final boolean isExternal;
        private final TextView memberCountView;

        MemberCountViewHolder(View itemView, boolean isExternal, int activeCount, int externalCount) {
            super(itemView);
            this.isExternal = isExternal;
            memberCountView = (TextView) itemView.findViewById(R.id.imconvDetailMemberCount);
            onMemberCountUpdated(activeCount, externalCount);
        }

        public void onMemberCountUpdated(int activeCount, int externalCount) {
            // The internal count is the active total minus the externals. Example: 5 active and 2
            // external gives 3 internal.
            int memberCount = isExternal ? externalCount : activeCount - externalCount;
            // A zero count hides the text.
            boolean showView = memberCount > 0;
            memberCountView.setVisibility(showView ? View.VISIBLE : View.GONE);
            String text;
            if (memberCount == 1) {
                if (isExternal) {
                    text = ApplicationBreeze2.getStr(R.string.group_members_1_external);
                } else if (externalCount > 0) {
                    text = ApplicationBreeze2.getStr(R.string.group_members_1_internal);
                } else {
                    text = ApplicationBreeze2.getStr(R.string.group_members_1);
                }
            } else {
                if (isExternal) {
                    // Counts other than 1, including 0 on a hidden banner, use the plural strings
                    // formatted with the count.
                    text = ApplicationBreeze2.getStr(R.string.group_members_n_externals, memberCount);
                } else if (externalCount > 0) {
                    text = ApplicationBreeze2.getStr(R.string.group_members_n_internals, memberCount);
                } else {
                    text = ApplicationBreeze2.getStr(R.string.group_members_n, memberCount);
                }
            }

            memberCountView.setText(text);
        }
    }

    public static class FooterViewHolder extends BaseViewHolder implements View.OnClickListener {
        private final HeaderFooterCallback cb;
        private final IMConvMembersAdapter adapter;

        public FooterViewHolder(View itemView, HeaderFooterCallback cb, IMConvMembersAdapter adapter) {
            super(itemView);
            this.cb = cb;
            this.adapter = adapter;
            itemView.findViewById(R.id.imconv_detail_leave).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, id);
            if (id == R.id.imconv_detail_leave) {
                // True only in a group not hosted elsewhere that still has at least one external
                // member and exactly one internal member. Example: 4 active with 3 external gives
                // true; 4 active with 0 external gives false.
                boolean youWillBeTheLastInternalMember = (
                        !adapter.owner.imConversation.hosted_in_another_org   // This must be a non-external group
                                && adapter.imMembers.getCountExternalActive() > 0   // And there must be at least one EXTERNAL member still in the group
                                && (adapter.imMembers.getCountActive() - adapter.imMembers.getCountExternalActive() == 1)); // but we still need someone from the org to keep the group open
                cb.askLeaveConversation(youWillBeTheLastInternalMember);
            }

        }
    }
}
