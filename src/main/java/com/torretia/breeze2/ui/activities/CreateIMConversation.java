/*
 * Creates a new group conversation and collects its title, description, avatar and privacy before
 * handing off to adding members. Each start with no conversation ID sends a create request through
 * a response cache. The returned ID is stored, subscribed to and watched, while the user types a
 * name. Confirming with a non-blank name sends the title and description and switches to the
 * add-members screen. If the ID or its phone-state entry is not there yet, a progress bar spins
 * and updateState or onCacheUpdated finishes or cancels the step. createdConvID gates nearly every
 * action and is kept across recreation in the saved bundle. An inner listener refetches details
 * when the change sequence moves, and closes the screen once the conversation is committed or
 * leaves phone state.
 */
package com.torretia.breeze2.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.forresult.IContactSelection;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AttachmentChooser;
import com.torretia.breeze2.ui.helpers.AvatarViews;

public class CreateIMConversation extends BaseInner implements
        TextView.OnEditorActionListener,
        TextWatcher,
        ECAPIRespCache.OnECAPICacheListener<IMNewConversation>,
        View.OnClickListener,
        AttachmentChooser.AttachmentChooserCallback {

    /* Members */
    private MessageTypes.ImConversationType conversationType;

    /**
     * Made invisible in onCreate; shown while the user waits for the created conversation, then
     * set to GONE.
     */
    private View progressBar;
    private EditText groupName;
    private EditText groupDescription;
    private AvatarViews avatarViews;

    /**
     * Null until a conversation ID exists; destroyed and cleared in onDestroy.
     */
    private PrivacyUpdater privacyUpdater;

    private AttachmentChooser avatarChooser;

    private View avatarChooserFrame;

    /**
     * Set when the activity is rebuilt for an existing conversation, so the next details response
     * refills the name and description fields once.
     */
    private boolean shouldSetText;

    /**
     * True from confirming until the conversation is usable or an error arrives; it disables Next
     * and tells updateState and onCacheUpdated that the user is waiting.
     */
    private boolean spinning;
    /**
     * Last enabled state applied to the Next item; afterTextChanged compares against it to skip
     * needless menu rebuilds.
     */
    private boolean menuItemEnabled;

    private ECAPIRespCache.CommandIMCreateGroup<IMNewConversation> cacheIMNewConv;
    /**
     * True while a create request is in flight, so at most one is outstanding and stray responses
     * are ignored.
     */
    private boolean runningNewConversation;

    /**
     * Null until the user confirms or saveTitle runs; attemptSetTitle waits while it is null.
     */
    private String mTitle;
    private String mDescription;
    static final String bundleCreatedConvID = "createdConvID";
    /**
     * Empty means no conversation created yet; handleBundle's default of "" keeps it non-null.
     */
    private String createdConvID = "";

    /* Overridable methods */

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.CREATE_IM_CONVERSATION;
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {

        super.updateState(newPhoneState);

        if (!isStarted()) {
            return;
        }

        // With no ID, a create request is started if none is pending and nothing else happens on
        // this update; if one is already pending, processing continues.
        if (createdConvID.isEmpty()) {
            if (tryCreateGroup()) {
                return;
            }
        }

        // Acts only once the conversation appears in phone state and switchingChoice is null.
        if (switchingChoice == null && phoneState.isIMConversationKnown(createdConvID)) {
            // After recreation with a saved ID, tryCreateGroup never ran, so the type is still
            // null here.
            if (conversationType == null) {
                //Assume it's a group
                conversationType = MessageTypes.ImConversationType.GROUP;
                log("Assuming creating a group");
            }
            switch (conversationType) {
                case DUOLOGUE:
                    log("Impossible");
                    break;
                case CHANNEL:
                case GROUP:
                    // A running spinner means the user already confirmed, so this update completes
                    // that step; otherwise details are refreshed, which only refetches when the
                    // change sequence differs.
                    if (spinning) {
                        spinning = false;
                        dismissProgressBar();
                        attemptSetTitle();
                    } else {
                        if (privacyUpdater != null) {
                            log("Refreshing privacy updater");
                            privacyUpdater.update(phoneState);
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Reads the ID from saved state or intent extras.
     */
    private void handleBundle(Bundle myBundle) {
        createdConvID = myBundle.getString(bundleCreatedConvID, "");
        if (!createdConvID.isEmpty()) {
            log("Created conversation ID is " + createdConvID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        spinning = false;

        setContentView(R.layout.activity_create_imconversation);
        getWindow().setBackgroundDrawableResource(R.color.opaque_bright_white);

        progressBar = findViewById(R.id.create_imconv_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        groupName = (EditText) findViewById(R.id.create_imconv_title);
        groupName.setOnEditorActionListener(this);
        groupName.addTextChangedListener(this);

        groupName.setShowSoftInputOnFocus(true);

        groupDescription = (EditText) findViewById(R.id.create_imconv_description);

        avatarChooserFrame = findViewById(R.id.create_imconv_avatar_frame);
        avatarViews = new AvatarViews(avatarChooserFrame, AvatarViews.Size.LARGE, true);
        avatarViews.setBlueSquare();

        View button = findViewById(R.id.create_imconv_avatar_button);
        button.setOnClickListener(this);

        avatarChooser = new AttachmentChooser(this, this, savedInstanceState);

        // Saved state wins over intent extras, so a recreated screen keeps the conversation it
        // already created.
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            handleBundle(getIntent().getExtras());
        }

        // A fresh creation empties the shared AlreadyMembers selection so earlier picks don't
        // carry over; the finally releases it even if the cast or removeAll throws.
        if (createdConvID.isEmpty()) {
            IContactSelection contacts = null;
            try {
                log("Clearing member list on create");
                contacts = (IContactSelection) forResultAcquire(ForResultType.AlreadyMembers);
                contacts.removeAll();
            } catch (Exception err) {
                loge("populateContactSelection error: ", err);
            } finally {
                forResultRelease(contacts);
            }
        } else {
            shouldSetText = true;
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        showGroupCreation();

        // A known ID means the conversation exists, so the detail watcher is started or refreshed
        // and the spinner hidden.
        if (!createdConvID.isEmpty()) {
            startPrivacyUpdater();
            dismissProgressBar();
        }

        if (createdConvID.isEmpty()) {
            tryCreateGroup();
        } else {
            // The subscription is requested again on every start for an existing conversation.
            log("Subscribing to conversation after resuming");
            imConversationSubscribe(createdConvID);
        }

    }

    /**
     * Returns true only when a new request was actually sent; false when an ID exists or a request
     * is pending. The cache is built and registered once and reused for later retries.
     */
    private boolean tryCreateGroup() {
        if (!createdConvID.isEmpty()) {
            return false;
        }
        if (runningNewConversation) {
            return false;
        }
        runningNewConversation = true;
        if (cacheIMNewConv == null) {
            cacheIMNewConv = new ECAPIRespCache.CommandIMCreateGroup<>();
            cacheIMNewConv.listenerRegister(this);
        }
        conversationType = MessageTypes.ImConversationType.GROUP;
        cacheIMNewConv.makeRequest();
        return true;
    }

    @Override
    public void innerBackPressed() {
        // Cancelling clears the selected members the same way onCreate does before the default
        // back handling.
        IContactSelection contacts = null;
        try {
            log("Clearing member list when cancelling create conversation");
            contacts = (IContactSelection) forResultAcquire(ForResultType.AlreadyMembers);
            contacts.removeAll();
        } catch (Exception err) {
            loge("populateContactSelection error: ", err);
        } finally {
            forResultRelease(contacts);
        }
        super.innerBackPressed();
    }

    private void tryNext() {
        final String name = groupName.getText().toString();
        // The trim check alone also covers the empty case; for "  " trim gives "", so nothing
        // happens.
        if (name.isEmpty() || name.trim().isEmpty()) {
            return;
        } else {
            //Def. creating a group
            mTitle = name;
            mDescription = groupDescription.getText().toString();
            tryCreateGroup();
            // Without an ID the user waits on the spinner; with one, the title step runs at once,
            // though it may still wait for the conversation to reach phone state.
            if (createdConvID.isEmpty()) {
                showProgressBar();
            } else {
                attemptSetTitle();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_next, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_action_next);
        // The group name is passed through Logger.redact before logging.
        log("Waiting for create = " + spinning + " group name = \""
                + Logger.redact(groupName.getText().toString()) + "\"");
        menuItemEnabled = shouldMenuItemBeEnabled();
        item.setEnabled(menuItemEnabled);
        return true;
    }

    /**
     * For a name of " a ", trim gives "a", so Next is enabled unless spinning.
     */
    private boolean shouldMenuItemBeEnabled() {
        return !spinning
                && (groupName != null)
                && (!groupName.getText().toString().trim().isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logClick(item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_action_next:
                tryNext();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Locks both fields and rebuilds the menu so Next turns disabled while waiting.
     */
    private void showProgressBar() {
        log("Waiting for conversation creation to finish...");
        spinning = true;
        groupName.setEnabled(false);
        groupDescription.setEnabled(false);
        invalidateOptionsMenu();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The null check covers calls before onCreate has bound the views; spinning is not cleared
     * here, callers reset it first.
     */
    private void dismissProgressBar() {
        if (groupName == null) {
            return;
        }
        groupName.setEnabled(true);
        groupDescription.setEnabled(true);
        invalidateOptionsMenu();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Each unmet precondition logs and returns, so a later updateState while spinning can retry.
     * Once all hold, it sends title and description and switches to add members in commit-group
     * mode with the ID and title.
     */
    private void attemptSetTitle() {
        if (createdConvID.isEmpty()) {
            log("conversation not yet created, maybe it's coming soon?");
            return;
        }
        if (mTitle == null) {
            log("no title yet, the user needs to confirm before moving on");
            return;
        }
        if (!phoneState.isIMConversationKnown(createdConvID)) {
            log("not subscribed yet, the user needs to confirm before moving on");
            return;
        }
        imConversationSetTitle(createdConvID, mTitle);
        ECAPIcommands.actionIMSetDescription(createdConvID, mDescription);
        IContactSelection contacts = null;
        try {
            // Only acquired and released here; nothing is read from the selection.
            contacts = (IContactSelection) forResultAcquire(ForResultType.AlreadyMembers);
        } catch (Exception err) {
            loge("populateContactSelection error: ", err);
        } finally {
            forResultRelease(contacts);
        }
        switchSearch(SearchView.SearchViewMode.ADD_MEMBERS_COMMIT_GROUP, createdConvID, mTitle);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard Done action behaves like Next; only the text length is logged. Returning
        // false lets the editor's default handling still run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Logger.get().logAction(getClass(),
                    Logger.USER_ACTION.ENTERED_TEXT_ON,
                    v.getId(),
                    this,
                    ((EditText)v).getText().toString().length() + " characters"
            );
            tryNext();
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    /**
     * Rebuilds the menu only when typing flips whether Next should be enabled, e.g. from blank to
     * one letter.
     */
    @Override
    public void afterTextChanged(Editable s) {

        /* No point in updating the action bar if it's not changing */
        if (shouldMenuItemBeEnabled() != menuItemEnabled) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the create cache so no response arrives after
        // destruction.
        if (cacheIMNewConv != null) {
            cleanup(cacheIMNewConv, this);
        }
        cacheIMNewConv = null;
        if (privacyUpdater != null) {
            privacyUpdater.onDestroy();
            privacyUpdater = null;
        }
        avatarViews.cleanup();
    }

    /**
     * Handles a create response. It is ignored when no request was pending or an ID is already
     * set. A valid response with a non-empty ID is stored, subscribed to and watched. Otherwise
     * runningNewConversation stays false, so the next updateState sends a new request. An error is
     * surfaced only if the screen is started and the user is waiting: shown when resumed,
     * otherwise the activity finishes.
     */
    @Override
    public void onCacheUpdated(IMNewConversation resp) {
        log("newIMConversation response: " + resp);
        if (!runningNewConversation) {
            loge("Got new conversation but not expecting one?!");
            return;
        }
        runningNewConversation = false;
        if (!createdConvID.isEmpty()) {
            loge("Ignoring newIMConversation response as already created");
            return;
        }
        if (resp.isValid() && !resp.convID.isEmpty()) {
            log("Created conversation with ID " + resp.convID);
            /* Subscribe */
            createdConvID = resp.convID;
            imConversationSubscribe(createdConvID);
            /* Start checking for deletion and go forward */
            startPrivacyUpdater();
        } else {
            if (isStarted() && resp.hasError()) {
                log("newIMConversation error " + resp.error_code + " : " + resp.error_message);
                if (spinning) {
                    spinning = false;
                    dismissProgressBar();
                    if (isActivityResumed()) {
                        showError(resp, null);
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * The first call builds the watcher without fetching; its first update fetches. Later calls
     * refetch directly when the conversation is in phone state.
     */
    private void startPrivacyUpdater() {
        if (privacyUpdater == null) {
            log("Starting privacy updater");
            privacyUpdater = new PrivacyUpdater();
            privacyUpdater.start((TextView) findViewById(R.id.new_imconv_privacy));
        } else {
            if (phoneState.getIMConversation(createdConvID) != null) {
                privacyUpdater.cacheConv.makeRequest(createdConvID);
            }
        }
    }

    private class PrivacyUpdater implements
            ECAPIRespCache.OnECAPICacheListener<IMConversationDetail> {
        private TextView privacyText;
        /**
         * -1 marks no details received yet, so the first update requests them unless the state's
         * change_seq is also -1.
         */
        private long seqno = -1;
        private ECAPIRespCache.CommandIMConversationDetail<IMConversationDetail> cacheConv
                = new ECAPIRespCache.CommandIMConversationDetail<>();

        public PrivacyUpdater() {

        }

        public void start(TextView privacyText) {
            this.privacyText = privacyText;
            cacheConv.listenerRegister(this);
        }

        /**
         * Records the sequence number even from an error response. It finishes if the screen is no
         * longer started or the conversation is no longer provisional. Otherwise it shows public
         * or private, restores saved text once, and sets the avatar.
         */
        @Override
        public void onCacheUpdated(IMConversationDetail resp) {
            log("onCacheUpdated() for " + createdConvID);
            if (resp == null) {
                return;
            }
            seqno = resp.change_seq;
            if (resp.hasError()) {
                /* Maybe it just won't load??? */
                log("onCacheUpdated() returned error: " + resp.error_code + " : " + resp.error_message);
                if (!isStarted()) {
                    log("Already paused, maybe the conversation was GC'ed");
                    finish();
                    return;
                }
            }
            if (!resp.isProvisional()) {
                log("Conversation has been committed");
                finish();
                return;
            }
            boolean isPublic = resp.isPublic();
            if (privacyText != null) {
                log("Updating public flag for " + createdConvID + " to " + isPublic);
                privacyText.setText(ApplicationBreeze2.getStr(
                        isPublic ? R.string.newGroup_privacy_public
                                : R.string.newGroup_privacy_private));
            }

            /* Set our saved title */
            if (shouldSetText && groupName != null && !isFinishing()) {
                shouldSetText = false;
                groupName.setText(resp.title);
                groupDescription.setText(resp.description);
            }

            avatarViews.set(resp.conversationData.avatarData);
        }

        /**
         * Clearing the cache makes later update calls return early.
         */
        public void onDestroy() {
            cleanup(cacheConv, this);
            cacheConv = null;
        }

        /**
         * Finishes when the conversation leaves phone state. It refetches only on a sequence
         * mismatch: seqno 4 with state 5 requests details, the response sets seqno to 5, and the
         * next update with 5 does nothing.
         */
        public void update(StateDecorator phoneState) {
            if (cacheConv == null) {
                return;
            }
            if (createdConvID.isEmpty()) {
                log("No conversation ID");
                return;
            }
            ECAPIPhoneState.IM.Conversation conv = phoneState.getIMConversation(createdConvID);
            if (conv == null) {
                log("Conversation no longer in state");
                finish();
            } else {
                if (conv.change_seq != seqno) {
                    log("Updating conversation details from " + seqno + " to " + conv.change_seq);
                    cacheConv.makeRequest(createdConvID);
                }
            }
        }
    }

    public void imConversationSubscribe(String convID) {
        subscriptionLock.subscribe(convID);
    }

    public void imConversationSetTitle(String convID, String title) {
        ECAPIcommands.actionIMSetTitle(convID, title);
    }

    /**
     * Focuses the name field and asks the window to keep the soft keyboard visible.
     */
    void showGroupCreation() {
        groupName.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Avatar and privacy actions need an existing conversation. saveTitle runs first so typed text
     * is sent before leaving this screen.
     */
    @Override
    public void onClick(View v) {
        logClick(v.getId());
        switch (v.getId()) {
            case R.id.create_imconv_avatar_button:
                if (createdConvID.isEmpty()) {
                    log("Ignoring click on avatar button as not created conversation yet");
                } else {
                    saveTitle();
                    avatarChooser.openAttachmentPullMenu(hasAvatar());
                }
                break;
            case R.id.new_imconv_privacy_header:
            case R.id.new_imconv_privacy:
                if (createdConvID.isEmpty()) {
                    return;
                }
                saveTitle();
                switchIMConvPrivacy(createdConvID);
                /* OnStart() will trigger Subscribe */
                break;
            default:
                break;
        }
    }

    /**
     * The ID is saved only once set, so a recreated screen without one starts a fresh create
     * request.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!createdConvID.isEmpty()) {
            outState.putString(bundleCreatedConvID, createdConvID);
        }
        saveTitle();
    }

    /**
     * Sends the current non-blank name and the description for an existing conversation, updating
     * the fields used by attemptSetTitle and avatar cropping.
     */
    private void saveTitle() {
        if (createdConvID.isEmpty()) {
            log("Unable to save title and description as conversation not created yet");
            return;
        }
        final String name = groupName.getText().toString();
        if (name.isEmpty() || name.trim().isEmpty()) {
            return;
        }
        mTitle = name;
        mDescription = groupDescription.getText().toString();
        imConversationSetTitle(createdConvID, mTitle);
        ECAPIcommands.actionIMSetDescription(createdConvID, mDescription);
    }

    @Override
    public void onChooseFile(Uri path, String mimeType, String userFilename, boolean isTemp) {
        // The avatar button ignores clicks until an ID exists, so the chooser is only opened with
        // one set.
        if (createdConvID.isEmpty()) {
            throw new IllegalStateException("Must have a conversation ID");
        } else {
            switchCropAvatar(path, mimeType, userFilename, isTemp, createdConvID, mTitle);
        }
    }

    @Override
    public boolean onlyAllowJPEG() {
        return true;
    }

    /**
     * Picks change versus new avatar mode from whether a profile picture is already shown.
     */
    @Override
    public AttachmentChooser.ChooserType getAttachmentChooserType() {
        return hasAvatar()
                ? AttachmentChooser.ChooserType.CHANGE_AVATAR
                : AttachmentChooser.ChooserType.NEW_AVATAR;
    }

    /**
     * Needs a created conversation and a profile picture in the avatar views.
     */
    private boolean hasAvatar() {
        return
                createdConvID != null
                        && !createdConvID.isEmpty()
                        && avatarViews != null
                        && avatarViews.hasAvatarProfilePicture();
    }

    @Override
    public void deleteAvatar() {
        // Asks to remove the avatar for the current conversation.
        ECAPIcommands.actionIMUnsetAvatar(createdConvID);
    }
}
