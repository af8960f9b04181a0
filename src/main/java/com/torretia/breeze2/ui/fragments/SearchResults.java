/*
 * Shows the results of a contact search in a RecyclerView and switches between four states: an
 * initial help text, an error view with a retry button, a "no results" view with an invite hint,
 * and the result list itself. The hosting activity must implement OnFragmentSearchResultListener.
 * onAttach registers this fragment with it as a cache listener, so each search response arrives in
 * onCacheUpdated, which decides which view is visible. The adapter is created in onAttach and
 * attached to the RecyclerView later in onViewCreated. The package-private onSearchElement methods
 * relay actions to the listener, some packed into an Intent. onDetach unregisters and clears the
 * listener, after which those relays do nothing.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.decor.response.SearchOmni;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.activities.SearchView;
import com.torretia.breeze2.ui.helpers.InviteExternalUserToGroupHelper;
import com.torretia.breeze2.ui.helpers.RecyclerViewScrollListener;
import com.torretia.breeze2.ui.helpers.TextWithLinksHelper;

/**
 * Responsible for displaying matched results from a search, they can present actions in different modes determined by
 * the searchMode
 */

public class SearchResults extends FragmentBase implements ECAPIRespCache.OnECAPICacheListener<SearchOmni>, View.OnClickListener {
    /**
     * Assigned only in onViewCreated. The listener is registered in onAttach, before the view
     * exists, so onCacheUpdated and the relay methods null-check it.
     */
    private RecyclerView mRecyclerView;

    /**
     * The same layout manager is handed to both the RecyclerView and scrollListener in
     * onViewCreated.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created anew on every onAttach, which runs before onViewCreated, so it is never null when it
     * is set on the RecyclerView.
     */
    private SearchResultAdapter mAdapter;

    //Layout contains view for displaying a string of text, used initially and when no results are found
    private boolean showInitial = true; //Should the help view be shown
    /**
     * The omni help is shown only in OMNISEARCH mode. The short help is shared by the other modes,
     * and its text is set per mode through initialViewHelpShortText.
     */
    private View initialViewHelpOmni;
    private View initialViewHelpShort;
    private TextView initialViewHelpShortText;

    //Join group mode only empty view
    private boolean showJoinGroupEmptyHelp;

    /**
     * The host activity, cast in onAttach. It becomes null in onDetach, which is why every
     * callback path checks it.
     */
    OnFragmentSearchResultListener mListener;

    //Layout contains view for displaying errors on a search
    private View searchErrorView;
    /**
     * Wired to this fragment's onClick, which asks the listener to retry the search.
     */
    private View searchErrorRetryButton;

    //Layout contains view for displaying no results have been found
    private View noResultsView;
    /**
     * Its text is picked in showNoResultsView from the search mode and the endpoint capability
     * flags.
     */
    private TextView noResultsHint;

    //Has any successful search occurred
    private boolean anySuccessfulSearchSeen;

    /**
     * Written only by setForwardingTargetConvUid. Nothing in this class reads them.
     */
    public String forwardingTargetConvId;
    public String forwardingTargetConvUid;

    /**
     * Final, so it outlives view recreation. onViewCreated gives it the layout manager and an
     * IScroll callback that reports the last visible row to the listener.
     */
    private final RecyclerViewScrollListener scrollListener = new RecyclerViewScrollListener();

    /*=======================
     * Fragment Lifecycle
     *======================*/

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_results, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view just created. The null check only stops the setup below from
        // running on a missing view.
        final View rootView = getView();
        if (rootView == null) {
            return;
        }

