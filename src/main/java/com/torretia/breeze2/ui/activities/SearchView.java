/*
 * An activity that hosts a search box, a results list and, depending on the mode, a recents list,
 * suggested contacts or a selection strip, and acts on whatever the user picks. Typed text reaches
 * onFragmentSearchString, which stores it, updates which list is visible and starts a request on
 * the shared search cache; the results fragment gets answers by registering with that cache. Picks
 * come back through onContactClick or imConversationShow and are dispatched on the mode. The
 * duologue fields and pendingCallback hold state that asynchronous helpers read back or report
 * into later. The mode is read before super.onCreate, and fragments are added before updateLists.
 */
package com.torretia.breeze2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.response.SearchOmni;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.forresult.IContactSelection;
import com.torretia.breeze2.ui.fragments.MainIMConversationsBase;
import com.torretia.breeze2.ui.fragments.SearchBox;
import com.torretia.breeze2.ui.fragments.SearchContacts;
import com.torretia.breeze2.ui.fragments.SearchRecents;
import com.torretia.breeze2.ui.fragments.SearchResults;
import com.torretia.breeze2.ui.fragments.SearchSelection;
import com.torretia.breeze2.ui.helpers.AddExternalUserAddHelper;
import com.torretia.breeze2.ui.helpers.AddExternalUserHelperBase;
import com.torretia.breeze2.ui.helpers.AddExternalUserInviteHelper;
import com.torretia.breeze2.ui.helpers.AddExternalUserInvitedHelper;
import com.torretia.breeze2.ui.helpers.CreateDuologueWithEmail;
import com.torretia.breeze2.ui.helpers.CreateDuologueWithNumber;
import com.torretia.breeze2.ui.helpers.CreateDuologueWithUID;
import com.torretia.breeze2.ui.helpers.InviteExternalUserToGroupHelper;
import com.torretia.breeze2.ui.helpers.PostSubscriptionAction;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

import java.util.ArrayList;

/**
 * Search screen and contact picker. The mode (from the "searchMode" extra) decides what the engine
 * is asked to search and what picking a result does: open it, dial it, join it, add it to the
 * group being edited, forward a message to it or send the shared attachment to it.
 */
