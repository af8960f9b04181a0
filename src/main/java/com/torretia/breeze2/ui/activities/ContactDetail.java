/*
 * Shows one contact's profile screen around a ContactInfoFragment that this activity creates,
 * installs and gives a contact user UID and duologue ID. Those IDs come from saved state after
 * recreation, or else from the launching intent. The fragment reports back through the
 * FragmentListener callbacks, which fill the title, subtitle, verified badge, avatar, presence,
 * favourite star, mute switch and button labels. onClick reads the IDs back from the fragment to
 * open a conversation, place a call, favourite or mute. onCreate must have looked up the views
 * before any callback runs, because every callback writes into them.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.fragments.ContactInfoFragment;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.ContactStatus;
import com.torretia.breeze2.ui.helpers.PresenceIcon;
import com.torretia.breeze2.ui.helpers.animation.FABToggler;
import com.torretia.breeze2.ui.helpers.animation.LabelSquisher;

/**
 * Activity dedicated to allowing the user to interact with a single contact.
 * Most UI designed to act on the contact resulting from the retrieval of their data.
 * Hard-wired to a {@link ContactInfoFragment}.
 */

public class ContactDetail extends BaseInner implements View.OnClickListener, ContactInfoFragment.FragmentListener {

    /**
     * Keys for saved instance state: onSaveInstanceState writes the duologue ID, user UID and mode
     * ordinal under them, and onCreate reads them back.
     */
    private static final String bundleDuologueID = "duologueID";
    /**
     * Read in onCreate as an int; a value above zero puts the screen in FROM_ONE2ONE mode.
     */
    public static final String xtraFromDuologue = "xFromDuologue";
    public static final String xtraFromConvView = "xFromConvView";
    private static final String bundleUserUID = "UserUID";
    private static final String bundleMODE = "mode";

    /**
     * Stored in the bundle by ordinal, so reordering these constants would make restored state
     * pick the wrong mode. CONTACT_DETAIL is set whenever intent extras exist; FROM_ONE2ONE makes
     * the message button go back instead of opening a conversation.
     */
    public enum ProfileMode {
        CONTACT_DETAIL,
        FROM_ONE2ONE
    }

    /**
     * Shared avatar holder. onCreate makes it if it is null, and onValidConversationDetail and
     * onAvatarData update it. Its isConference result decides mute visibility and the call button
     * layout.
     */
    private AvatarData avatarData;
    private PresenceIcon presenceIcon;
    /**
     * Latest detail reported by the fragment. It stays null until the first
     * onValidConversationDetail, and onClick reads its title when it opens the conversation.
     */
    private IMConversationDetail IMConversationDetail;
    private ContactInfoFragment detailFragment;
    private View audioFrame;
    private View torretiaVerifiedBadge;
    private TextView torretiaVerifiedBadgeText;
    private TextView messageButtonText;
    private ImageView messageButtonImage;
    private TextView videoButtonText;
    private ProfileMode profileMode;

    private AvatarViews avatarViews;
    private LabelSquisher labelSquisher;
    private FABToggler fabToggler;

    protected View switchNotificationsLayout;
    protected SwitchMaterial switchNotifications;
    private CollapsingToolbarLayout collapsingToolbar;

    private TextView subtitleView;



    /**
     * True only when profileMode was set to FROM_ONE2ONE from a positive intent extra or from
     * restored state.
     */
    boolean isFromOne2OneMode(){
        return ((profileMode != null) && (profileMode == ProfileMode.FROM_ONE2ONE));
    }

