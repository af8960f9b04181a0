/*
 * Runs the chat screen for one instant-message conversation, extending the base conversation
 * screen with a custom toolbar, a meet-now header, a call banner and call or meeting actions.
 * Start-up reads saved state or intent extras through processBundle, which can start the automatic
 * creation of a one-to-one conversation from a contact user UID. Each cache update in
 * onCacheUpdated rebuilds the title, subtitle, external-organisation card, verified badge, avatar
 * and meeting header. State updates and call-timer ticks refresh the call banner. CallTimeTracker
 * is subscribed only between onStart and onStop. Clicks from the toolbar, avatar and dialogs go
 * through handleClick to openInfo, joinMeeting, call or the CallMeetDialog overlay.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.CallMeetDialog;
import com.torretia.breeze2.ui.helpers.ContactStatus;
import com.torretia.breeze2.ui.helpers.CreateDuologueWithUID;

/**
 * Receives the results of automatic conversation creation and the ticks of the shared call timer
 * through the two implemented interfaces, besides the hooks of the base conversation screen.
 */
public class ConversationActivity extends BaseConversationActivity implements CreateDuologueWithUID.Callback, CallTimeTracker.CallTimeCallback {
    // -- Extras --
    /** Name of boolean extra "auto-create duologue with UID"*/
    public static final String xtraAutoCreateDuologue = "xautoCreateDuologue";
    /**
     * When true, a back press moves the whole task to the background and finishes, instead of the
     * base back behaviour. It is read in innerProcessBundle and written back in
     * onSaveInstanceState, so it survives recreation.
     */
    public static final String xtraSwitchTaskOnBack = "switchTaskOnBack";
    /**
     * When true, processBundle opens the conversation detail page straight away for the current
     * convID.
     */
    public static final String xtraCreateGroup = "createGroup";

    // -- UI elements --
    private View meetNowHeader;
    /**
     * Banner for an ongoing call. It starts GONE and is shown or hidden by the base
     * updateCallBanner on every state update and timer tick.
     */
    private View callBanner;
    /**
     * Expanded help area of the meeting header, toggled together with the icon of
     * meetNowMoreButton in handleClick.
     */
    private View meetNowMoreLayout;
    private ImageView callToolbarIcon;
    private ImageView meetNowMoreButton;
    /**
     * Overlay holding the call-type and meeting dialogs. It is hidden at creation, after any
     * dialog choice, and on back press when it reports the press as handled.
     */
    private CallMeetDialog callMeetDialog;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    /**
     * Used instead of toolbarSubtitle when the conversation involves another organisation. Only
     * one of plain subtitle, external card or verified badge is made visible at a time.
     */
    private TextView toolbarExternalSubtitle;
    private TextView toolbarTorretiaVerifiedBadgeText;
    private TextView meetNowNumber;
    private TextView callBannerText;
    private TextView callBannerTime;
    private View toolbarExternalCard;
    private View toolbarTorretiaVerifiedBadge;

    /**
     * Avatar helper bound to the toolbar layout; onDestroy calls its cleanup.
     */
    private AvatarViews toolbarAvatar;

    /**
     * Non-null only while automatic conversation creation is pending. While set, state updates
     * trigger retries and the spinner is requested; onAutoCreateDuologueFailed clears it.
     */
    private CreateDuologueWithUID autoCreateDuologueWithUID;
    /**
     * Latch so the creation failure error is shown at most once, for example when both the 5
     * second timeout and the helper report failure.
     */
    private boolean autoCreateDuologueFailed;

    /**
     * The other user's UID in a one-to-one conversation. It comes from the "xcontactUserUID"
     * bundle key or is picked up from the cached detail. It may stay null, which stops joinMeeting
     * from offering the call dialog when convID is also empty.
     */
    private String contactUserUID;
    private boolean switchTaskOnBack;

    /**
     * Tells the shared listener base that this screen is the conversation screen.
     */
    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.CONVERSATION;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Setup UI