public class SearchView extends BaseInner implements
        SearchBox.OnFragmentSearchListener,
        SearchResults.OnFragmentSearchResultListener,
        MainIMConversationsBase.OnFragmentInteractionListener,
        SearchContacts.OnFragmentSearchContactsListener,
        SearchSelection.OnSelectionListener,
        View.OnClickListener,
        AddExternalUserAddHelper.OnPositiveClickListener,
        AddExternalUserInviteHelper.OnPositiveClickListener,
        InviteExternalUserToGroupHelper.Listener,
        CreateDuologueWithNumber.Callback,
        CreateDuologueWithEmail.Callback,
        CreateDuologueWithUID.Callback {

    /**
     * The ordinal travels in the "searchMode" extra, so the order must not change. It follows
     * SLEnums.SearchMode, the engine's search kinds.
     */
    public enum SearchViewMode {
        /**
         * Index 0, so this is also the mode when the extra is missing.
         */
        OMNISEARCH,
        ADD_MEMBER_TO_GROUP,
        ADD_MEMBERS_COMMIT_GROUP,
        JOIN_GROUP,
        NEW_CALL,
        NEW_CHAT,
        ATTACHMENT_SEND,
        FORWARD_MESSAGE
    }

    /**
     * Intent extra keys: the mode goes in as its int ordinal, the ids and title hint as strings
     * and the source message index as a long.
     */
    static final String xtraSearchMode = "searchMode";
    static final String xtraSearchConvId = "searchViewConvId";
    static final String xtraSearchTitleHint = "searchTitleHint";
    static final String xtraSearchSrcConvId = "searchSrcConvId";
    static final String xtraSearchSrcIndex = "searchSrcIndex";

    /**
     * Kept as OMNISEARCH when the intent has no extras bundle at all.
     */
    private SearchViewMode searchMode = SearchViewMode.OMNISEARCH;
    /**
     * The group being edited in the ADD_* modes; empty otherwise.
     */
    private String searchConvId = "";
    /**
     * May be null; it is shown only as the subtitle in the two ADD modes, and only when non-empty.
     */
    private String titleHint;
    /**
     * Source conversation and message index for FORWARD_MESSAGE, passed on unchanged to
     * switchIMConvViewForward; "" and -1 when absent.
     */
    private String srcConvId = "";
    private long srcIndex = -1;

    /**
     * The last text reported by the search box; empty means recents or suggestions may be shown
     * instead of results.
     */
    private String searchString = "";
    /**
     * The one search cache of this activity: requests start here, the results fragment listens
     * here, and it is torn down in onDestroy.
     */
    private final ECAPIRespCache.CommandSearchOmni cacheSearch = new ECAPIRespCache.CommandSearchOmni();

    private SearchBox searchBox;
    private SearchResults searchResults;
    /**
     * searchRecents and searchContacts stay null unless addFragments creates them for the mode, so
     * every use checks for null.
     */
    private SearchRecents searchRecents;
    private SearchContacts searchContacts;

    private View resultsFrame;
    private View recentsFrame;
    private View contactsFrame;
    private View selectionFrame;
    private View doneButton;

    /**
     * Built in onCreate and used unchecked by innerBackPressed.
     */
    private AddExternalUserAddHelper addExternalUserDialog;
    private AddExternalUserInviteHelper inviteExternalUserDialog;
    private AddExternalUserInvitedHelper invitedExternalUserDialog;

    /**
     * Each duologue input is stored just before its helper is created, because the helper reads it
     * back through getNumber, getContactEmail or getUserUID; duologueTitle is reused when the
     * forward resumes in setConvId.
     */
    private CreateDuologueWithNumber duologueWithNumber;
    private NumberWrap duologueNumber;
    private CreateDuologueWithEmail duologueWithEmail;
    private String duologueEmail;
    private CreateDuologueWithUID duologueWithUID;
    private String duologueUserUID;
    private String duologueTitle;

    /**
     * The response handler only holds its callback weakly, so the callback of the request in
     * flight (join or commit) is kept here.
     */
    private SimpleECAPIResponseHandler.Callback<ECAPIResponse> pendingCallback;

    /**
     * Last count from the selection strip; it starts at 0, so a first report of 0 changes nothing.
     */
    private int selectionCount;

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.SEARCH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, since fragments restored there ask for the mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The stored int must be a valid SearchViewMode ordinal; for example 5 selects
            // NEW_CHAT and 3 selects JOIN_GROUP.
            searchMode = SearchViewMode.values()[extras.getInt(xtraSearchMode, SearchViewMode.OMNISEARCH.ordinal())];
            searchConvId = extras.getString(xtraSearchConvId, "");
            titleHint = extras.getString(xtraSearchTitleHint);
            srcConvId = extras.getString(xtraSearchSrcConvId, "");
            srcIndex = extras.getLong(xtraSearchSrcIndex, -1);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        resultsFrame = findViewById(R.id.placeholder_search_results);
        recentsFrame = findViewById(R.id.placeholder_search_recents);
        contactsFrame = findViewById(R.id.placeholder_search_contacts);
        selectionFrame = findViewById(R.id.placeholder_search_selection);
        // Hidden until onSelectionCount reports a positive count.
        selectionFrame.setVisibility(View.GONE);
        doneButton = findViewById(R.id.search_done);
        doneButton.setOnClickListener(this);
        // Done exists only to commit a new group, so it is shown in that mode alone.
        doneButton.setVisibility(getSearchMode() == SearchViewMode.ADD_MEMBERS_COMMIT_GROUP ? View.VISIBLE : View.GONE);

        setupActionBar();

        // The member list of the group being edited only changes on screen while subscribed.
        if (!searchConvId.isEmpty()) {
            subscriptionLock.subscribe(searchConvId);
        }

        // addFragments must run first, since updateLists tests the searchRecents and
        // searchContacts fields it sets.
        addFragments();
        updateLists();

        // The add and invite dialogs report positive clicks back to this activity; the invited
        // dialog takes no listener here.
        addExternalUserDialog = new AddExternalUserAddHelper(findViewById(R.id.search_add_external_user_dialog), this);
        addExternalUserDialog.setupDialog();
        inviteExternalUserDialog = new AddExternalUserInviteHelper(findViewById(R.id.search_invite_external_user_dialog), this);
        inviteExternalUserDialog.setupDialog();
        invitedExternalUserDialog = new AddExternalUserInvitedHelper(findViewById(R.id.search_invited_external_user_dialog));
        invitedExternalUserDialog.setupDialog();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is nothing to hide or title.
        if (actionBar == null) {
            return;
        }
        // Omnisearch has its own back arrow in the search box.
        if (getSearchMode() == SearchViewMode.OMNISEARCH) {
            actionBar.hide();
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        // OMNISEARCH has already returned above, so the switch covers only the picker modes.
        switch (getSearchMode()) {
            case NEW_CALL:
                actionBar.setTitle(R.string.newCall_title);
                break;
            case NEW_CHAT:
                actionBar.setTitle(R.string.newChat_title);
                break;
            case JOIN_GROUP:
                actionBar.setTitle(R.string.joinGroup_title);
                break;
            case ADD_MEMBER_TO_GROUP:
            case ADD_MEMBERS_COMMIT_GROUP:
                actionBar.setTitle(R.string.groupAddMember_title);
                if (titleHint != null && !titleHint.isEmpty()) {
                    actionBar.setSubtitle(titleHint);
                }
                break;
            case ATTACHMENT_SEND:
                actionBar.setTitle(R.string.attachments_share_title);
                break;
            case FORWARD_MESSAGE:
                actionBar.setTitle(R.string.forwardMessage_title);
                break;
        }
    }

    /**
     * Fragments are put in with replace, so anything already in a placeholder is swapped for a
     * fresh instance; the box and the results are added in every mode.
     */
    private void addFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        searchBox = new SearchBox();
        transaction.replace(R.id.placeholder_search_box, searchBox);
        searchResults = new SearchResults();
        transaction.replace(R.id.placeholder_search_results, searchResults);
        switch (getSearchMode()) {
            case ATTACHMENT_SEND:
            case FORWARD_MESSAGE:
                // Until something is typed the recent conversations are offered as targets.
                searchRecents = new SearchRecents();
                transaction.replace(R.id.placeholder_search_recents, searchRecents);
                break;
            case NEW_CHAT:
                // Suggestions depend on an endpoint capability; when it is off, searchContacts
                // stays null and the contacts frame stays hidden.
                if (phoneState.endpoint.capabilities.enable_display_suggested_contacts_v1) {
                    searchContacts = new SearchContacts(this);
                    transaction.replace(R.id.placeholder_search_contacts, searchContacts);
                }
                break;
            case ADD_MEMBERS_COMMIT_GROUP:
                // The strip is built for the group being edited, from searchConvId.
                transaction.replace(R.id.placeholder_search_selection, SearchSelection.create(searchConvId));
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * Recents or suggestions are shown while the search box is empty, results otherwise. Join
     * group searches with an empty string too, so it always shows results.
     */
    private void updateLists() {
        // Examples: JOIN_GROUP with empty text counts as searching, so results are shown;
        // ATTACHMENT_SEND with empty text shows recents and hides results; NEW_CHAT with the
        // capability off has neither list, so results are shown even when empty.
        boolean searching = !searchString.isEmpty() || getSearchMode() == SearchViewMode.JOIN_GROUP;
        boolean showRecents = !searching && searchRecents != null;
        boolean showContacts = !searching && searchContacts != null;
        recentsFrame.setVisibility(showRecents ? View.VISIBLE : View.GONE);
        contactsFrame.setVisibility(showContacts ? View.VISIBLE : View.GONE);
        resultsFrame.setVisibility(showRecents || showContacts ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After super, so the results fragment has unregistered itself on detach.
        cacheSearch.onDestroy();
    }

    @Override
    public void innerBackPressed() {
        // An open dialog is closed first, one per back press.
        if (addExternalUserDialog.onBackPressed()) {
            return;
        }
        if (inviteExternalUserDialog.onBackPressed()) {
            return;
        }
        if (invitedExternalUserDialog.onBackPressed()) {
            return;
        }
        super.innerBackPressed();
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        // The Done button is the only view given this listener here.
        if (v.getId() == R.id.search_done) {
            commitGroup();
        } else {
            loge("I don't know view " + v);
        }
    }

    /**
     * Maps the screen mode to the engine's search kind; the two ADD modes choose the
     * cross-organisation variant when the endpoint allows cross-org groups, and OMNISEARCH falls
     * to the default.
     */
    private SLEnums.SearchMode getEngineSearchMode() {
        switch (getSearchMode()) {
            case NEW_CALL:
                return SLEnums.SearchMode.NEW_CALL;
            case NEW_CHAT:
                return SLEnums.SearchMode.NEW_CHAT;
            case JOIN_GROUP:
                return SLEnums.SearchMode.JOIN_GROUP;
            case ADD_MEMBER_TO_GROUP:
            case ADD_MEMBERS_COMMIT_GROUP:
                return phoneState.endpoint.capabilities.enable_cross_org_groups_v1
                        ? SLEnums.SearchMode.ADD_TO_GROUP_XORG
                        : SLEnums.SearchMode.ADD_TO_GROUP;
            case ATTACHMENT_SEND:
                return SLEnums.SearchMode.ATTACHMENT_SEND;
            case FORWARD_MESSAGE:
                return SLEnums.SearchMode.FORWARD_MESSAGE;
            default:
                return SLEnums.SearchMode.OMNISEARCH;
        }
    }

    /* SearchBox.OnFragmentSearchListener */

    @Override
    public SearchViewMode getSearchMode() {
        return searchMode;
    }

    @Override
    public void onFragmentActionBack() {
        // The box's back arrow goes through the activity's normal back handling.
        onBackPressed();
    }

    @Override
    public void onFragmentActionDone() {
        // The keyboard's done action only hides the keyboard; it starts no request itself.
        hideKeyboard();
    }

    @Override
    public void onFragmentClearAll() {
        // Text, cache and results are all reset before visibility is recomputed, so recents or
        // suggestions come back.
        searchString = "";
        cacheSearch.clear();
        if (searchResults != null) {
            searchResults.clearAll();
        }
        updateLists();
    }

    @Override
    public void onFragmentSearchString(String search) {
        // Stored before updateLists so visibility follows the new text; the request is started
        // afterwards.
        searchString = search;
        updateLists();
        // The group id lets the engine mark who is already a member.
        cacheSearch.startRequest(getEngineSearchMode(), search, searchConvId);
    }

    /**
     * Empties the box and the results without a new search, after someone has been picked.
     */
    private void clearSearch() {
        // The box text is cleared as well as the state, so the next character starts a fresh
        // search.
        searchBox.clearSearchText();
        onFragmentClearAll();
    }

    /* SearchResults.OnFragmentSearchResultListener */

    @Override
    public boolean isReturnSingle() {
        // Only the single-member add closes on the first pick; every other mode may take several
        // picks or does not return a contact.
        return getSearchMode() == SearchViewMode.ADD_MEMBER_TO_GROUP;
    }

    @Override
    public void listenerRegister(ECAPIRespCache.OnECAPICacheListener<SearchOmni> listener) {
        // The cache tells its listeners when search answers arrive.
        cacheSearch.listenerRegister(listener);
    }

    @Override
    public void listenerUnregister(ECAPIRespCache.OnECAPICacheListener<SearchOmni> listener) {
        cacheSearch.listenerUnregister(listener);
    }

    @Override
    public void retrySearch() {
        // Cleared first, as the cache ignores a repeat of the search it already holds.
        cacheSearch.clear();
        // The box then searches again with its current text.
        searchBox.retrySearch();
    }

    @Override
    public int getRequestCode() {
        // A request code is reported only when a caller waits for a result; -1 otherwise.
        return getCallingActivity() != null ? IECAPIListener.Choice.SEARCH.ordinal() : -1;
    }

    @Override
    public boolean noSearchString() {
        return searchString.isEmpty();
    }

    @Override
    public boolean noSearchWhenEmpty() {
        // Matches updateLists: only JOIN_GROUP searches with empty text.
        return getSearchMode() != SearchViewMode.JOIN_GROUP;
    }

    @Override
    public void setLastPosition(int lastVisibleItem) {
        // The last visible row is handed to the cache as its cursor.
        cacheSearch.setCursor(lastVisibleItem);
    }

    @Override
    public void onContactClick(String convId, MessageTypes.ImConversationType convType, String contactUid,
                               String displayName, boolean isInactiveGroup, String emailAddress) {
        log("Picked conv \"" + convId + "\" user \"" + contactUid + "\" in mode " + getSearchMode());
        switch (getSearchMode()) {
            case ADD_MEMBER_TO_GROUP:
                log("Adding " + contactUid + " to " + searchConvId);
                // A single member is added at once and the caller gets RESULT_OK with no extras.
                ECAPIcommands.actionIMMemberAddGlobal(searchConvId, contactUid);
                setResult(RESULT_OK);
                finish();
                break;
            case ADD_MEMBERS_COMMIT_GROUP:
                addToNewGroup(contactUid);
                break;
            case ATTACHMENT_SEND:
                sendAttachment(convId, contactUid);
                break;
            case FORWARD_MESSAGE:
                forwardTo(convId, convType, contactUid, displayName);
                break;
            case JOIN_GROUP:
                // Inactive groups must be joined before they open; active ones open directly and
                // close the picker.
                if (isInactiveGroup) {
                    joinGroup(convId, displayName);
                } else {
                    openConversation(convId, convType, contactUid, displayName);
                    finish();
                }
                break;
            case NEW_CALL:
                // A pick with a user id is dialled as that user; one without, such as a group, is
                // opened as a conversation.
                if (contactUid != null && !contactUid.isEmpty()) {
                    switchCallDialUserUID(contactUid, false, true);
                } else {
                    openConversation(convId, convType, contactUid, displayName);
                    finish();
                }
                break;
            case NEW_CHAT:
                openConversation(convId, convType, contactUid, displayName);
                finish();
                break;
            default:
                // Omnisearch stays open underneath, a person without a chat opens their details.
                if (convId.isEmpty()) {
                    switchContactDetail(contactUid, "", false, false);
                } else {
                    openConversation(convId, convType, contactUid, displayName);
                }
                break;
        }
    }

    private void openConversation(String convId, MessageTypes.ImConversationType convType, String contactUid, String title) {
        // A conversation id wins over a user id; with only a user id the one-to-one conversation
        // is opened, and with neither nothing opens.
        if (convId != null && !convId.isEmpty()) {
            switchIMConvView(convId, false, convType, contactUid, title, -1);
        } else if (contactUid != null && !contactUid.isEmpty()) {
            switchIMConvOne2One(contactUid);
        } else {
            logw("Nothing to open");
        }
    }

    private void joinGroup(final String convId, final String title) {
        log("Joining group " + convId);
        // The row shows loading until the join answers, and both outcomes clear it.
        searchResults.setLoadingConvID(convId);
        pendingCallback = new SimpleECAPIResponseHandler.Callback<ECAPIResponse>() {
            @Override
            public void onSuccess(ECAPIResponse response) {
                searchResults.isNotLoading();
                switchIMConvView(convId, false, MessageTypes.ImConversationType.GROUP, null, title, -1);
                finish();
            }

            @Override
            public void onError(ECAPIResponse response) {
                searchResults.isNotLoading();
                showError(response, null);
            }
        };
        // The handler wraps the stored callback, so the field must not be replaced while the join
        // is in flight.
        ECAPIcommands.requestIMJoinConversation(convId, new SimpleECAPIResponseHandler<>(pendingCallback));
    }

    @Override
    public void onFragmentDialNumber(ECAPIRespContactBase.Number number) {
        // The new call picker goes away once the call is placed; omnisearch stays.
        switchCallDial(number, false, true, getSearchMode() == SearchViewMode.NEW_CALL);
    }

    @Override
    public void onCreateDuologueByAddress(ECAPIRespContactBase.Number number) {
        log("Creating duologue by address");
        // Stored before the helper exists, because the helper asks for it through getNumber; the
        // outcome arrives in onCrossOrgConvIdFetched or onCrossOrgDuologueCreationFailure.
        duologueNumber = new NumberWrap(number);
        searchResults.isLoadingDialHint();
        duologueWithNumber = new CreateDuologueWithNumber(this);
        // The same create-then-retry sequence is used for all three duologue helpers in this
        // class.
        duologueWithNumber.create();
        duologueWithNumber.retry();
    }

    @Override
    public void onAddExternalUserToGroup(String contactUID, String name, String email, String orgName) {
        // The result for GroupDetail carries a flag saying which action to take, plus the user's
        // details.
        Intent result = new Intent();
        result.putExtra(GroupDetail.xtraExternalAddUserBool, true);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserUid, contactUID);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserName, name);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserEmail, email);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserOrgName, orgName);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onInviteDialHintFromExistingGroup(String email, ECAPIRespContactBase.Number dialHint) {
        // The number stays with the helper; GroupDetail sends the invite for this email.
        InviteExternalUserToGroupHelper.INSTANCE.saveDetails(email, dialHint);
        // Only the email is returned; the dial hint was saved with the helper just above.
        Intent result = new Intent();
        result.putExtra(GroupDetail.xtraExternalInviteUserBool, true);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserEmail, email);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onInviteDuologueFromExistingGroup(String email, String convId) {
        // Here the duologue already exists, so its id goes back with the email.
        Intent result = new Intent();
        result.putExtra(GroupDetail.xtraExternalInviteUserBool, true);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserEmail, email);
        result.putExtra(AddExternalUserHelperBase.xtraExternalConvId, convId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onInvitedUserClicked(String email) {
        Intent result = new Intent();
        result.putExtra(GroupDetail.xtraExternalInvitedUserBool, true);
        result.putExtra(AddExternalUserHelperBase.xtraExternalUserEmail, email);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onAddUserToNewGroup(String contactUID, String name) {
        // Goes straight into the provisional group; the name is not used.
        addToNewGroup(contactUID);
    }

    @Override
    public void onAddExternalUserToNewGroup(Intent intent) {
        // External users are confirmed in a dialog first; a positive click comes back through
        // onAddUserPositiveClick.
        addExternalUserDialog.showDialog(intent);
    }

    @Override
    public void showInviteDialHintDialog(Intent intent) {
        inviteExternalUserDialog.showDialog(intent);
    }

    @Override
    public void showInviteDuologueDialog(Intent intent) {
        // Both invite cases share one dialog; onInviteUserPositiveClick tells them apart by
        // whether a conversation id came back.
        inviteExternalUserDialog.showDialog(intent);
    }

    @Override
    public void showInvitedUserDialog(Intent intent) {
        invitedExternalUserDialog.showDialog(intent);
    }

    @Override
    public void openInvite() {
        switchActivity(IECAPIListener.Choice.INVITE_GUEST);
    }

    /* Building a new group */

    /**
     * The member goes straight into the provisional group, where the selection strip shows it
     * and can take it out again; the group is committed with Done.
     */
    private void addToNewGroup(String contactUID) {
        log("Adding " + contactUID + " to new group " + searchConvId);
        // The same add command as ADD_MEMBER_TO_GROUP, but the activity stays open for more picks.
        ECAPIcommands.actionIMMemberAddGlobal(searchConvId, contactUID);
        clearSearch();
    }

    private void commitGroup() {
        log("Committing group " + searchConvId);
        // Done and the box are disabled so no second commit or new search starts while the commit
        // is in flight; onError turns them back on.
        doneButton.setEnabled(false);
        searchBox.disable();
        pendingCallback = new SimpleECAPIResponseHandler.Callback<ECAPIResponse>() {
            @Override
            public void onSuccess(ECAPIResponse response) {
                // Started for a result by GroupDetail, which stays; otherwise open the new group.
                if (getCallingActivity() != null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    switchIMConvViewAndFinish(searchConvId);
                }
            }

            @Override
            public void onError(ECAPIResponse response) {
                doneButton.setEnabled(true);
                searchBox.enable();
                showError(response, null);
            }
        };
        // Members already in the group are read-only there; anything else collected is added
        // before the commit.
        IContactSelection contacts = (IContactSelection) forResultAcquire(ForResultType.AlreadyMembers);
        // The selection is acquired, handed the commands, group id and handler, and released
        // straight after the call.
        contacts.addMembersAndCommit(ECAPIcommands, searchConvId, new SimpleECAPIResponseHandler<>(pendingCallback));
        forResultRelease(contacts);
    }

    @Override
    public void onSelectionCount(int count) {
        // Unchanged counts are ignored. Example: going from 0 to 2 shows the strip and, with an
        // empty box, tells the results that the member list is non-empty; going from 2 to 0 hides
        // it again.
        if (count == selectionCount) {
            return;
        }
        selectionCount = count;
        selectionFrame.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count > 0 && noSearchString()) {
            searchResults.onMembersListNonEmpty();
        }
    }

    @Override
    public void onAddUserPositiveClick(String user_uid, String user_name, String email) {
        // Only the user id is used; name and email are not needed to add the member.
        addToNewGroup(user_uid);
    }

    @Override
    public void onInviteUserPositiveClick(String email, String convID) {
        // As in GroupDetail: by dial hint the duologue is made first, an existing one is invited
        // once subscribed.
        if (convID == null || convID.isEmpty()) {
            InviteExternalUserToGroupHelper.INSTANCE.sendInvite(email, this);
        } else {
            PostSubscriptionAction.ActionType.INVITE.addConv(convID);
        }
        // The search is cleared in both cases so the next member can be found.
        clearSearch();
    }

    @Override
    public void onInviteFailed(ECAPIResponse failure) {
        showError(failure, null);
    }

    /* Forwarding and sharing */

    private void forwardTo(String convId, MessageTypes.ImConversationType convType, String contactUid, String title) {
        // With a conversation id the targets are marked and the conversation opens in forward
        // mode. With only a user id a duologue is created first, and setConvId calls back in here
        // with its id, which takes the first branch. With neither, nothing happens.
        if (convId != null && !convId.isEmpty()) {
            if (searchRecents != null) {
                searchRecents.setForwardingTargetConvId(convId);
            }
            searchResults.setForwardingTargetConvUid(convId, contactUid, false);
            // The conversation does the forwarding when it opens.
            switchIMConvViewForward(srcConvId, srcIndex, convId, convType, contactUid, title, -1);
            finish();
        } else if (contactUid != null && !contactUid.isEmpty()) {
            log("Creating duologue with " + contactUid + " to forward to");
            duologueUserUID = contactUid;
            duologueTitle = title;
            searchResults.setForwardingTargetConvUid(null, contactUid, false);
            // The row shows loading until setConvId or onAutoCreateDuologueFailed.
            searchResults.setLoadingUID(contactUid);
            duologueWithUID = new CreateDuologueWithUID(this, 1, false);
            duologueWithUID.create();
            duologueWithUID.retry();
        }
    }

    /**
     * Sends the shared attachment to the conversation, or to the user's duologue; only ShareSearch
     * has one.
     */
    protected void sendAttachment(String convId, String contactUid) {
        // Only logs in this class; a subclass that has an attachment overrides it.
        logw("No attachment to send");
    }

    /* MainIMConversationsBase.OnFragmentInteractionListener (SearchRecents) */

    @Override
    public void imConversationShow(String convID, MessageTypes.ImConversationType convType, String titleHint, long imMessageID, boolean isInactiveGroup) {
        // A recents row has a conversation but no user id, so null is passed; other modes open the
        // conversation at the given message.
        switch (getSearchMode()) {
            case ATTACHMENT_SEND:
                sendAttachment(convID, null);
                break;
            case FORWARD_MESSAGE:
                forwardTo(convID, convType, null, titleHint);
                break;
            default:
                switchIMConvView(convID, false, convType, null, titleHint, imMessageID);
                break;
        }
    }

    @Override
    public void onCall(NumberWrap dialable, boolean voiceOnly) {
        // A call placed from a recents row leaves the screen open.
        switchCallDial(dialable, voiceOnly, false, false);
    }

    @Override
    public void onNonEmptyConversationList() {
    }

    @Override
    public void createConvContextMenu(ArrayList<String> ids) {
        // SearchRecents has no context menu.
    }

    @Override
    public boolean isConvContextMenuVisible() {
        return false;
    }

    @Override
    public void dismissConvContextMenu() {
    }

    @Override
    public void imConversationShowInfo(String convID) {
        // Info is looked up by conversation id alone, with no user id.
        switchContactDetail(null, convID, false, false);
    }

    /* SearchContacts.OnFragmentSearchContactsListener */

    @Override
    public void onSuggestedContactClicked(String email) {
        log("Creating duologue with suggested contact");
        // Stored before the helper is created, as getContactEmail hands it back; the suggestion
        // row waits until onContactConvId or the failure callback.
        duologueEmail = email;
        searchContacts.waitingForConversation(email);
        duologueWithEmail = new CreateDuologueWithEmail(this);
        duologueWithEmail.create();
        duologueWithEmail.retry();
    }

    @Override
    public void onGlobalContactClicked(String userUID) {
        // Global contacts open their one-to-one conversation directly, with no duologue step.
        switchIMConvOne2One(userUID);
        finish();
    }

    /* Duologue creation callbacks */

    @Override
    public NumberWrap getNumber() {
        // Read by CreateDuologueWithNumber, set in onCreateDuologueByAddress.
        return duologueNumber;
    }

    @Override
    public void onCrossOrgConvIdFetched(String convId) {
        // The number path succeeded: the loading hint is cleared and the new duologue opens.
        searchResults.isNotLoading();
        switchIMConvView(convId, false, MessageTypes.ImConversationType.DUOLOGUE, null, null, -1);
        finish();
    }

    @Override
    public void onCrossOrgDuologueCreationFailure(ECAPIResponse lastFailure) {
        searchResults.isNotLoading();
        showError(lastFailure, null);
    }

    @Override
    public String getContactEmail() {
        return duologueEmail;
    }

    @Override
    public void onContactConvId(String convId) {
        // Clears the waiting marker on the suggestion row.
        searchContacts.waitingForConversation(null);
        switchIMConvView(convId, false, MessageTypes.ImConversationType.DUOLOGUE, null, null, -1);
        finish();
    }

    @Override
    public void onDuologueCreationWithEmailFailure(ECAPIResponse lastFailure) {
        searchContacts.waitingForConversation(null);
        showError(lastFailure, null);
    }

    @Override
    public String getUserUID() {
        return duologueUserUID;
    }

    @Override
    public void setConvId(String convId) {
        // The forward resumes with the new duologue id, so forwardTo now opens it and finishes.
        searchResults.isNotLoading();
        forwardTo(convId, MessageTypes.ImConversationType.DUOLOGUE, duologueUserUID, duologueTitle);
    }

    @Override
    public void onAutoCreateDuologueFailed(ECAPIResponse lastFailure) {
        searchResults.isNotLoading();
        // Forward target markers are cleared, so the row is no longer shown as the target after
        // the failure.
        searchResults.setForwardingTargetConvUid(null, null, false);
        showError(lastFailure, null);
    }
}