    @Override
    public void onClick(View v) {
        // Each button and its text label share a case, so tapping either one runs the same action.
        int id = v.getId();

        logClick(id);

        switch (id) {
            case R.id.contact_detail_send_message:
            case R.id.contact_detail_send_message_label:
                // duologueID is dereferenced below without a null check, so an empty string is
                // what stands for "no conversation".
                final String duologueID = detailFragment.getDuologueID();
                final String userUID = detailFragment.getContactUserUID();

                // In this mode the message button only goes back and opens nothing new.
                if (isFromOne2OneMode()) {
                    this.innerBackPressed();
                    break;
                }

                // Three outcomes: an existing duologue is unhidden and opened; with no duologue
                // and no UID the tap is only logged; otherwise a one-to-one view is opened by user
                // UID. Both opening paths finish this activity.
                if (!duologueID.isEmpty()) {
                    String convTitle = null;
                    if (IMConversationDetail != null) {
                        convTitle = IMConversationDetail.title;
                    }

                    if (!duologueID.isEmpty()) {
                        ECAPIcommands.actionIMUnhideConversation(duologueID);
                    }

                    // The trailing -1 is passed as "no scroll index"; the title is null when no
                    // conversation detail has arrived yet.
                    switchIMConvView(duologueID, false, MessageTypes.ImConversationType.DUOLOGUE, userUID, convTitle, -1); // no scroll index
                    this.finish();
                } else if ((userUID == null) || userUID.isEmpty()) {
                    log("Cannot open messages page: no duologue and no user_uid");
                } else {
                    switchIMConvOne2One(userUID);
                    this.finish();
                }
                break;

            case R.id.contact_detail_call_video:
            case R.id.contact_detail_call_video_label:
                call(false);
                break;

            case R.id.contact_detail_call_voice:
            case R.id.contact_detail_call_voice_label:
                call(true);
                break;

            case R.id.avatar_backdrop:
            case R.id.avatar_profile_picture:
            case R.id.avatar_icon:
            case R.id.avatar_text:
            case R.id.avatar_online_status:
                // getLoadedTarget may return null when no avatar has loaded, and then the tap does
                // nothing.
                final String avatarIDorPath = avatarViews.getLoadedTarget();
                if (avatarIDorPath != null) {
                    switchDisplayAvatar(avatarIDorPath, false);
                }
                break;

            case R.id.contact_detail_star: {
                // Sends the inverse of the star's current state and then flips the star. Example:
                // star unset, so isSet() is false, actionIMFavorite(id, true) is sent and
                // setState(true, ...) follows. With no duologue the method returns without any
                // change.
                final String dlogID = detailFragment == null ? "" : detailFragment.getDuologueID();
                if (dlogID == null || dlogID.isEmpty()) {
                    return;
                }
                ECAPIcommands.actionIMFavorite(dlogID, !this.fabToggler.isSet());
                this.fabToggler.setState( !this.fabToggler.isSet(), true);
            }
            break;

            case R.id.contact_notifications_mute:
                // The switch has already flipped when the click arrives, so toggleMute reads the
                // new value.
                toggleMute();
                break;
        }
    }

    /**
     * Prefers the existing duologue, dialled with the other member's ID. Otherwise it falls back
     * to a raw dial number from the fragment, and if there is none it only logs.
     */
    private void call(boolean audioonly) {
        final String dlogID = detailFragment.getDuologueID();
        final long meshID = detailFragment.getOtherMember();

        if (dlogID != null && !dlogID.isEmpty()) {
            switchCallDialMember(dlogID, meshID, audioonly, true);
        } else {
            NumberWrap number = detailFragment.getUnknownDialNumber();
            if (number != null) {
                switchCallDial(number, audioonly, true, false);
            } else {
                log("No numbers to dial");
            }
        }
    }

    private void toggleMute() {

        // Like onClick, this treats the returned ID as non-null and uses empty to mean no
        // conversation exists.
        String tmpDUID = detailFragment.getDuologueID();

        if (tmpDUID.isEmpty()) {
            log(" I don't have a conversation id to mute!");
            return;
        }

        // Sends the switch's current checked state, not a toggle of server state.
        boolean newMute = switchNotifications.isChecked();
        ECAPIcommands.actionIMSetMuted(tmpDUID, newMute);
    }