        mRecyclerView = rootView.findViewById(R.id.search_results_recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip relayout of itself.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The list starts hidden and is made visible only by onCacheUpdated once a response with
        // at least one result arrives.
        mRecyclerView.setVisibility(View.GONE);

        mRecyclerView.setAdapter(mAdapter);

        //Initial view found by sub-type of search
        initialViewHelpOmni = rootView.findViewById(R.id.search_results_initial_help_omni);
        // Every state view starts hidden. The showInitial block below then reveals at most one
        // help view for the current mode.
        initialViewHelpOmni.setVisibility(View.GONE);

        initialViewHelpShort = rootView.findViewById(R.id.search_results_initial_help_short);
        initialViewHelpShort.setVisibility(View.GONE);

        initialViewHelpShortText = rootView.findViewById(R.id.search_results_initial_help_text);

        //Search error view
        searchErrorView = rootView.findViewById(R.id.search_results_search_error);
        searchErrorView.setVisibility(View.GONE);

        searchErrorRetryButton = rootView.findViewById(R.id.search_results_search_error_retry);
        searchErrorRetryButton.setOnClickListener(this);

        noResultsView = rootView.findViewById(R.id.search_results_no_results_layout);
        noResultsHint = rootView.findViewById(R.id.search_results_no_results_hint);
        // Null-safe. Here it simply hides the freshly found layout.
        hideNoResultsView();

        // showInitial stays true until the first non-empty result. A view recreated after results
        // were seen therefore shows no help text.
        if (showInitial) {
            SearchView.SearchViewMode searchMode = getSearchViewMode();
            switch (searchMode) {
                case OMNISEARCH: {
                    initialViewHelpOmni.setVisibility(View.VISIBLE);
                    break;
                }
                case NEW_CHAT: {
                    // With suggested contacts enabled, the short help stays hidden. Otherwise its
                    // text depends on whether cross-org invites are enabled.
                    if (phoneState.endpoint.capabilities.enable_display_suggested_contacts_v1) {
                        initialViewHelpShort.setVisibility(View.GONE);
                    } else {
                        initialViewHelpShort.setVisibility(View.VISIBLE);
                        if (phoneState.endpoint.capabilities.enable_cross_org_invites_v1) {
                            initialViewHelpShortText.setText(R.string.newChat_empty_text_crossOrg);
                        } else {
                            initialViewHelpShortText.setText(R.string.newChat_empty_text);
                        }
                    }
                    break;
                }
                case NEW_CALL: {
                    initialViewHelpShort.setVisibility(View.VISIBLE);
                    initialViewHelpShortText.setText(ApplicationBreeze2.getStr(R.string.newCall_empty_text));
                    break;
                }
                // JOIN_GROUP help is shown here only if an earlier empty response set
                // showJoinGroupEmptyHelp, which restores it on view recreation.
                // ADD_MEMBER_TO_GROUP has no case and shows no help.
                case JOIN_GROUP: {
                    if (showJoinGroupEmptyHelp) {
                        showJoinGroupEmptyText();
                    }
                    break;
                }
                case ADD_MEMBERS_COMMIT_GROUP: {
                    initialViewHelpShort.setVisibility(View.VISIBLE);
                    initialViewHelpShortText.setText(ApplicationBreeze2.getStr(R.string.newGroupAddPeople_empty_text));
                    break;
                }
            }
        }

        // The scroll listener is given the layout manager the RecyclerView uses before it is added
        // as a scroll listener.
        scrollListener.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(scrollListener);
        scrollListener.addListener(new RecyclerViewScrollListener.IScroll() {
            @Override
            public void onFirstVisUpdated(int firstItemNow, int lastVisibleItemNow) {
                //Don't update position in the list if lastVisibleItemNow is less than zero as this represents
                //an unknown position (a view in motion)
                if (lastVisibleItemNow < 0) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                mListener.setLastPosition(lastVisibleItemNow);
            }

            @Override
            public void onScroll(int dX, int dY, int extentY, boolean firstVisibleChanged, boolean atBottom) {
            }

            @Override
            public void onScrollStateChanged(int newState) {
            }
        });

    }

    /*=====================
     * Reacting to State Changes
     *====================*/

