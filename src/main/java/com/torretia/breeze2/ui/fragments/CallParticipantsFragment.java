/*
 * Shows the participants of the ongoing call in a side sheet, with a name search, moderator
 * controls and a per-participant action dialog. updateState picks the ongoing call, keeps the
 * tracker subscription active only while the fragment is started and visible, and passes the
 * tracker's participant list to update(). update() filters that list by the current search text
 * and hands it to the adapter, whose view holders work out which actions each row offers. Button
 * and dialog choices are sent as ECAPICommands using the stored callID. The slide-in and slide-out
 * hooks flip isVisible and re-run updateState so the subscription follows the sheet's visibility.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIParticipantChanges;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.CallParticipantsTracker;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.sheets.CallSideSheetController;
import com.torretia.breeze2.ui.helpers.sheets.SideSheetLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the header and moderator buttons, as the search box's
 * TextWatcher, and as the CallParticipantsTracker callback that receives participant changes.
 */
public class CallParticipantsFragment
        extends CallSheetFragment
        implements
            View.OnClickListener,
            TextWatcher,
            CallParticipantsTracker.Callback {

    private SideSheetLinearLayout<CallSheetFragment> layout;
    private LinearLayout header;
    private LinearLayout searchHeader;
    private EditText searchBox;
    /**
     * Always lower-cased and trimmed; an empty string means no filter is applied.
     */
    private String searchString = "";
    /**
     * The last full list given to update(); a null argument to update() keeps it, so search
     * changes re-filter without asking the tracker again.
     */
    private List<ECAPIParticipantChanges.Participant> origParticipants = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ParticipantsAdapter adapter;
    private ImageView muteAll;
    private ImageView unmuteAll;
    private ImageView lock;
    private ImageView unlock;
    private ImageView endConference;
    private FlexboxLayout moderatorControls;
    private CallSideSheetController<CallSheetFragment> sideSheetController;
    /**
     * Id of the ongoing call from the last updateState that found one; every command and tracker
     * lookup uses it, and updatedParticipants drops callbacks for any other id.
     */
    private long callID;
    private CallParticipantsTracker.Subscription subscription;
    /**
     * Lock state seen on the previous updateState, so the lock toast appears only when the state
     * actually changes.
     */
    private boolean wasLocked;
    /**
     * Latest ongoing call; view holders read its permitted-action bits when binding rows.
     */
    private ECAPIPhoneState.Calls.Call call;
    /**
     * Set by onStartSlideIn and cleared by onFinishSlideOut; together with isStarted() it decides
     * whether the tracker subscription is active.
     */
    private boolean isVisible;

    public CallParticipantsFragment() {
    }

    /**
     * Filtering happens only in onTextChanged; this method and beforeTextChanged are empty because
     * TextWatcher requires them.
     */
    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller may arrive through onSetup before or after the view exists, so both
        // places apply it.
        layout = (SideSheetLinearLayout) inflater.inflate(R.layout.fragment_call_participants, container, false);
        if (sideSheetController != null) {
            layout.setSideSheetController(sideSheetController);
        }
        this.header = layout.findViewById(R.id.call_participants_header);
        this.searchHeader = layout.findViewById(R.id.call_participants_search_header);
        this.searchBox = layout.findViewById(R.id.call_participants_search_box);
        // The box is cleared before the watcher is attached, so this reset does not trigger
        // filtering.
        searchBox.setText("");
        searchString = "";
        searchBox.addTextChangedListener(this);
        this.searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CallParticipantsFragment.this.log("Participants search box gained focus");
                    // Keyboard handling goes through the parent, so search focus changes show or
                    // hide the soft keyboard.
                    CallParticipantsFragment.this.getParent().showKeyboardSoon(searchBox);
                } else {
                    CallParticipantsFragment.this.log("Participants search box lost focus");
                    CallParticipantsFragment.this.getParent().hideKeyboardNow(searchBox);
                }
            }
        });
        layout.findViewById(R.id.call_participants_search_close).setOnClickListener(this);
        layout.findViewById(R.id.call_participants_search_button).setOnClickListener(this);
        // The view starts in normal mode: title header shown, search header hidden.
        header.setVisibility(View.VISIBLE);
        searchHeader.setVisibility(View.GONE);

        recyclerView = layout.findViewById(R.id.call_participants_recycler);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        emptyView = layout.findViewById(R.id.call_participants_empty);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(manager);

        adapter = new ParticipantsAdapter(getLayoutInflater());
        // Stable ids come from getItemId, which uses each participant's join_order.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        moderatorControls = layout.findViewById(R.id.call_participants_moderator_controls);
        // Kept hidden until updateState finds at least one moderator permission.
        moderatorControls.setVisibility(View.GONE);

        muteAll = layout.findViewById(R.id.call_participants_mute_all);
        unmuteAll = layout.findViewById(R.id.call_participants_unmute_all);
        lock = layout.findViewById(R.id.call_participants_lock);
        unlock = layout.findViewById(R.id.call_participants_unlock);
        endConference = layout.findViewById(R.id.call_participants_end);

        muteAll.setOnClickListener(this);
        unmuteAll.setOnClickListener(this);
        lock.setOnClickListener(this);
        unlock.setOnClickListener(this);
        endConference.setOnClickListener(this);

        // Only creates the subscription; updateState decides when it subscribes to a call id and
        // when it unsubscribes.
        subscription = CallParticipantsTracker.getInstance().makeSubscription(this);

        return layout;
    }

    @Override
    public void onSetup(CallSideSheetController sideSheetController) {
        // Stored so onCreateView can apply it if the view does not exist yet.
        this.sideSheetController = sideSheetController;
        if (this.layout != null) {
            layout.setSideSheetController(sideSheetController);
        }
    }

    @Override
    public void setAlpha(double alpha) {
        if (layout == null) return;
        layout.setAlpha((float) alpha);
    }

    @Override
    public void onClick(View view) {
        logClick(view.getId());
        switch (view.getId()) {
            // Switches to search mode; focusing the box makes the focus listener ask the parent to
            // show the keyboard.
            case R.id.call_participants_search_button:
                searchHeader.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                searchBox.requestFocus();
                break;
            case R.id.call_participants_search_close:
                closeSearch();
                break;
            case R.id.call_participants_end:
                showEndMeetingDialog();
                break;
            case R.id.call_participants_mute_all:
                ECAPICommands.get().actionMuteAll(callID);
                break;
            case R.id.call_participants_unmute_all:
                ECAPICommands.get().actionUnmuteAll(callID);
                break;
            case R.id.call_participants_lock:
                ECAPICommands.get().actionLockConference(callID);
                break;
            case R.id.call_participants_unlock:
                ECAPICommands.get().actionUnlockConference(callID);
                break;
        }
    }

    /**
     * Hides the search header before clearing the text, so onTextChanged ignores the resulting
     * change; update(null) then re-applies the now empty filter to the stored full list.
     */
    private void closeSearch() {
        searchHeader.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        searchString = "";
        searchBox.setText("");
        update(null);
    }

    /**
     * Ending the meeting needs confirmation; only the positive button sends actionEndConference
     * for the current callID.
     */
    private void showEndMeetingDialog() {
        DialogBuilder builder = new DialogBuilder(getContext(), "ParticipantsEndMeeting");
        builder.setPositiveButton(ApplicationBreeze2.getStr(R.string.call_endMeeting_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ECAPICommands.get().actionEndConference(callID);
            }
        });
        builder.setNegativeButton(ApplicationBreeze2.getStr(R.string.dialog_cancel),null);
        builder.setTitle(ApplicationBreeze2.getStr(R.string.call_endMeeting_title));
        builder.setMessage(ApplicationBreeze2.getStr(R.string.call_endMeeting_text));
        builder.show();
    }

    /**
     * Each side takes the larger of the stable and system-window insets, e.g. a stable top inset
     * of 24 and a window top inset of 0 gives 24. Right and bottom pad the whole sheet, and top
     * pads both headers so whichever one is visible clears the top inset.
     */
    public void setInsets(WindowInsets insets) {
        if (layout == null) return;
        int insetRight = Math.max(insets.getStableInsetRight(), insets.getSystemWindowInsetRight());
        int insetBottom = Math.max(insets.getStableInsetBottom(), insets.getSystemWindowInsetBottom());
        int insetTop = Math.max(insets.getStableInsetTop(), insets.getSystemWindowInsetTop());
        layout.setPadding(0, 0, insetRight, insetBottom);
        header.setPadding(0, insetTop, 0, 0);
        searchHeader.setPadding(0, insetTop, 0, 0);
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        ECAPIPhoneState.Calls.Call mainCall = getMainCall(phoneState);
        // With no ongoing call the list is emptied and the subscription dropped; returning here
        // leaves callID and call at their previous values.
        if (mainCall == null) {
            log("No call");
            update(new Vector<ECAPIParticipantChanges.Participant>());
            subscription.unsubscribe();
            return;
        }
        call = mainCall;

        callID = mainCall.id;
        // Subscribes only while the fragment is started and the sheet is sliding in or shown; in
        // every other case it unsubscribes, so hidden sheets get no tracker updates.
        if (isStarted() && isVisible) {
            subscription.subscribe(callID);
        } else {
            subscription.unsubscribe();
        }
        update(CallParticipantsTracker.getInstance().getParticipants(callID));

        boolean hasMuteAll = mainCall.can_mute_all;
        boolean hasUnmuteAll = mainCall.can_unmute_all;
        boolean hasLockAny = mainCall.can_lock_unlock_conference; // Note this is "any" as we differentiate post-hoc
        // Kick permission is a bit in the permitted-actions mask; it controls the end-conference
        // button here and the remove action in each row.
        boolean canKick = (mainCall.evsip_permitted_actions & MessageTypes.CallPermittedActions.CAN_KICK_PARTICIPANTS.getVal()) != 0;

        // Toasts only when the user may lock or unlock and the state differs from last time, and
        // only if the participants sheet is open or opening; e.g. wasLocked false with
        // conference_lock true shows the locked message.
        if (mainCall.can_lock_unlock_conference && mainCall.conference_lock != wasLocked) {
            if (isStarted() && getParent() != null && getParent().isParticipantsOpenNowOrSoon()) {
                if (mainCall.conference_lock) {
                    getParent().showCenterToast(ApplicationBreeze2.getStr(R.string.call_lock_locked_description), 2000);
                } else {
                    getParent().showCenterToast(ApplicationBreeze2.getStr(R.string.call_lock_unlocked_description), 2000);
                }
            }
        }
        // Updated on every call, even without a toast, so a change seen while hidden does not
        // toast later.
        wasLocked = mainCall.conference_lock;

        // The whole control bar is hidden when the user holds none of the four permissions.
        if (!(hasMuteAll || hasUnmuteAll || hasLockAny || canKick)) {
            moderatorControls.setVisibility(View.GONE);
        } else {
            moderatorControls.setVisibility(View.VISIBLE);
            setEnabled(muteAll, hasMuteAll);
            setEnabled(unmuteAll, hasUnmuteAll);
            // Lock and unlock share one permission flag; which of the two is visible depends only
            // on the current lock state.
            setEnabled(lock, hasLockAny);
            setEnabled(unlock, hasLockAny);

            lock.setVisibility(mainCall.conference_lock ? View.GONE : View.VISIBLE);
            unlock.setVisibility(mainCall.conference_lock ? View.VISIBLE : View.GONE);

            endConference.setVisibility(canKick ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used for all four moderator buttons despite the parameter names: enabled icons take the
     * black_87 tint, disabled ones black_38, and the view's enabled state follows.
     */
    private void setEnabled(ImageView muteAll, boolean hasMuteAll) {
        muteAll.setImageTintList(ColorStateList.valueOf(getResources().getColor(hasMuteAll ? R.color.black_87 : R.color.black_38)));
        muteAll.setEnabled(hasMuteAll);
    }

    private ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
        // Only an ongoing call counts; the participant list is built for that call alone.
        return phoneState.getCallOngoingOnly();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Text changes count only in search mode, which skips the programmatic clears in
        // onCreateView and closeSearch.
        if (searchHeader.getVisibility() == View.VISIBLE) {
            // Lower-cased and trimmed to match update(), where names are lower-cased before the
            // contains test.
            searchString = charSequence.toString().toLowerCase().trim();
            update(null);
        }
    }

    // This is provided for the Callback interface
    @Override
    public void updatedParticipants(long callID) {
        // Drops callbacks for any call other than the one currently shown.
        if (this.callID != callID) {
            log("Call ID changed in updatedParticipants expected " + this.callID + " but got " + callID);
            return;
        }
        // Changes that arrive before the fragment starts are skipped; updateState reloads the list
        // when it runs.
        if (!isStarted()) {
            log("Not started in updatedParticipants()");
            return;
        }
        update(CallParticipantsTracker.getInstance().getParticipants(callID));
    }

    /**
     * Pass null to re-filter the stored list without replacing it. Matching is a substring test on
     * lower-cased names, e.g. search "an" against "Anna" and "Bob" keeps only Anna.
     */
    public void update(List<ECAPIParticipantChanges.Participant> participantVector) {
        if (participantVector != null) {
            origParticipants = participantVector;
        }
        List<ECAPIParticipantChanges.Participant> participants;
        if (searchString.isEmpty()) {
            participants = origParticipants;
        } else {
            participants = new ArrayList<>();
            for (ECAPIParticipantChanges.Participant p : origParticipants) {
                if (p.name.toLowerCase().contains(searchString)) {
                    participants.add(p);
                }
            }
        }
        adapter.update(participants);
        // An empty result, whether there are no participants or no name matches, swaps the list
        // for the empty view; the visibility checks skip the swap when it is already in place.
        if (participants.size() == 0) {
            if (recyclerView.getVisibility() != View.GONE) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void launchDialog(long partID, String partName, boolean self, boolean showMute, boolean showUnmute, boolean showLowerHand, boolean showRemove) {
        new ParticipantDialog(partID, partName, self, showMute, showUnmute, showLowerHand, showRemove, getContext()).show();
    }

    /**
     * For your own row the confirmed action hangs up the call; for anyone else it kicks that
     * participant by id.
     */
    private void confirmRemove(final long partID, String partName, final boolean self) {
        DialogBuilder builder = new DialogBuilder(getContext(), "ParticipantRemoveConfirm");
        builder.setTitle(ApplicationBreeze2.getStr(R.string.call_kickParticipant_title, partName));
        builder.setMessage(ApplicationBreeze2.getStr(R.string.call_kickParticipant_text));
        builder.setNegativeButton(ApplicationBreeze2.getStr(R.string.dialog_cancel),null);
        builder.setPositiveButton(ApplicationBreeze2.getStr(R.string.call_kickParticipant_remove_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (self) {
                    ECAPICommands.get().actionHangup(callID);
                } else {
                    ECAPICommands.get().actionKickParticipant(callID, partID);
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the per-participant action dialog; each action frame is shown only if the matching
     * flag from the row is set.
     */
    private class ParticipantDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
        final long participantID;
        final String participantName;
        final boolean isSelf;
        final AlertDialog dialog;
        /**
         * Set when an action is chosen, so onDismiss and onCancel log only when the user closed
         * the dialog without acting.
         */
        boolean finished;
        /**
         * Tag passed to every log call made from this dialog.
         */
        static final String DIALOG = "messages_attachment_failure";

        ParticipantDialog(final long participantID, String participantName, boolean isSelf, boolean showMute, boolean showUnmute, boolean showLowerHand, boolean showRemove, Context context) {
            finished = false;
            this.participantID = participantID;
            this.participantName = participantName;
            this.isSelf = isSelf;
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogView = getLayoutInflater().inflate(R.layout.element_participant_dialog, null);
            builder.setView(dialogView);
            dialog = builder.create();

            ((TextView) dialogView.findViewById(R.id.participant_name)).setText(participantName);

            LinearLayout muteFrame = dialogView.findViewById(R.id.participant_mute_frame);
            muteFrame.setVisibility(showMute ? View.VISIBLE : View.GONE);
            muteFrame.setOnClickListener(this);

            LinearLayout unmuteFrame = dialogView.findViewById(R.id.participant_unmute_frame);
            unmuteFrame.setVisibility(showUnmute ? View.VISIBLE : View.GONE);
            unmuteFrame.setOnClickListener(this);

            LinearLayout lowerHandFrame = dialogView.findViewById(R.id.participant_lower_hand_frame);
            lowerHandFrame.setVisibility(showLowerHand ? View.VISIBLE : View.GONE);
            lowerHandFrame.setOnClickListener(this);

            LinearLayout removeFrame = dialogView.findViewById(R.id.participant_remove_frame);
            removeFrame.setVisibility(showRemove ? View.VISIBLE : View.GONE);
            removeFrame.setOnClickListener(this);
            final TextView removeLabel = dialogView.findViewById(R.id.participant_remove_label);
            // The same remove frame means leave the meeting on your own row and remove the
            // participant on others.
            String removeText = ApplicationBreeze2.getStr(isSelf ? R.string.call_meetingLeave_button : R.string.call_kickParticipant_remove_button);
            removeLabel.setText(removeText);
            removeFrame.setContentDescription(removeText);
            dialog.setOnDismissListener(this);
            dialog.setOnCancelListener(this);
        }

        public void show() {
            dialog.show();
        }

        @Override
        public void onClick(View v) {
            logClick(v.getId());
            switch (v.getId()) {
                case R.id.participant_lower_hand_frame:
                    // Your own hand is lowered without a participant id; others are addressed by
                    // callID and participantID.
                    if (isSelf) {
                        ECAPICommands.get().actionLowerHand(callID);
                    } else {
                        ECAPICommands.get().actionLowerHand(callID, participantID);
                    }
                    finished = true;
                    dialog.dismiss();
                    break;
                case R.id.participant_mute_frame:
                    if (isSelf) {
                        // Self mute and unmute use the local audio mute action instead of a
                        // per-participant command.
                        ECAPICommands.get().actionAudioMute(true);
                    } else {
                        ECAPICommands.get().actionMuteParticipant(callID, participantID);
                    }
                    finished = true;
                    dialog.dismiss();
                    break;
                case R.id.participant_unmute_frame:
                    if (isSelf) {
                        ECAPICommands.get().actionAudioMute(false);
                    } else {
                        ECAPICommands.get().actionUnmuteParticipant(callID, participantID);
                    }
                    finished = true;
                    dialog.dismiss();
                    break;
                // This dialog is dismissed first, and the confirmation is posted to a handler so
                // it opens on a later message rather than during the dismissal.
                case R.id.participant_remove_frame:
                    finished = true;
                    dialog.dismiss();
                    getTempHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmRemove(participantID, participantName, isSelf);
                        }
                    }, 1);
                    break;
            }
        }

        private void logClick(int id) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, id, getContext(), DIALOG);
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (finished) return;
            Logger.get().logAction(getClass(), Logger.USER_ACTION.DISMISSED, "dialog", DIALOG);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (finished) return;
            Logger.get().logAction(getClass(), Logger.USER_ACTION.CANCELLED, "dialog", DIALOG);
        }
    }

    /**
     * Shows whatever list update() last received; each change triggers a full
     * notifyDataSetChanged.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {
        private List<ECAPIParticipantChanges.Participant> participants;
        private final LayoutInflater inflater;

        ParticipantsAdapter(LayoutInflater inflater) {
            participants = new ArrayList<>();
            this.inflater = inflater;
        }

        void update(List<ECAPIParticipantChanges.Participant> in) {
            // The list reference is kept as given, so the adapter shows the same list object
            // update() passes in.
            this.participants = in;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.element_call_participant, parent, false);
            return new ParticipantViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
            if (position >= 0 && position <= participants.size()) {
                holder.update(participants.get(position));
            }
        }

        @Override
        public void onViewRecycled(@NonNull ParticipantViewHolder holder) {
            super.onViewRecycled(holder);
            // Lets the avatar helper clean up before the holder is bound to another participant.
            holder.onRecycled();
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        @Override
        public long getItemId(int position) {
            // join_order serves as the stable row id that setHasStableIds(true) relies on.
            return participants.get(position).join_order;
        }
    }

    /**
     * Binds one participant row and records the flags that decide which actions its dialog offers.
     */
    private class ParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View frame;
        private TextView nameView;
        private AvatarViews avatar;
        private AvatarData avatarData;
        private ImageView micOff;
        private ImageView handRaised;
        private String userUID;
        private long partID;
        private String partName;
        private boolean isMuted;
        private boolean canToggleMuteState;
        private boolean isHandRaised;
        private boolean isSelf;

        // Actions offered in the participant dialog, worked out in update()
        private boolean showMute;
        /**
         * Each flag is recomputed on every bind, so a recycled holder never keeps a previous
         * participant's actions.
         */
        private boolean showUnmute;
        private boolean showLowerHand;
        private boolean showRemove;

        public ParticipantViewHolder(View itemView) {
            super(itemView);
            frame = itemView;
            nameView = itemView.findViewById(R.id.call_participant_name);
            avatar = new AvatarViews(itemView, AvatarViews.Size.LIST);
            avatarData = new AvatarData();
            micOff = itemView.findViewById(R.id.call_participant_mic_off);
            handRaised = itemView.findViewById(R.id.call_participant_lower_hand);
            // The row registers as a listener here only if the layout made it clickable; update()
            // then adds or removes the listener as actions appear and disappear.
            if (frame.isClickable()) {
                frame.setOnClickListener(this);
            }
        }

        public void update(ECAPIParticipantChanges.Participant part) {
            String name = part.name;
            isSelf = part.is_self;
            if (isSelf) {
                // Your own row shows the name inside the "you" string, while the avatar below
                // still gets the raw name.
                name = ApplicationBreeze2.getStr(R.string.call_participants_youNamed_text, name);
            }
            partName = name;
            nameView.setText(name);

            avatarData.set(part.avatar, part.name);
            avatar.set(avatarData);

            isMuted = part.audio_muted;
            canToggleMuteState = part.can_toggle_audio_mute;
            isHandRaised = part.raised_hand_seq > 0;

            boolean showMic = isMuted || canToggleMuteState;
            // Since showMic is true whenever isMuted is, the mic-off icon is shown exactly when
            // the participant is muted.
            micOff.setVisibility(showMic && isMuted ? View.VISIBLE : View.GONE);
            handRaised.setVisibility((part.raised_hand_seq > 0) ? View.VISIBLE : View.GONE);

            userUID = part.user_uid;
            partID = part.id;

            // Mute and unmute are both offered only when the mute state can be toggled, and they
            // exclude each other; e.g. muted and toggleable offers unmute only.
            showMute = !isMuted && canToggleMuteState;
            showUnmute = isMuted && canToggleMuteState;
            showLowerHand = false;

            // You can always lower your own raised hand; lowering someone else's needs the
            // CAN_LOWER_OTHER_HANDS bit on the call.
            if (isHandRaised) {
                if (isSelf) {
                    showLowerHand = true;
                } else {
                    showLowerHand = (call.evsip_permitted_actions & MessageTypes.CallPermittedActions.CAN_LOWER_OTHER_HANDS.getVal()) != 0;
                }
            }

            // Remove depends only on the kick bit, so your own row offers it too and the dialog
            // labels it as leaving.
            showRemove = (call.evsip_permitted_actions & MessageTypes.CallPermittedActions.CAN_KICK_PARTICIPANTS.getVal()) != 0;

            boolean hasActions = showMute || showUnmute || showLowerHand || showRemove;
            // Clickability changes only when it differs from the current state, so rows without
            // any action never open an empty dialog.
            if (hasActions != frame.isClickable()) {
                if (hasActions) {
                    frame.setClickable(true);
                    frame.setOnClickListener(this);
                } else {
                    frame.setOnClickListener(null);
                    frame.setClickable(false);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The log entry carries the participant's user UID.
            Logger.get().logAction(CallParticipantsFragment.class, Logger.USER_ACTION.PRESSED, v.getId(), getContext(), userUID);
            switch (v.getId()) {
                case R.id.call_participant:
                    launchDialog(partID, partName, isSelf, showMute, showUnmute, showLowerHand, showRemove);
                    break;
            }
        }

        /**
         * Called from the adapter's onViewRecycled.
         */
        void onRecycled() {
            avatar.cleanup();
        }
    }

    public void onSlideOut() {
        // Closing the sheet also leaves search mode, so it reopens with the full list.
        closeSearch();
    }

    public void onStartSlideIn() {
        isVisible = true;
        // Marks the sheet visible before re-running updateState, so the subscription starts as
        // soon as the slide begins.
        updateState(StateTracker.get().getPhoneState());
    }

    public void onFinishSlideOut() {
        isVisible = false;
        // Clearing the flag before updateState makes it unsubscribe, so the tracker sends no
        // updates while the sheet is hidden.
        updateState(StateTracker.get().getPhoneState());
    }
}