    /**
     * IM-capable conversations get the "send message" label and chat icon; all others get the
     * "history" label and icon.
     */
    private void setHistoryButton(boolean IMcapable) {

        if (IMcapable) {
            messageButtonText.setText(ApplicationBreeze2.getStr(R.string.contact_sendMessage_button));
            messageButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_chat));
        } else {
            messageButtonText.setText(ApplicationBreeze2.getStr(R.string.contact_history_button));
            messageButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_history));
        }
    }

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.CONTACT;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        // The fragment is created and the transaction committed before setUIDs, so the fragment
        // object exists when the IDs are handed over.
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        detailFragment = new ContactInfoFragment();
        trans.replace(R.id.placeholder_contact, detailFragment);
        trans.commit();

        log("onCreate() 1");

        String userUID = "";
        String duologueID = "";

        Bundle extras = null;

        // Saved state takes precedence over intent extras. If neither is present, both IDs stay
        // empty and profileMode is not set.
        if (savedInstanceState != null) { // from rotation etc
            // Indexes values() with the ordinal stored by onSaveInstanceState.
            profileMode = ProfileMode.values()[savedInstanceState.getInt(bundleMODE)];
            userUID = savedInstanceState.getString(bundleUserUID);
            // The default "" makes a missing key give an empty string rather than null.
            duologueID = savedInstanceState.getString(bundleDuologueID, "");   // could be empty

        } else {
            extras = getIntent().getExtras();

            if (extras != null) {
                // May be null when the extra is absent; onClick checks for null before using it.
                userUID = extras.getString("xcontactUserUID");
                profileMode = ProfileMode.CONTACT_DETAIL;
                if (extras.getInt(xtraFromDuologue) > 0) {
                    profileMode = ProfileMode.FROM_ONE2ONE;
                }
                duologueID = extras.getString("xconvID", "");
            }
        }

        log("onCreate() 2");

        detailFragment.setUIDs(userUID, duologueID);

        collapsingToolbar = (CollapsingToolbarLayout) this.findViewById(R.id.contact_detail_collapsing_layout);

        collapsingToolbar.setTitle("");

        log("Creating avatar views");
        avatarViews = new AvatarViews(collapsingToolbar, AvatarViews.Size.LARGE);
        // Avatar data already present is applied. Otherwise an empty holder is made so later
        // callbacks can call set on it.
        if (avatarData != null) {
            log("Setting avatar views");
            avatarViews.set(avatarData);
            log("Set avatar views");
        } else {
            avatarData = new AvatarData();
        }

        // Taps on any avatar part go to the avatar cases in onClick.
        avatarViews.setOnClickListener(this);

        presenceIcon = new PresenceIcon((ImageView) this.findViewById(R.id.avatar_online_status), true);


        log("onCreate() 3");

        log("onCreate() 4");

        this.setSupportActionBar((Toolbar) findViewById(R.id.contact_detail_toolbar));
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.contact_detail_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_outline_24dp));

        log("onCreate() 5");

        getSupportActionBar().setTitle("");

        log("onCreate() 6");
        // The star uses the outlined drawable when unset and the filled one when set; its state
        // later drives the favourite command in onClick.
        fabToggler = new FABToggler(this,
                (FloatingActionButton) findViewById(R.id.contact_detail_star),
                R.drawable.ic_white_star_border,
                R.drawable.ic_white_star);

        log("onCreate() 7");
        switchNotifications = this.findViewById(R.id.contact_notifications_mute);
        // Unchecked until onValidConversationDetail reports the real mute state.
        switchNotifications.setChecked(false);
        switchNotificationsLayout = findViewById(R.id.contact_notifications_mute_layout);

        log("onCreate() 8");

        torretiaVerifiedBadge = findViewById(R.id.contact_detail_torretia_verified_badge);
        torretiaVerifiedBadgeText = findViewById(R.id.contact_detail_torretia_verified_badge_text);
        // Hidden until a conversation detail asks for the verified badge.
        torretiaVerifiedBadge.setVisibility(View.INVISIBLE);
        subtitleView = (TextView) this.findViewById(R.id.contact_detail_subtitle);


        findViewById(R.id.contact_detail_call_video).setOnClickListener(this);
        findViewById(R.id.contact_detail_call_voice).setOnClickListener(this);
        findViewById(R.id.contact_detail_send_message).setOnClickListener(this);

        // Tracks the app bar layout with three button labels; init in onStart and clear in onStop
        // keep it active only while the activity is visible.
        labelSquisher = new LabelSquisher( R.id.contact_detail_appbar_layout, this);
        labelSquisher.addLabel(R.id.contact_detail_call_voice_label);
        labelSquisher.addLabel(R.id.contact_detail_call_video_label);
        labelSquisher.addLabel(R.id.contact_detail_send_message_label);

        messageButtonImage = findViewById(R.id.contact_detail_send_message_image);
        messageButtonText = findViewById(R.id.contact_detail_send_message_label);
        videoButtonText = findViewById(R.id.contact_detail_call_video_label);

        audioFrame = findViewById(R.id.contact_detail_audio_frame);

        log("exit onCreate()");
    }

    @Override
    protected void onStart() {
        super.onStart();

        labelSquisher.init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        labelSquisher.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (labelSquisher != null) {
            labelSquisher = null;
        }

        if (avatarViews != null) {
            // avatarViews is created in onCreate, and cleanup releases whatever it holds.
            avatarViews.cleanup();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final String contactUserUID = detailFragment.getContactUserUID();
        final String duologueID = detailFragment.getDuologueID();

        // A null or empty UID removes the key, so on restore getString returns null for it. The
        // duologue ID is always stored, even when empty.
        if (contactUserUID == null || contactUserUID.isEmpty()) {
            outState.remove(bundleUserUID);
        } else {
            outState.putString(bundleUserUID, contactUserUID);
        }

        outState.putString(bundleDuologueID, duologueID);
        outState.putInt(bundleMODE, profileMode.ordinal());
    }

    @Override
    public void onSendEmail(String email)
    {
        sendEmailto(email, "", "");
    }


    @Override
    public void onValidConversationDetail(IMConversationDetail conversationDetail) {

        // Kept so onClick can use the conversation title when opening messages.
        IMConversationDetail = conversationDetail;

        final boolean muted = IMConversationDetail.isMuted();
        log( "is muted " + muted );
        switchNotifications.setChecked(muted);

        final boolean isFavorite = IMConversationDetail.isFavorite();
        // Only turns the star on; a non-favourite detail leaves the star as it is.
        if (isFavorite) {
            fabToggler.setState(true, false);
        }


        setHistoryButton(IMConversationDetail.isIMCapable());


        // Picks the action that would reverse the current state: if muted, asks for the unmute
        // permission, otherwise the mute one. canMute is true only if the conversation allows that
        // action.
        final MessageTypes.IM_PERMITTED_ACTION mutePermission = muted? MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_UNMUTE_CONVERSATION : MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_MUTE_CONVERSATION ;
                boolean canMute = conversationDetail.hasPermittedAction(mutePermission);

        // Subtitle precedence: start with the generated status text (null becomes empty). A
        // verified badge hides the subtitle. A PSTN duologue whose first number exists replaces
        // the text with that number's type, and any other duologue with a contact from another
        // organisation uses the organisation name.
        String tmpSubtitle = ContactStatus.generateSubtitleDuologue(conversationDetail);

        if (tmpSubtitle == null) {
            tmpSubtitle = "";
        }



        if (conversationDetail.showTorreTiaVerifiedBadge()) {
            torretiaVerifiedBadge.setVisibility(View.VISIBLE);
            // The badge text changes only for a non-empty organisation name; otherwise the text it
            // already shows stays.
            if (conversationDetail.other.org_name != null && !conversationDetail.other.org_name.isEmpty()) {
                torretiaVerifiedBadgeText.setText(conversationDetail.other.org_name);
            }
            subtitleView.setVisibility(View.INVISIBLE);
        } else if (conversationDetail.isDuologue()) {
            torretiaVerifiedBadge.setVisibility(View.INVISIBLE);
            subtitleView.setVisibility(View.VISIBLE);

            // if for 1-1, split by onNet and PSTN.
            if (conversationDetail.other.ecapiAvatar.type == MessageTypes.ContactEntityType.PSTN.getVal() &&
                    conversationDetail.other.numbers != null &&
                    conversationDetail.other.numbers.size() > 0) {

                // A 1-1 contact, on PSTN. Show the number type
                ECAPIRespContactBase.Number thisNum = conversationDetail.other.numbers.get(0);
                if (thisNum == null) {
                    // dunno if this could happen, but just in case...
                } else {
                    // The numeric type is used directly as an index into the enum's declared
                    // order.
                    switch (Ecapi.ECAPIContactNumberType.values()[(int) thisNum.type]) {
                        case MOBILE:
                            tmpSubtitle = ApplicationBreeze2.getStr(R.string.contact_number_mobile);
                            break;
                        case HOME:
                            tmpSubtitle = ApplicationBreeze2.getStr(R.string.contact_number_home);
                            break;
                        case WORK:
                            tmpSubtitle = ApplicationBreeze2.getStr(R.string.contact_number_work);
                            break;
                        // These types have no fixed label string, so the number's own label is
                        // shown, or nothing when it is empty.
                        case UNKNOWN:
                        case CLOUD:
                            if (thisNum.label != null && !thisNum.label.isEmpty()) {
                                tmpSubtitle = thisNum.label;
                            } else {
                                tmpSubtitle = "";
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Example: from_another_org true with a non-empty org_name shows that name; if
                // either condition fails, the generated status text stays.
                if (conversationDetail.other.from_another_org && conversationDetail.other.org_name != null && !conversationDetail.other.org_name.isEmpty()) {
                    tmpSubtitle = conversationDetail.other.org_name;
                }

            }

        }

        subtitleView.setText( tmpSubtitle );

        // The collapsing toolbar shows the localized name, while the activity title gets the raw
        // title.
        final String tmpTitle = conversationDetail.title;

        if (collapsingToolbar != null) {
            collapsingToolbar.setTitle(StateDecorator.localizeName(tmpTitle));
        }

        setTitle(tmpTitle);
        // Updated before the conference checks below, because isConference reads this new data.
        avatarData.set(conversationDetail.avatar, tmpTitle);
        avatarViews.set(avatarData);

        // The mute row shows only when muting is permitted and the avatar is not a conference.
        // Example: canMute true with a conference avatar gives GONE. The fragment gets the same
        // flag so both views agree.
        boolean checkMuteVisibility = canMute && !avatarData.isConference();
        switchNotificationsLayout.setVisibility( checkMuteVisibility? View.VISIBLE : View.GONE);
        if (detailFragment != null) {
            detailFragment.setMuteVisible(checkMuteVisibility);
        }


        presenceIcon.set(conversationDetail.getPresence());

        boolean conferenceMode = avatarData.isConference();
        // Conferences hide the audio frame and relabel the video button as "join"; everything else
        // shows both call buttons with the normal video label.
        if (conferenceMode) {
            audioFrame.setVisibility(View.GONE);
            videoButtonText.setText(ApplicationBreeze2.getStr(R.string.meetings_join_button));
        } else {
            audioFrame.setVisibility(View.VISIBLE);
            videoButtonText.setText(ApplicationBreeze2.getStr(R.string.contact_video_button));
        }

    }

    @Override
    public void onSelf( String selfName ) {

        switchNotificationsLayout.setVisibility(View.GONE);
        setHistoryButton(true);
        subtitleView.setText("");
        setTitle(selfName);
        if (collapsingToolbar != null) {
            collapsingToolbar.setTitle(StateDecorator.localizeName(selfName));
        }
        if (detailFragment != null) {
            detailFragment.setMuteVisible(false);
        }
    }

    @Override
    public void onAvatarData( AvatarData newAvatarData ) {
        log("onAvatarData(" + newAvatarData + ")");
        avatarData.set(newAvatarData);
        if (avatarViews != null) {
            avatarViews.set(avatarData);
        }
        log("End onAvatarData");
    }

    @Override
    public void showBlockConvDialog(String thisUserUid) {
        DialogBuilder builder = new DialogBuilder(this, "dismiss_calendar");
        builder.setTitle(ApplicationBreeze2.getStr(R.string.messages_blockUserConfirmation_title));
        builder.setMessage(ApplicationBreeze2.getStr(R.string.messages_blockUserConfirmation_description));
        builder.setPositiveButton(R.string.dialog_block_button, (dialog, which) -> {
            ECAPIcommands.actionIMBlockConversation(thisUserUid);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    @Override
    public void onContactDetailFailure(final ECAPIResponse ecapiResponse) {
        // do nothing at the moment
    }
}