        meetNowHeader = findViewById(R.id.immessages_header_meet_now);
        // Hidden until onCacheUpdated finds a conference dial number for this conversation.
        meetNowHeader.setVisibility(View.GONE);

        // Cut down meet header, for now
        findViewById(R.id.conference_id).setVisibility(View.GONE);
        findViewById(R.id.conference_time).setVisibility(View.GONE);

        meetNowNumber = findViewById(R.id.conference_help_expanded_room_text);
        // Cleared here and filled with the localised dial text once a conference number is known.
        meetNowNumber.setText("");
        meetNowMoreButton = findViewById(R.id.conference_more);
        // The header starts collapsed, so the expand-more icon matches the GONE state of
        // meetNowMoreLayout below; handleClick swaps both together.
        meetNowMoreButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_black_expand_more, getTheme()));
        meetNowMoreButton.setVisibility(View.VISIBLE);
        meetNowMoreLayout = findViewById(R.id.conference_help_expanded);
        meetNowMoreLayout.setVisibility(View.GONE);

        // The join button goes through handleClick to joinMeeting, the same path as the toolbar
        // call icon.
        findViewById(R.id.conference_join).setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar's own title is blanked with a single space; the visible title is the
            // custom toolbarTitle view filled in onCacheUpdated.
            actionBar.setTitle(" ");
            actionBar.setElevation(0);
        }

        // Saved instance state takes priority. The launching intent's extras are processed only
        // when processBundle returns false for the saved bundle, which happens whenever the base
        // class rejects that bundle.
        if (!processBundle(savedInstanceState, true)) {
            processBundle(getIntent().getExtras(), false);
        }

        callToolbarIcon = findViewById(R.id.immessages_toolbar_call);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // View.setTooltipText exists only from API 26, hence the version check here and at
            // every other tooltip.
            callToolbarIcon.setTooltipText(ApplicationBreeze2.getStr(R.string.messages_callMenu_title));
        }
        callToolbarIcon.setOnClickListener(this);
        // Runs after bundle processing, so the conversation type is already known. It is re-run on
        // type changes and on every cache update, because permissions and meeting status can
        // change.
        setCallToolbarIcon();
        toolbarTitle = findViewById(R.id.immessages_toolbar_title);
        toolbarSubtitle = findViewById(R.id.immessages_toolbar_subtitle);
        toolbarExternalCard = findViewById(R.id.immessages_toolbar_external_card);
        toolbarExternalSubtitle = findViewById(R.id.immessages_toolbar_external_subtitle);
        toolbarTorretiaVerifiedBadge = findViewById(R.id.immessages_toolbar_torretia_verified_badge);
        toolbarTorretiaVerifiedBadgeText = findViewById(R.id.immessages_toolbar_torretia_verified_badge_text);

        // Clicks on the avatar's inner views reach handleClick, which treats every avatar element
        // id like the info button.
        toolbarAvatar = new AvatarViews(findViewById(R.id.immessages_toolbar_layout), AvatarViews.Size.LIST);
        View toolbarInfoButton = findViewById(R.id.immessages_toolbar_info);
        toolbarInfoButton.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            toolbarInfoButton.setTooltipText(ApplicationBreeze2.getStr(R.string.details_tooltip));
        }
        toolbarAvatar.setOnClickListener(this);

        callMeetDialog = new CallMeetDialog(getWindow().getDecorView());
        // Both dialogs start hidden so the overlay does not cover the conversation on first
        // display.
        callMeetDialog.makeDialogsInvisible();

        callBanner = findViewById(R.id.immessages_call_banner);
        callBannerText = findViewById(R.id.immessages_call_banner_text);
        callBannerTime = findViewById(R.id.immessages_call_banner_time);
        callBanner.setVisibility(View.GONE);
        callBanner.setOnClickListener(this);
    }

    /** Choose the call toolbar icon based on the conversation type
     * and whether it's a meeting duologue or not */
    private void setCallToolbarIcon() {
        // Any conversation type other than these three leaves the icon as it was. A one-to-one
        // conversation always shows the icon, as a meeting icon for a meeting duologue and a phone
        // icon otherwise. For example, a group whose permitted actions lack MEET_NOW gets GONE, so
        // no meeting can be started from the toolbar.
        switch(getConvType())  {
            case DUOLOGUE:
                if (isMeetingDuologue()) {
                    callToolbarIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_white_custom_meeting, getTheme()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        callToolbarIcon.setTooltipText(ApplicationBreeze2.getStr(R.string.group_videoMeeting_tooltip));
                    }
                }
                else {
                    callToolbarIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_black_call, getTheme()));
                }
                callToolbarIcon.setVisibility(View.VISIBLE);
                break;
            case GROUP:
            case CHANNEL:
                callToolbarIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_white_custom_meeting, getTheme()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    callToolbarIcon.setTooltipText(ApplicationBreeze2.getStr(R.string.group_videoMeeting_tooltip));
                }

                boolean canCall = convPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_MEET_NOW);
                callToolbarIcon.setVisibility(canCall ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toolbarAvatar.cleanup();
    }

    /**
     * Returns false only when the base class rejects the bundle, and true otherwise. Auto-creation
     * and group opening are handled only after the base class has filled convID from the bundle.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean processBundle(final Bundle bundle, final boolean fromSavedInstance) {
        if (!super.processBundle(bundle, fromSavedInstance)){
            return false;
        }

        // Auto-creation starts only when the bundle asks for it and no conversation ID exists yet.
        // A missing contact UID is only logged, and creation still starts.
        if ((convID == null || convID.isEmpty()) && bundle.getBoolean(xtraAutoCreateDuologue, false)) {
            if (contactUserUID == null) {
                log("Unable to create duologue with no user UID");
            }
            log("Auto-create duologue...");
            // The helper reports back through this activity's callback methods and is given
            // CREATE_ATTEMPTS, which is 10, as its attempt count.
            autoCreateDuologueWithUID = new CreateDuologueWithUID(this, CREATE_ATTEMPTS, false);

            autoCreateDuologueWithUID.create();

            autoCreateDuologueWithUID.retry();

            // Five seconds later onAutoCreateDuologueFailed(null) runs. It does nothing if a
            // convID arrived, if failure was already handled, or if the screen is not resumed;
            // otherwise it shows the disconnected error and then leaves the screen.
            showSpinnerSoon();
            // Give up if the duologue hasn't appeared after a while
            getTempHandler().postDelayed(() -> onAutoCreateDuologueFailed(null), 5*1000);
        }

        // getBoolean defaults to false, so the detail page opens only when the extra is present
        // and true.
        boolean openingGroup = bundle.getBoolean(xtraCreateGroup);
        if(openingGroup) {
            this.switchIMConvDetail(convID, "", openingGroup, true);
        }

        return true;
    }

    @Override
    protected void innerProcessBundle(final Bundle bundle, final boolean fromSavedInstance) {
        super.innerProcessBundle(bundle, fromSavedInstance);
        switchTaskOnBack = bundle.getBoolean(xtraSwitchTaskOnBack, false);
    }

    @Override
    protected boolean checkNoConvID(final Bundle bundle) {
        contactUserUID = bundle.getString("xcontactUserUID");
        if (!convID.isEmpty()) {
            return true;
        }

        // An empty UID or a non-duologue type with a UID only produces warnings; neither changes
        // the result.
        if (contactUserUID != null) {
            if (contactUserUID.isEmpty()) {
                logw("contactUserUID is not null but is empty!");
            }
            if (getConvType() != MessageTypes.ImConversationType.DUOLOGUE) {
                logw("conversation has contactUserUID but is not DUOLOGUE, instead it is a " + getConvType());
            }
            log("Contact user UID is " + contactUserUID);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        if (contactUserUID != null && !contactUserUID.isEmpty()) {
            b.putString("xcontactUserUID", contactUserUID);
        }

        b.putBoolean(xtraSwitchTaskOnBack, switchTaskOnBack);

        log("Saved instance state:\n" + dumpBundleRedacted(b));
    }

    @Override
    protected void updateStateInner(boolean delta) {
        // If SDK is now up, and we have a request to autoCreateDuologueWithUID
        if (this.autoCreateDuologueWithUID != null && this.phoneState != null && this.phoneState.setup.evsip_connected) {
            log("Trying again with autoCreateDuologue...");
            this.autoCreateDuologueWithUID.retry();
        }

        super.updateStateInner(delta);
        // The banner is refreshed after the base update, on both delta and full updates.
        updateCallBanner();
    }

    protected void updateCallBanner() {
        // Delegates to the base-class helper with this screen's three banner views.
        updateCallBanner(callBanner, callBannerText, callBannerTime);
    }

    @Override
    public void updateCallTimers() {
        updateCallBanner();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Subscribe to call timers
        CallTimeTracker.getInstance().subscribe(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unsubscribe from call timers
        CallTimeTracker.getInstance().unsubscribe(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logClick(item.getItemId());

        switch (item.getItemId()) {
            case R.id.menu_action_details:
                if (openInfo()) {
                    return true;
                }
                break;

            case R.id.menu_action_call:
                if (joinMeeting()) {
                    return true;
                }
                break;

            default:
                loge("unknown menu item! " + item);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A one-to-one conversation opens the contact detail page with the contact UID and convID even
     * when convID is empty, which is only logged, and returns true. Every other type opens the
     * conversation detail page with the current title and returns false.
     */
    private boolean openInfo() {
        switch(getConvType())  {
            case DUOLOGUE:
                if (convID.isEmpty()) {
                    log("Cannot open detail page without a conversation ID");
                }

                switchContactDetail(contactUserUID, convID, true, true);
                return true;

            case GROUP:
            case CHANNEL:
            default:
                String convTitle = getConvTitle();
                switchIMConvDetail(convID, convTitle, false, true);
                break;

        }
        return false;
    }

    /**
     * Keeps the call icon in step when the base class learns a different conversation type.
     */
    @Override
    protected void onConvTypeChanged() {
        // Conversation type changed - update the call toolbar icon
        setCallToolbarIcon();
    }

    /**
     * Returns true for every one-to-one conversation, whatever happened. A meeting duologue starts
     * a video call directly; otherwise the call-type dialog appears only if a convID or contact
     * UID is known. For groups, missing detail returns true with no action, and a non-active
     * member returns false.
     */
    private boolean joinMeeting() {
        switch(getConvType())  {
            case DUOLOGUE:
                if (isMeetingDuologue()) {
                    call(false);
                } else if (!convID.isEmpty() || (contactUserUID != null && !contactUserUID.isEmpty())) {
                    callMeetDialog.makeCallDialogVisible();
                } else {
                    logw("can't fetch detail for convID " + convID + " , contactUserUID is empty!");
                }
                return true;
        }

        IMConversationDetail details = getIMConversationDetail();
        if (details == null || details.conversationData == null) {
            // TODO Fetch from server?
            return true;
        }
        if (!isActiveMember()) {
            return false;
        }

        // A group with a conference dial number either returns to the call already dialling that
        // same number through launchCall or dials the conference by its id. Without a number, the
        // meeting dialog asks how to meet.
        if (details.conversationData.ecapiData.conference != null && !details.conversationData.ecapiData.conference.dn.isEmpty()) {
            ECAPIPhoneState.Calls.Call meetCall = phoneState.getCallPreMeeting();
            if (meetCall != null && meetCall.conference_dn != null && meetCall.conference_dn.equals(details.conversationData.ecapiData.conference.dn)) {
                // Already dialling the conference number? Call instance.
                launchCall(this);
            } else {
                // Call conference
                switchCallDialConference(details.conversationData.ecapiData.conference.id);
            }
        } else {
            // Ask how to meet
            callMeetDialog.makeMeetingDialogVisible();
        }
        return true;
    }

    @Override
    public void onCacheUpdated(final IMConversationDetail data) {
        if (data == null || data.conversationData == null) {
            loge("got null data for convID! " + convID);
            return;
        }
        super.onCacheUpdated(data);

        // Handle contact UID change if this is a duologue...
        if (getConvType() == MessageTypes.ImConversationType.DUOLOGUE) {
            // A contact UID already known is kept. The cached one is adopted only to fill a null
            // or empty value, which lets later calls and the info page work for conversations
            // opened without a UID.
            if ((contactUserUID == null || contactUserUID.isEmpty()) && data.other.user_uid != null && !data.other.user_uid.isEmpty()) {
                contactUserUID = data.other.user_uid;
                log("Picked up user_uid from duologue im_detail: \"" + contactUserUID + "\"");
            }
        }

        // The toolbar block is skipped while toolbarTitle is unset; avatar and meeting header
        // still update below.
        if (toolbarTitle != null) {
            if (!data.title.isEmpty()) {
                toolbarTitle.setText(StateDecorator.localizeName(data.title));
            } else {
                toolbarTitle.setText(R.string.messages_title);
            }

            String subtitle = generateSubtitle(data);

            log("Generated subtitle: " + Logger.redact(subtitle));
            // Picks one of four layouts. A left group hosted elsewhere shows the external label. A
            // non-empty subtitle with cross-org members and nobody typing shows the badge or
            // external card. Any other non-empty subtitle is shown plainly. An empty or null
            // subtitle hides all three with GONE. INVISIBLE keeps layout space, GONE collapses it.
            if (data.isLeftGroup() && data.hosted_in_another_org) {
                toolbarExternalSubtitle.setText(ApplicationBreeze2.getStr(R.string.messages_externalGroup_label));
                toolbarExternalSubtitle.setVisibility(View.VISIBLE);
                toolbarExternalCard.setVisibility(View.VISIBLE);
                toolbarSubtitle.setVisibility(View.INVISIBLE);
                toolbarTorretiaVerifiedBadge.setVisibility(View.INVISIBLE);
            } else if (subtitle != null && !subtitle.isEmpty()) {
                // Typing indicators take priority: while anyone is typing, the plain subtitle
                // carrying the typing text is shown even in cross-org conversations.
                if (!data.isLeftGroup() && data.typing.size() == 0 && data.has_cross_org_members) {
                    if (data.showTorreTiaVerifiedBadge()) {
                        toolbarExternalCard.setVisibility(View.INVISIBLE);
                        toolbarSubtitle.setVisibility(View.INVISIBLE);
                        toolbarTorretiaVerifiedBadge.setVisibility(View.VISIBLE);
                        // The badge text is replaced only with a non-empty organisation name;
                        // otherwise the badge keeps its previous text.
                        if (data.other.org_name != null && !data.other.org_name.isEmpty()) {
                            toolbarTorretiaVerifiedBadgeText.setText(data.other.org_name);
                        }
                    } else if (data.isDuologue()) {
                        toolbarExternalSubtitle.setText(ApplicationBreeze2.getStr(R.string.messages_subtitle_externalUser, subtitle));
                        toolbarExternalSubtitle.setVisibility(View.VISIBLE);
                        toolbarExternalCard.setVisibility(View.VISIBLE);
                        toolbarSubtitle.setVisibility(View.INVISIBLE);
                        toolbarTorretiaVerifiedBadge.setVisibility(View.INVISIBLE);
                    } else if (data.isGroup()) {
                        String subtitleText;
                        // member_count is cast to int and bounds the member indices the iterator
                        // walks.
                        MyActiveMembersIterator activeMembersIterator = new MyActiveMembersIterator((int) data.member_count);
                        if (data.hosted_in_another_org) {
                            subtitleText = ApplicationBreeze2.getStr(R.string.messages_subtitle_externalGroup, activeMembersIterator.countActiveMembers());
                        } else if (activeMembersIterator.countActiveExternalMembers() == 1) {
                            subtitleText = ApplicationBreeze2.getStr(R.string.group_members_n_external_1, activeMembersIterator.countActiveMembers());
                        } else {
                            subtitleText = ApplicationBreeze2.getStr(R.string.group_members_n_externals_n, activeMembersIterator.countActiveMembers(), activeMembersIterator.countActiveExternalMembers());
                        }
                        toolbarExternalSubtitle.setText(subtitleText);
                        toolbarExternalSubtitle.setVisibility(View.VISIBLE);
                        toolbarExternalCard.setVisibility(View.VISIBLE);
                        toolbarSubtitle.setVisibility(View.INVISIBLE);
                        toolbarTorretiaVerifiedBadge.setVisibility(View.INVISIBLE);
                    }
                } else {
                    toolbarSubtitle.setText(subtitle);
                    toolbarSubtitle.setVisibility(View.VISIBLE);
                    toolbarExternalCard.setVisibility(View.INVISIBLE);
                    toolbarTorretiaVerifiedBadge.setVisibility(View.INVISIBLE);
                }
            } else {
                toolbarSubtitle.setVisibility(View.GONE);
                toolbarExternalCard.setVisibility(View.GONE);
                toolbarTorretiaVerifiedBadge.setVisibility(View.GONE);
            }
        }

        // The avatar is refreshed on every valid update, even when the toolbar block is skipped.
        toolbarAvatar.set(data.conversationData.avatarData);

        // The header is shown only for a non-empty conference dial number, which is formatted into
        // the dial text; otherwise it is hidden again.
        if (data.conversationData.ecapiData.conference != null && !data.conversationData.ecapiData.conference.dn.isEmpty()) {
            meetNowHeader.setVisibility(View.VISIBLE);
            String mdt = ApplicationBreeze2.getStr(R.string.messages_meetingBar_room_dial_text, data.conversationData.ecapiData.conference.dn);
            meetNowNumber.setText(mdt);
        } else {
            meetNowHeader.setVisibility(View.GONE);
        }
        // Re-evaluates the call icon against the newly cached conversation.
        setCallToolbarIcon();
    }

    private String generateSubtitle(IMConversationDetail detail) {
        // Returns null for any other conversation type, which makes onCacheUpdated hide all
        // subtitle views.
        switch(getConvType()) {
            case DUOLOGUE:
                return ContactStatus.generateSubtitleDuologue(detail);

            case GROUP:
            case CHANNEL:
                // A private group the user has left shows only the private-group label, ahead of
                // typing or member information.
                if (detail.isLeftPrivateGroup()) {
                    return ApplicationBreeze2.getStr(R.string.group_type_private_label);
                }
                if (detail.typing.size() > 0) {
                    // With exactly one typist whose member data is cached, the subtitle names them
                    // and marks them if they are from another organisation. Otherwise, for example
                    // with 3 typists, only the count 3 is used. Typing entries are member indices
                    // passed to getMemberData.
                    if (detail.typing.size() == 1) {
                        IMMemberData fromMemberData = getMemberData((long) detail.typing.get(0));
                        if (fromMemberData != null) {
                            return ContactStatus.generateSubtitleGroupTyping(fromMemberData.ecapiData.first_name,
                                    fromMemberData.ecapiData.from_another_org);
                        }
                    }
                    return ContactStatus.generateSubtitleGroupTyping(detail.typing.size());
                } else {
                    // With no one typing, the group subtitle is built from the active member names
                    // and counts provided by a fresh iterator.
                    return ContactStatus.generateSubtitleGroup(new MyActiveMembersIterator((int) detail.member_count));
                }
        }
        return null;
    }

    /**
     * Walks member indices 0 to totalMembers-1 through getMemberData. The two count methods rescan
     * from the start on each call; nextActiveMemberName advances a cursor, so each use needs a
     * fresh instance.
     */
    private class MyActiveMembersIterator implements ContactStatus.ActiveMembersIterator {
        int totalMembers;
        int rawMemberIndex = 0;

        private MyActiveMembersIterator(int totalMembers) {
            this.totalMembers = totalMembers;
        }

        @Override
        public int countActiveMembers() {
            // A missing member at any index makes the whole count -1, meaning the cache is
            // incomplete. For example, with member_count 4 and index 2 not cached, the result is
            // -1, not a partial count.
            int activeMembers = 0;
            for (int i = 0; i < totalMembers; i++) {
                IMMemberData data = getMemberData(i);
                if (data == null) {
                    return -1;
                }
                if (data.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)) {
                    activeMembers++;
                }
            }
            return activeMembers;
        }

        @Override
        public String nextActiveMemberName() {
            // Returns the next active member's name and moves past it. It returns null at the end,
            // when a member is not cached, or when an active member has no ecapiData; in the last
            // two cases the cursor does not move.
            while(rawMemberIndex < totalMembers) {
                IMMemberData data = getMemberData(rawMemberIndex);
                if (data == null) {
                    return null;
                }
                if (data.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)) {
                    if (data.ecapiData == null) {
                        return null;
                    }
                    rawMemberIndex++;
                    return data.ecapiData.name;
                }
                rawMemberIndex++;
            }
            return null;
        }

        @Override
        public int countActiveExternalMembers() {
            int activeMembers = 0;
            for (int i = 0; i < totalMembers; i++) {
                IMMemberData data = getMemberData(i);
                if (data == null) {
                    return -1;
                }
                if (data.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)) {
                    // Counts members that are both active and from another organisation, with the
                    // same -1 rule for missing members.
                    if (data.ecapiData.from_another_org) {
                        activeMembers++;
                    }
                }
            }
            return activeMembers;
        }
    }

    @Override
    public void callVoicemail() {
        log("Calling voicemail");
        this.switchCallDialVoicemail();
    }

    @Override
    public void openLink(final String originalDataString, String dataString, boolean skipConfirm) {
        log("Open link: " + Logger.redact(originalDataString));
        if (originalDataString.startsWith("tel:")) {
            confirmCall(originalDataString.substring("tel:".length()), skipConfirm);
            return;
        } else {
            super.linkToWebURL(originalDataString);
        }
    }

    /**
     * With skipConfirm the number is dialled at once. Otherwise a confirmation dialog built with
     * the preference key messages_confirm_call_number asks first. Cancel does nothing, and the
     * positive button dials with different flags from the direct path.
     */
    private void confirmCall(final String number, boolean skipConfirm) {
        if (skipConfirm) {
            this.switchCallDial(number, true, false);
            return;
        }
        final String PREF_KEY = "messages_confirm_call_number";
        DialogBuilder builder = new DialogBuilder(this, PREF_KEY);
        builder.setPositiveButton(ApplicationBreeze2.getStr(R.string.android_messages_call_button), (dialog1, which) -> {
            // Revert to call tab with dialled number
            this.switchCallDial(number, false,false);
        });

        builder.setNegativeButton(ApplicationBreeze2.getStr(R.string.dialog_cancel), null);

        builder.setMessage(ApplicationBreeze2.getStr(R.string.android_messages_call_confirm_text, number));
        builder.show();
    }

    @Override
    protected boolean handleClick(int id) {
        if (id == R.id.immessages_toolbar_info
                // Clicking any of the avatar elements also opens info page
                || id == R.id.avatar_icon
                || id == R.id.avatar_backdrop
                || id == R.id.avatar_profile_picture
                || id == R.id.avatar_text) {
            openInfo();
            return true;
        }
        if (id == R.id.immessages_toolbar_call) {
            joinMeeting();
            return true;
        }
        if (id == R.id.conference_join) {
            joinMeeting();
            return true;
        }
        if (id == R.id.immessages_call_dialog_overlay) {
            callMeetDialog.makeDialogsInvisible();
            return true;
        }
        if (id == R.id.immessages_call_video) {
            callMeetDialog.makeDialogsInvisible();
            call(false);
            return true;
        }
        if (id == R.id.immessages_call_voice) {
            callMeetDialog.makeDialogsInvisible();
            call(true);
            return true;
        }
        if (id == R.id.immessages_meet_now) {
            callMeetDialog.makeDialogsInvisible();
            // Asks the phone API to start an immediate meeting for the current conversation ID.
            ECAPIcommands.actionIMMeetNow(convID);
            return true;
        }
        if (id == R.id.conference_more) {
            // Toggles the expanded help area and swaps the expand-more or expand-less icon to
            // match its new state.
            if (meetNowMoreLayout.getVisibility() == View.VISIBLE) {
                meetNowMoreLayout.setVisibility(View.GONE);
                meetNowMoreButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_black_expand_more, getTheme()));
            } else {
                meetNowMoreLayout.setVisibility(View.VISIBLE);
                meetNowMoreButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_black_expand_less, getTheme()));
            }
            return true;
        }
        return super.handleClick(id);
    }

    /**
     * Calls the other member of a one-to-one conversation by their member index; audioOnly true
     * means voice and false means video. No cached detail only logs. A cached detail that is not a
     * duologue throws IllegalStateException.
     */
    private void call(boolean audioOnly) {
        IMConversationDetail detail = getIMConversationDetail();
        if (detail != null) {
            if (detail.isDuologue()) {
                switchCallDialMember(convID, detail.other.index, audioOnly, true);
                return;
            }
            throw new IllegalStateException("Not a duologue - huh?!");
        }
        log("Cannot call yet");
        return;
    }

    // === Back press handling ===

    @Override
    public void innerBackPressed() {
        if (callMeetDialog.onBackPressed()) {
            // Back was handled by the call/meet dialog
            return;
        }

        if (switchTaskOnBack) {
            moveTaskToBack(true);
            finish();
        } else {
            super.innerBackPressed();
        }
    }

    // === Duologue creation ===
    // (for use by auto-create)

    @Override
    public void onAutoCreateDuologueFailed(ECAPIResponse res) {
        this.autoCreateDuologueWithUID = null;
        if (this.autoCreateDuologueFailed) {
            // Already failed
            return;
        }
        if (!this.convID.isEmpty()) {
            // No failure, we are open
            return;
        }

        if (!isActivityResumed()) {
            return;
        }

        // Remember that we've processed the fail
        this.autoCreateDuologueFailed = true;

        // Leave the activity once the error has been dismissed
        Runnable runnable = this::innerBackPressed;

        if (res != null) {
            // A server response produces its own error; a null response, as from the 5 second
            // timeout, shows the disconnected error. Both leave the screen through
            // innerBackPressed once dismissed.
            showError(res, runnable);
        } else {
            showErrorDisconnected(runnable);
        }
    }

    @Override
    protected boolean shouldEventuallyShowSpinner() {
        if (this.autoCreateDuologueWithUID != null && this.convID.isEmpty()) {
            log("Rendering spinner because waiting for duologue creation");
            return true;
        }
        return super.shouldEventuallyShowSpinner();
    }

    @Override
    public String getUserUID() {
        return contactUserUID;
    }

    /**
     * True only for a one-to-one conversation with no known contact UID.
     */
    private boolean isFake() {
        if (getConvType() == MessageTypes.ImConversationType.DUOLOGUE && (contactUserUID == null || contactUserUID.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Attempt count passed to the creation helper in processBundle.
     */
    static final int CREATE_ATTEMPTS = 10;
}