    SearchView.SearchViewMode getSearchViewMode() {
        // Returns null between onDetach and the next onAttach.
        if (mListener == null) {
            return null;
        }

        return mListener.getSearchMode();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Reset on each attach so the JOIN_GROUP empty-help decision starts fresh.
        anySuccessfulSearchSeen = false;

        mAdapter = new SearchResultAdapter(this);

        if (context instanceof OnFragmentSearchResultListener) {
            mListener = (OnFragmentSearchResultListener) context;
            mListener.listenerRegister(this);

            // An initial selection mode from isReturnSingle. onActivityCreated later replaces it
            // based on the search mode.
            if (mListener.isReturnSingle()) {
                mAdapter.setSelectionMode(SearchResultAdapter.SelectionMode.SINGLE);
            } else {
                mAdapter.setSelectionMode(SearchResultAdapter.SelectionMode.ADD_CONTACTS);
            }

            mAdapter.setSearchViewMode(mListener.getSearchMode());
        } else {
            // Failing fast means every later call on mListener can assume the host implements the
            // interface.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentSearchResultListener");
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mListener is non-null here because onAttach threw otherwise. ADD_MEMBERS_COMMIT_GROUP
        // gets ADD_CONTACTS, ADD_MEMBER_TO_GROUP gets SINGLE, and every other mode gets NONE,
        // overriding the choice made in onAttach.
        SearchView.SearchViewMode searchMode = mListener.getSearchMode();
        mAdapter.setSearchViewMode(searchMode);
        switch (searchMode) {
            case ADD_MEMBERS_COMMIT_GROUP: {
                mAdapter.setSelectionMode(SearchResultAdapter.SelectionMode.ADD_CONTACTS);
                break;
            }
            case ADD_MEMBER_TO_GROUP: {
                mAdapter.setSelectionMode(SearchResultAdapter.SelectionMode.SINGLE);
                break;
            }
            default: {
                mAdapter.setSelectionMode(SearchResultAdapter.SelectionMode.NONE);
                break;
            }
        }
    }

    /**
     * Hides both help views and the list together, leaving the error and no-results views as they
     * are.
     */
    public void onMembersListNonEmpty() {
        initialViewHelpOmni.setVisibility(View.GONE);
        initialViewHelpShort.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    private void showJoinGroupEmptyText() {
        // The null check lets onCacheUpdated call this before the view is created. The flag set by
        // the caller then restores the text in onViewCreated.
        if (initialViewHelpShort != null) {
            initialViewHelpShort.setVisibility(View.VISIBLE);
            initialViewHelpShortText.setText(ApplicationBreeze2.getStr(R.string.joinGroup_empty_text));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mListener != null) {
            // Unregistering stops cache updates from reaching a fragment that has no host.
            mListener.listenerUnregister(this);
        }

        mListener = null;
    }

    @Override
    public void onCacheUpdated(SearchOmni searchResultsOmni) {
        log("onSearchResultsUpdated  " + (searchResultsOmni == null ? "null" : searchResultsOmni));

        // A null response means "clear": the error and no-results views are hidden, while the list
        // and help views keep their state. clearAll relies on this.
        if (searchResultsOmni == null) {
            if (searchErrorView != null) {
                searchErrorView.setVisibility(View.GONE);
            }

            hideNoResultsView();
            return;
        }

        // An error is ignored only when the search string is empty and the host does not search on
        // empty input. In that case processing falls through to the result count. Otherwise the
        // error view is shown and the current list is left untouched.
        if (searchResultsOmni.hasError()) {
            if (mListener.noSearchString() && mListener.noSearchWhenEmpty()) {
                log("Ignoring error search when empty string");
                if (searchErrorView != null) {
                    searchErrorView.setVisibility(View.GONE);
                }
            } else {
                log("Error in search results: " + searchResultsOmni.error_code + " : " + searchResultsOmni.error_message);
                if (searchErrorView != null) {
                    searchErrorView.setVisibility(View.VISIBLE);
                }
                return;
            }
        } else {
            if (searchErrorView != null) {
                searchErrorView.setVisibility(View.GONE);
            }
        }

        // With results, the help views are dropped for good (showInitial false), JOIN_GROUP help
        // is disabled, and the adapter receives the new response.
        boolean hasResults = searchResultsOmni.results.size() != 0;
        if (hasResults) {
            showInitial = false;
            anySuccessfulSearchSeen = true;
            // Only the short help is null-checked because both help views are assigned together in
            // onViewCreated.
            if (initialViewHelpShort != null) {
                initialViewHelpShort.setVisibility(View.GONE);
                initialViewHelpOmni.setVisibility(View.GONE);
            }
            if (mRecyclerView != null) {
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            showJoinGroupEmptyHelp = false;

            hideNoResultsView();

            if (mAdapter != null) {
                mAdapter.resultsUpdated(searchResultsOmni);
            }

            if (mRecyclerView != null) {
                // invalidate only requests a redraw. The adapter has already been given the new
                // data.
                mRecyclerView.invalidate();
            }
        } else {
            // An empty response is handled by mode. The four search modes show the no-results view
            // only when there is a search string; with an empty string they just hide it.
            // JOIN_GROUP shows its help text. ADD_MEMBERS_COMMIT_GROUP falls through with no
            // change.
            SearchView.SearchViewMode searchViewMode = getSearchViewMode();
            switch (searchViewMode) {
                case ADD_MEMBER_TO_GROUP:
                case NEW_CHAT:
                case NEW_CALL:
                case OMNISEARCH: {
                    if (!mListener.noSearchString()) {
                        if (mRecyclerView != null) {
                            mRecyclerView.setVisibility(View.GONE);
                        }

                        // true is passed only for ADD_MEMBER_TO_GROUP, which selects the
                        // group-specific hint.
                        showNoResultsView((searchViewMode == SearchView.SearchViewMode.ADD_MEMBER_TO_GROUP));
                    } else {
                        hideNoResultsView();
                    }

                    break;
                }
                case JOIN_GROUP: {
                    // For example, if the first JOIN_GROUP response is empty, the help is shown
                    // and remembered. Once any response with results has arrived since attach,
                    // later empty responses leave the screen as it is.
                    if (!anySuccessfulSearchSeen) {
                        showJoinGroupEmptyHelp = true;
                        showJoinGroupEmptyText();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Null-safe because onCacheUpdated can call it before onViewCreated has found the layout.
     */
    private void hideNoResultsView() {
        log("Hide no results view");
        //Hide no results view
        if (noResultsView != null) {
            noResultsView.setVisibility(View.GONE);
        }
    }

    private void showNoResultsView(boolean addingToGroup) {
        log("Show no results view");

        //Show no results view
        if (noResultsView == null) {
            // Returns before touching the hint and help views when the view has not been built
            // yet.
            return;
        }

        noResultsView.setVisibility(View.VISIBLE);
        initialViewHelpShort.setVisibility(View.GONE);
        initialViewHelpOmni.setVisibility(View.GONE);

        // The group case checks the cross-org groups flag, the other case checks the cross-org
        // invites flag. When the flag is off, both fall back to the same plain invite tip with an
        // underlined link.
        if (addingToGroup) {
            if (phoneState.endpoint.capabilities.enable_cross_org_groups_v1) {
                noResultsHint.setText(R.string.searchResults_none_groupInviteTip_crossOrg);
            } else {
                noResultsHint.setText(R.string.searchResults_none_inviteTip);
                // The helper receives a factory for a span whose click opens the invite flow.
                // mListener is checked at click time, so a click after detach does nothing.
                TextWithLinksHelper.linkUnderline(
                        noResultsHint,
                        R.string.searchResults_none_inviteTip,
                        () -> new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                if (mListener != null) {
                                    mListener.openInvite();
                                }
                            }
                        },
                        true);
            }
        } else {
            if (phoneState.endpoint.capabilities.enable_cross_org_invites_v1) {
                noResultsHint.setText(R.string.searchResults_none_inviteTip_crossOrg);
            } else {
                noResultsHint.setText(R.string.searchResults_none_inviteTip);
                // Same link setup as the group branch, repeated for the non-group hint.
                TextWithLinksHelper.linkUnderline(
                        noResultsHint,
                        R.string.searchResults_none_inviteTip,
                        () -> new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                if (mListener != null) {
                                    mListener.openInvite();
                                }
                            }
                        },
                        true);
            }
        }
    }

    /**
     * Each relay checks mListener, so actions that arrive after onDetach are dropped.
     */
    void onSearchElementGlobalContactClick(String convId, MessageTypes.ImConversationType convType,
                                           String contactUid, String displayName, boolean isInactiveGroup, String emailAddress) {
        if (mListener != null) {
            mListener.onContactClick(convId, convType, contactUid, displayName, isInactiveGroup, emailAddress);
        }
    }

    void onSearchElementDialNumber(ECAPIRespContactBase.Number number) {
        if (mListener != null) {
            mListener.onFragmentDialNumber(number);
        }
    }

    void onSearchElementCreateDuologueByAddress(ECAPIRespContactBase.Number by_address) {
        if (mListener != null) {
            mListener.onCreateDuologueByAddress(by_address);
        }
    }

    void onSearchElementAddExternalUserToGroup(String contactUID, String name, String email, String orgName) {
        if (mListener != null) {
            mListener.onAddExternalUserToGroup(contactUID, name, email, orgName);
        }
    }

    void onSearchElementInviteDialHintFromExistingGroup(String contactEmail, ECAPIRespContactBase.Number dial_hint) {
        if (mListener != null) {
            mListener.onInviteDialHintFromExistingGroup(contactEmail, dial_hint);
        }
    }

    void onSearchElementInviteDuologueFromExistingGroup(String contactEmail, String convId) {
        if (mListener != null) {
            mListener.onInviteDuologueFromExistingGroup(contactEmail, convId);
        }
    }

    void onSearchElementInvitedUserClicked(String contactUID) {
        if (mListener != null) {
            mListener.onInvitedUserClicked(contactUID);
        }
    }

    /**
     * After the contact is handed over, the list is hidden whether or not a listener was attached.
     */
    void onSearchElementAddInternalUserToNewGroup(String contactUID, String name) {
        if (mListener != null) {
            mListener.onAddUserToNewGroup(contactUID, name);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The contact details travel as Intent extras under fixed "Xtra" keys instead of as method
     * arguments.
     */
    void onSearchElementAddExternalUserToNewGroup(String contactUID, String name, String email, String orgName) {
        if (mListener != null) {
            Intent intent = new Intent();
            intent.putExtra("XtraExternalUserUid", contactUID);
            intent.putExtra("XtraExternalUserName", name);
            intent.putExtra("XtraExternalUserEmail", email);
            intent.putExtra("XtraExternalUserOrgName", orgName);

            mListener.onAddExternalUserToNewGroup(intent);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    void onSearchElementInviteDialHintFromNewGroup(String contactEmail, ECAPIRespContactBase.Number dial_hint) {
        if (mListener != null) {
            // The Number is stored through the helper singleton, while only the email goes into
            // the Intent.
            InviteExternalUserToGroupHelper.INSTANCE.saveDetails(contactEmail, dial_hint);
            Intent intent = new Intent();
            intent.putExtra("XtraExternalUserEmail", contactEmail);
            mListener.showInviteDialHintDialog(intent);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends both the email and the conversation id as extras, then hides the list like the other
     * new-group actions.
     */
    void onSearchElementInviteDuologueFromNewGroup(String contactEmail, String convId) {
        if (mListener != null) {
            Intent intent = new Intent();
            intent.putExtra("XtraExternalUserEmail", contactEmail);
            intent.putExtra("XtraExternalConvId", convId);
            mListener.showInviteDuologueDialog(intent);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the email is sent. The list is hidden afterwards.
     */
    void onSearchElementShowInvitedUserDialog(String contactEmail) {
        if (mListener != null) {
            Intent intent = new Intent();
            intent.putExtra("XtraExternalUserEmail", contactEmail);
            mListener.showInvitedUserDialog(intent);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the error and no-results views via a null response, then also hides the list, which
     * the null path leaves visible.
     */
    public void clearAll() {
        onCacheUpdated(null);
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /*=====================
     * Interactions
     *====================*/

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        // The retry button is the only view registered with this listener.
        if (v.getId() == R.id.search_results_search_error_retry) {
            if (mListener != null) {
                mListener.retrySearch();
            }
        }
    }

    /**
     * The setLoading variants mark a conversation id, a user uid, or the dial-hint flag.
     * isNotLoading passes null, null, false to clear all three. mAdapter exists once onAttach has
     * run.
     */
    public void setLoadingConvID(String convId) {
        mAdapter.setLoading(convId, null, false);
    }

    public void setLoadingUID(String uid) {
        mAdapter.setLoading(null, uid, false);
    }

    public void isLoadingDialHint(){
        mAdapter.setLoading(null, null, true);
    }

    public void isNotLoading(){
        mAdapter.setLoading(null, null, false);
    }

    /**
     * The adapter is asked to rebind every row only when clearTactileFeedback is false.
     */
    public void setForwardingTargetConvUid(String convId, String user_uid, boolean clearTactileFeedback) {
        forwardingTargetConvId = convId;
        forwardingTargetConvUid = user_uid;
        if (!clearTactileFeedback) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The contract the host activity must meet. onAttach enforces it, and every callback from this
     * fragment goes through it.
     */
    public interface OnFragmentSearchResultListener {
        SearchView.SearchViewMode getSearchMode();

        boolean isReturnSingle();

        /**
         * Called from onAttach and onDetach respectively, pairing each registration with a
         * removal.
         */
        void listenerRegister(ECAPIRespCache.OnECAPICacheListener<SearchOmni> listener);

        void listenerUnregister(ECAPIRespCache.OnECAPICacheListener<SearchOmni> listener);

        void onContactClick(String convId, MessageTypes.ImConversationType convType, String contactUid, String displayName, boolean isInactiveGroup, String emailAddress);

        void retrySearch();

        int getRequestCode();

        /**
         * Together with noSearchWhenEmpty it decides whether a search error is suppressed. On its
         * own it decides whether an empty response shows the no-results view.
         */
        boolean noSearchString();

        boolean noSearchWhenEmpty();

        void onFragmentDialNumber(ECAPIRespContactBase.Number number);

        void onCreateDuologueByAddress(ECAPIRespContactBase.Number number);

        void onAddExternalUserToGroup(String contactUID, String name, String email, String orgName);

        void onInviteDialHintFromExistingGroup(String email, ECAPIRespContactBase.Number dialHint);

        void onInviteDuologueFromExistingGroup(String email, String convId);

        void onInvitedUserClicked(String contactUID);

        void onAddUserToNewGroup(String contactUID, String name);

        void onAddExternalUserToNewGroup(Intent intent);

        void showInviteDialHintDialog(Intent intent);

        void showInviteDuologueDialog(Intent intent);

        void showInvitedUserDialog(Intent intent);

        void openInvite();

        /**
         * Receives the last visible adapter position from the scroll callback. Negative values are
         * filtered out before this is called.
         */
        void setLastPosition(int lastVisibleItem);
    }
}
