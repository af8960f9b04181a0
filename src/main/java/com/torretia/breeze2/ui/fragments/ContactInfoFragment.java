/*
 * Shows a contact's details (name, avatar, phone numbers by type, email and block or unblock
 * controls) either for a one-to-one IM conversation or, in profile mode, for the signed-in
 * account. In conversation mode, the duologue ID set by setConvId or setUIDs drives a request
 * through an inner cache listener, whose reply arrives in onConversationDetail, which fills the
 * views and informs the attached activity through FragmentListener. While no duologue ID is known,
 * a CreateDuologueWithUID helper is reset or retried on start, on state updates and on ECAPI
 * reconnect. Each number type keeps its number in a Detail record across onStop, which drops the
 * views, and onStart or onCreateView binds them again. Profile mode instead copies account data
 * from the phone state.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.CreateDuologueWithUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * A fragment representing a contact/IM one2one.
 * Activities that present a list of Contacts and
 * a detail view of IM/Call conversations will
 * call the {@link #setConvId} and
 * {@link FragmentBase#updateState} methods to provide more information view.
 */
public class ContactInfoFragment extends FragmentBase implements
        View.OnClickListener,
        CreateDuologueWithUID.Callback {

    /*
     * Interface to notify parent containing activity of events
     */
    public interface FragmentListener {
        /**
         * Called with the current duologue ID when the block button is pressed; the block itself
         * is left to the activity.
         */
        void showBlockConvDialog(String cnvId);

        void onAvatarData(@NonNull AvatarData avatarData);

        void onContactDetailFailure(ECAPIResponse ecapiResponse);

        void onValidConversationDetail(IMConversationDetail newData);

        void onSendEmail(String email);

        void onSelf(String displayName);

        /**
         * onClick always passes false for all three flags.
         */
        void switchCallDial(@NonNull NumberWrap number, boolean withVideoIfPossible, boolean fromFavourite, boolean giveYouCallNotification);
    }

    /**
     * Set only when the attaching context implements FragmentListener, and cleared on detach, so
     * most callers copy it to a local and check for null before use.
     */
    private FragmentListener parent;

    /**
     * Empty means no conversation is known yet; the isEmpty checks across the class use this to
     * choose between creating a duologue and subscribing to one.
     */
    private String duologueID = "";
    private boolean fetchedOnce;
    /**
     * Filled from setUIDs, from the other member of a conversation detail while still empty, or
     * from the endpoint in profile mode; getUserUID returns it.
     */
    private String contactUserUID;
    private String contactEmail;

    /**
     * Last accepted detail with a non-empty conversation id, null until the first arrives; its
     * change_seq is compared with the local conversation's to decide on a re-fetch.
     */
    private IMConversationDetail IMConversationDetail;

    /**
     * Set by setProfileMode; makes refresh fill from the account instead, and skips duologue
     * creation.
     */
    private boolean isProfileMode;

    private TextView emailTextView;
    private View emailLayout;
    private View separator;
    private View infoTitle;

    private View blockButtonLayout;
    private View blockButton;
    private View unblockButton;
    /**
     * Reports failure back through onAutoCreateDuologueFailed; reset and retry are driven from
     * onStart, refresh and onEcapiReady.
     */
    private CreateDuologueWithUID autoCreateDuologueWithUID = new CreateDuologueWithUID(this, 10, true);

    /**
     * Links one contact number type to its row and text view. The number outlives the views, so it
     * can be shown again when the views are rebound.
     */
    static class Detail {
        View layoutView;
        TextView numberView;
        int layoutID;
        int numberID;
        NumberWrap number;

        Detail(int lid, int nid) {
            layoutID = lid;
            numberID = nid;
            number = null;
        }

        /**
         * The row is hidden first and shown only if a number is already stored, so rebinding after
         * onStop restores the earlier state. The click listener sits on the row, which is why
         * onClick matches rows by layoutID.
         */
        void setViews(View parent, View.OnClickListener view) {
            Logger.get().log(Log.DEBUG, getClass().getCanonicalName(), "setViews");
            layoutView = parent.findViewById(layoutID);
            layoutView.setVisibility(View.GONE);

            layoutView.setOnClickListener(view);

            numberView = parent.findViewById(numberID);
            if (number != null) {
                numberView.setText(number.display_number);
                layoutView.setVisibility(View.VISIBLE);
            }
            Logger.get().log(Log.DEBUG, getClass().getCanonicalName(), "End setViews");
        }

        /**
         * The wrapped number is kept even when no views are bound; the text and visibility change
         * only when they are.
         */
        public void setNumber(ECAPIRespContactBase.Number num) {
            number = new NumberWrap(num);
            if (numberView != null) {
                numberView.setText(num.display_number);
                layoutView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clearing the number as well as hiding the row stops a number from an earlier detail from
         * being shown or dialled.
         */
        public void makeInvisible() {
            number = null;
            if (layoutView != null) layoutView.setVisibility(View.GONE);
        }

        /**
         * Detaches the row's click listener and drops both view references, but keeps the number
         * for the next setViews.
         */
        public void clearViews(View.OnClickListener view) {
            if (layoutView != null) layoutView.setOnClickListener(null);
            layoutView = null;
            numberView = null;
        }
    }

    /**
     * A HashMap, so iteration order is not the order of addDetail calls; getUnknownDialNumber
     * depends on that order.
     */
    private Map<Ecapi.ECAPIContactNumberType, Detail> detailMap = new HashMap<>();

    private void addDetail(Ecapi.ECAPIContactNumberType types, int layout, int number) {
        detailMap.put(types, new Detail(layout, number));
    }

    /**
     * Registers six number types, each mapped to its own row and number text view IDs in the
     * contact layout.
     */
    public ContactInfoFragment() {
        autoCreateDuologueWithUID.create();

        contactEmail = "";

        addDetail(Ecapi.ECAPIContactNumberType.UNKNOWN, R.id.contact_layout_unknown, R.id.contact_number_unknown);
        addDetail(Ecapi.ECAPIContactNumberType.INTERNAL, R.id.contact_layout_desk, R.id.contact_number_desk);
        addDetail(Ecapi.ECAPIContactNumberType.CLOUD, R.id.contact_layout_cloud, R.id.contact_number_cloud);
        addDetail(Ecapi.ECAPIContactNumberType.MOBILE, R.id.contact_layout_mobile, R.id.contact_number_mobile);
        addDetail(Ecapi.ECAPIContactNumberType.WORK, R.id.contact_layout_work, R.id.contact_number_work);
        addDetail(Ecapi.ECAPIContactNumberType.HOME, R.id.contact_layout_home, R.id.contact_number_home);
    }

    public String getDuologueID() {
        return duologueID;
    }

    /**
     * Set which duologue ID we're viewing, or empty string
     *
     * @param id id, or empty string
     */
    @Override
    public void setConvId(String id) {
        duologueID = id;

        // Subscribing here means updates for the new conversation are requested as soon as the ID
        // is known, without waiting for refresh.
        subscriptionLock.subscribe(duologueID);
    }

    public String getContactUserUID() {
        return contactUserUID;
    }

    public long getOtherMember() {
        // -1 signals that no conversation detail has been accepted yet.
        if (IMConversationDetail == null) return -1;
        return IMConversationDetail.other.index;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            parent = (FragmentListener) context;
        } catch (ClassCastException e) {
            // A wrong host is logged rather than thrown, leaving parent null so the null-checked
            // callbacks are skipped.
            loge("ContactInfoFragment must be attached to a " + FragmentListener.class.getCanonicalName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parent = null;
    }

    @Override
    public void onClick(View view) {
        // Email, block and unblock are matched by ID first; any other ID is compared with each
        // Detail's layoutID. A tap on a number row with a stored number calls switchCallDial(num,
        // false, false, false), and a matched row with no number does nothing.
        int id = view.getId();
        logClick(id);
        if (id == R.id.contact_layout_email) {
            parent.onSendEmail(contactEmail);
            return;
        } else if (id == R.id.contact_block_button) {
            parent.showBlockConvDialog(duologueID);
            return;
        } else if (id == R.id.contact_unblock_button) {
            // Unblocking is sent straight to ECAPI with no dialog, unlike blocking, which goes
            // through the activity's dialog.
            ecapiCommands.actionIMUnblockConversation(duologueID);
            return;
        }

        for (Map.Entry<Ecapi.ECAPIContactNumberType, Detail> entry : detailMap.entrySet()) {
            if (entry.getValue().layoutID == id) {
                log("Matched click to " + entry.getKey());
                NumberWrap num = entry.getValue().number;
                if (num != null) {
                    parent.switchCallDial(num, false, false, false);
                }
                return;
            }
        }
        log("Unrecognised click " + id);
    }

    /*
     * This is just a private help class to listen and
     * update the view with receiving new conversation
     * detail data.
     */
    class IMConversationDetailUpdater implements ECAPIRespCache.OnECAPICacheListener<IMConversationDetail> {
        /**
         * Created when the fragment is constructed, registering with a new conversation-detail
         * cache, and forwards each cache update to onConversationDetail until onDestroy calls
         * destroy.
         */
        ContactInfoFragment owner;
        private ECAPIRespCache.CommandIMConversationDetail<IMConversationDetail> cacheIMConversationDetail;

        IMConversationDetailUpdater(ContactInfoFragment _owner) {
            owner = _owner;
            cacheIMConversationDetail = new ECAPIRespCache.CommandIMConversationDetail<>();
            cacheIMConversationDetail.listenerRegister(this);
        }

        public void onCacheUpdated(IMConversationDetail data) {
            owner.onConversationDetail(data);
        }

        public void destroy() {
            cacheIMConversationDetail.listenerUnregister(this);
            cacheIMConversationDetail = null;
        }

        /**
         * Skips the request when there is no phone state, when the phone state has no such
         * conversation, or while a request is already pending, so only one request is outstanding
         * at a time.
         */
        public void refresh(String convID) {
            if (phoneState == null) return;
            if (phoneState.getIMConversation(convID) == null) return;
            if (cacheIMConversationDetail.isWaitingResponse()) return;
            cacheIMConversationDetail.makeRequest(convID);
        }
    }

    private IMConversationDetailUpdater imConversationDetailUpdater = new IMConversationDetailUpdater(this);

    void onConversationDetail(IMConversationDetail imConversationDetail) {
        // A detail with no conversation data or an empty conversation id is dropped, leaving the
        // previously shown state in place.
        if (imConversationDetail == null) return;

        /* There might not be usable data; ignore it in that case. */
        if (imConversationDetail.conversationData == null ||
            imConversationDetail.conversationData.ecapiData.conversation_id.isEmpty())
        {
            return;
        }
        log("New conversation detail (" + imConversationDetail.change_seq + ")");

        // Stored before the parent is told, so getOtherMember and maybeRefreshDetail see the new
        // detail.
        IMConversationDetail = imConversationDetail;

        FragmentListener par = parent; /* Provide thread safety & NON null for subsequent calls */
        if (par != null) par.onValidConversationDetail(IMConversationDetail);

        AvatarData avdata = new AvatarData();
        avdata.set(imConversationDetail.avatar, imConversationDetail.title);
        onAvatarData(avdata);
        setName(imConversationDetail.title);

        // The UID is taken from the detail only when none is set, so a UID given through setUIDs
        // takes precedence.
        if (contactUserUID == null || contactUserUID.isEmpty()) {
            if (imConversationDetail.other != null &&
                    imConversationDetail.other.user_uid != null &&
                    !imConversationDetail.other.user_uid.isEmpty()) {
                contactUserUID = imConversationDetail.other.user_uid;
                log("Got contact user_uid \"" + contactUserUID + "\" from im_detail");
            }
        }

        if (IMConversationDetail.other != null) {
            setNumbers(imConversationDetail.other.numbers);

            // With an email present, the email row is shown and the info title is left as it is;
            // with none, the title shows only if there are numbers. For example, no email and zero
            // numbers hides the title.
            boolean email_is_valid = !imConversationDetail.other.email.isEmpty();
            if (email_is_valid) {
                setContactEmail(imConversationDetail.other.email);
            } else {
                infoTitle.setVisibility(imConversationDetail.other.numbers.size() == 0 ? View.GONE : View.VISIBLE);
            }
        }

        // The block row needs both the endpoint capability and canBlockConv; the BLOCKED_OTHER
        // flag on the self member decides whether block or unblock is offered.
        if (phoneState.endpoint.capabilities.enable_block_individual_user_ims_v1 && imConversationDetail.canBlockConv()) {
            blockButtonLayout.setVisibility(View.VISIBLE);
            if (imConversationDetail.hasSelfMemberFlag(MessageTypes.ImMemberFlags.BLOCKED_OTHER)) {
                unblockButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.GONE);
            } else {
                unblockButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.VISIBLE);
            }
        } else {
            blockButtonLayout.setVisibility(View.GONE);
        }
        // If the local conversation has already moved past the change_seq just received, another
        // fetch is started.
        maybeRefreshDetail();
    }

    /**
     * For each type, the row is cleared, then filled with the first number whose type equals that
     * enum constant's ordinal, so number types follow the enum's declaration order. A later number
     * of the same type is ignored: types [3, 3] show only the first, in the ordinal-3 row.
     */
    private void setNumbers(ArrayList<ECAPIRespContactBase.Number> numbers) {
        for (Map.Entry<Ecapi.ECAPIContactNumberType, Detail> entry : detailMap.entrySet()) {
            int type = entry.getKey().ordinal();
            entry.getValue().makeInvisible();
            for (ECAPIRespContactBase.Number number : numbers) {
                if (number.type == type) {
                    entry.getValue().setNumber(number);
                    break;
                }
            }
        }
    }

    /**
     * The email is always stored. The views are updated only once inflated, and onCreateView picks
     * up the stored value later.
     */
    private void setContactEmail(String email) {
        contactEmail = email;
        if (emailTextView != null) {
            emailTextView.setText(contactEmail);
            emailLayout.setVisibility(contactEmail.isEmpty() ? View.GONE : View.VISIBLE);
            emailLayout.setOnClickListener(this);
        }
    }

    /**
     * Returns the first stored number in the map's iteration order, or null when no type has a
     * number.
     */
    public NumberWrap getUnknownDialNumber() {
        NumberWrap any = null;
        for (Map.Entry<Ecapi.ECAPIContactNumberType, Detail> entry : detailMap.entrySet()) {
            NumberWrap num = entry.getValue().number;
            if (num == null) continue;
            return num;
        }
        return any;
    }

    /**
     * Empty hook for subclasses; called with the conversation title or the account display name.
     */
    protected void setName(String name) {
    }

    /**
     * Subclasses may override this; the base version only forwards the avatar to the attached
     * activity.
     */
    protected void onAvatarData(@NonNull AvatarData avatarData) {
        FragmentListener par = parent; /* Provide thread safety & NON null for subsequent calls */
        if (par != null) par.onAvatarData(avatarData);
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        // emailLayout stays null until onCreateView runs, so it serves as the inflated check.
        if (emailLayout == null) return; /* Not been inflated yet */
        refresh();
        maybeRefreshDetail();
    }

    /**
     * With no stored detail the comparison value is -1, so any local conversation triggers a
     * fetch. A stored change_seq of 5 against a local 7 refreshes; equal values do nothing.
     * Nothing happens when the conversation is absent from the local state.
     */
    private void maybeRefreshDetail() {
        if (duologueID.isEmpty()) return;

        ECAPIPhoneState.IM.Conversation localConv = phoneState.getIMConversation(duologueID);
        long refreshIfChangeSeqNeq = IMConversationDetail == null ? -1 : IMConversationDetail.change_seq;
        if (localConv != null) {
            if (localConv.change_seq != refreshIfChangeSeqNeq) {
                log("Refreshing because old change_seq " + refreshIfChangeSeqNeq + " new " + localConv.change_seq);
                imConversationDetailUpdater.refresh(duologueID);
            }
        }
    }

    /**
     * Fills the views from the signed-in account: display name, username as the email, and account
     * numbers. The UID is overwritten whenever it differs from the endpoint's user_uid, and the
     * separator is hidden.
     */
    private void pushFromLineInfo() {
        log("pushFromLineInfo()");
        setName(phoneState.account.display_name);
        setContactEmail(phoneState.account.username);
        setNumbers(phoneState.account.numbers);

        if (contactUserUID == null || contactUserUID.isEmpty()
                || !(contactUserUID.equals(phoneState.endpoint.user_uid))) {
            contactUserUID = phoneState.endpoint.user_uid;
            log("Setting self user_uid to \"" + contactUserUID + "\" from line");
        }

        if (phoneState.accountAvatar != null) {
            onAvatarData(phoneState.accountAvatar);
        } else {
            log("No avatar, state number " + phoneState.counter);
        }
        FragmentListener par = parent;
        if (par != null) par.onSelf(phoneState.account.display_name);

        separator.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView");
        // Detail views are bound first so any numbers already stored reappear. The email row shows
        // only for a non-empty stored email, and the contact menu is always hidden here.
        final View theView = inflater.inflate(R.layout.fragment_contact, container, false);

        for (Detail detail : detailMap.values()) {
            detail.setViews(theView, this);
        }

        emailLayout = theView.findViewById(R.id.contact_layout_email);
        emailTextView = theView.findViewById(R.id.contact_email);
        if (contactEmail != null && !contactEmail.isEmpty()) {
            emailTextView.setText(contactEmail);
            emailLayout.setVisibility(View.VISIBLE);
            emailLayout.setOnClickListener(this);
        } else {
            emailLayout.setVisibility(View.GONE);
        }

        separator = theView.findViewById(R.id.contact_separator);
        infoTitle = theView.findViewById(R.id.contact_layout_info_title);

        blockButtonLayout = theView.findViewById(R.id.contact_layout_block_button);
        blockButton = theView.findViewById(R.id.contact_block_button);
        unblockButton = theView.findViewById(R.id.contact_unblock_button);

        blockButton.setOnClickListener(this);
        unblockButton.setOnClickListener(this);

        View contactMenu = theView.findViewById(R.id.contact_detail_menu);
        contactMenu.setVisibility(View.GONE);

        log("Exit onCreateView");
        return theView;
    }

    /**
     * Needs an attached activity and a valid phone state. In conversation mode, a missing duologue
     * ID retries creation; otherwise the existing ID is subscribed again.
     */
    private void refresh() {
        if (parent == null) return;
        if (!phoneState.isValid()) return;

        if (isProfileMode) {
            pushFromLineInfo();
            return;
        }

        if (duologueID.isEmpty()) {
            autoCreateDuologueWithUID.retry();
        } else {
            subscriptionLock.subscribe(duologueID);
        }
    }

    @Override
    public void onEcapiReady() {
        if (isProfileMode) return;
        if (duologueID.isEmpty()) {
            log("Trying duologue creation again after ECAPI reconnected");
            autoCreateDuologueWithUID.reset();
        } else {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The duologue helper is reset only in conversation mode without an ID. Views are rebound
        // because onStop cleared every Detail's references, and then refresh runs.
        if (!isProfileMode) {
            if (duologueID.isEmpty()) {
                autoCreateDuologueWithUID.reset();
            }
        }
        View theView = getView();
        if (theView != null) {
            for (Detail detail : detailMap.values()) {
                detail.setViews(theView, this);
            }
        }
        fetchedOnce = false;
        refresh();
    }

    @Override
    public String getUserUID() {
        return contactUserUID;
    }

    @Override
    public void onAutoCreateDuologueFailed(ECAPIResponse resp) {
        /* Check the fragment is still alive & visible when
         * this fires, e.g. it might be slow.
         */
        if (!isStarted() || !isAdded()) return;
        FragmentListener par = parent; /* Provide thread safety & NON null for subsequent calls */
        if (par != null) par.onContactDetailFailure(resp);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Views are released on stop while the numbers are kept; the next onStart or onCreateView
        // rebinds them.
        for (Detail detail : detailMap.values()) {
            detail.clearViews(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the cache listener and nulls the updater so a repeated call does not
        // unregister twice.
        if (imConversationDetailUpdater != null) {
            imConversationDetailUpdater.destroy();
            imConversationDetailUpdater = null;
        }
    }

    //--------------------------------- For profile fragment ------------------------------
    public void setProfileMode() {
        isProfileMode = true;
    }

    /**
     * Sets both IDs directly without subscribing, unlike setConvId, then checks whether the detail
     * needs fetching.
     */
    public void setUIDs(String userUID, String duologueUID) {
        contactUserUID = userUID;
        duologueID = duologueUID;
        maybeRefreshDetail();
    }

    public void setMuteVisible(boolean visible) {
        // Has an effect only once the view is inflated, since separator is null before that.
        if (separator != null) separator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    //-------------------------------------------------------------------------------------
}
