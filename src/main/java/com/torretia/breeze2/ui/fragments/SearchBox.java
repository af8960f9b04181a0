package com.torretia.breeze2.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.activities.SearchView;

/**
 * Fragment owning the search text field. It debounces typing into search requests for the host
 * activity, which must implement OnFragmentSearchListener. It also runs itself on its handler to
 * send the delayed request.
 */
public class SearchBox extends FragmentBase implements View.OnClickListener, TextWatcher, Runnable, TextView.OnEditorActionListener {
    private OnFragmentSearchListener mListener;
    private Handler handler;
    private ImageView keypadSwitchButton; // switches between text and dialpad input
    private View goBackButton; // arrow_back omnisearch
    private View searchIcon;
    private ImageView deleteAll;

    /**
     * Holds the last committed search text separately from the EditText. sendRequest reads this
     * copy, not the widget.
     */
    private SearchString searchString = new SearchString(this);

    private boolean dialpad;
    private boolean disabled;

    private View frame;

    /**
     * The flag makes afterTextChanged ignore the one edit caused by setText. The listener is
     * therefore not told to clear, and no search is scheduled.
     */
    public void clearSearchText() {
        skipTextChanged = true;
        searchString.setText("", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        frame = inflater.inflate(R.layout.fragment_search_box, container, false);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View root = getView();

        // Arrow_back for go back button
        goBackButton = root.findViewById(R.id.search_box_back);
        goBackButton.setOnClickListener(this);

        //Search icon
        searchIcon = root.findViewById(R.id.search_box_search);

        //Cancel or Delete
        deleteAll = root.findViewById(R.id.search_box_delete);
        deleteAll.setOnClickListener(this);

        // Switch text with number/symbol keypad
        keypadSwitchButton = root.findViewById(R.id.search_box_keypad);
        keypadSwitchButton.setOnClickListener(this);

        // The delete button is hidden while the text is empty and shown otherwise, each time
        // SearchString.setText runs.
        searchString.setHideView(deleteAll);
        // Set visibility of keypad button depending on calling context.
        if (mListener.getSearchMode() == SearchView.SearchViewMode.NEW_CALL)
            keypadSwitchButton.setVisibility(View.VISIBLE);
        else
            keypadSwitchButton.setVisibility(View.GONE);

        EditText omniEditText = root.findViewById(R.id.search_box_edittext_omni);
        EditText miscEditText = root.findViewById(R.id.search_box_edittext_misc);

        View searchCard = view.findViewById(R.id.search_card);

        int ht;
        // Only one of the two EditTexts is wired up as the live field. The other is hidden and
        // gets no listeners.
        if (getSearchMode() == SearchView.SearchViewMode.OMNISEARCH) {
            searchString.setEditText(omniEditText);
            omniEditText.setVisibility(View.VISIBLE);
            miscEditText.setVisibility(View.GONE);
            goBackButton.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            searchCard.setBackgroundColor(getResources().getColor(R.color.starleafblue));
            deleteAll.setAlpha(54f/100); // 54% opacity for icons in omnisearch.
            deleteAll.setColorFilter(getResources().getColor(R.color.opaque_bright_white));
            // The minimum height is given in dp and converted to pixels below. At density 2.0, 56
            // dp gives a minimum of 112 px.
            ht = 56;
        } else {
            searchString.setEditText(miscEditText);
            miscEditText.setVisibility(View.VISIBLE);
            omniEditText.setVisibility(View.GONE);
            searchCard.setBackgroundColor(getResources().getColor(R.color.opaque_bright_white));
            goBackButton.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            ht = 48;
        }
        // Set consistent frame height
        frame.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ht, getResources().getDisplayMetrics()));


        // If we were disabled before the view was created then swing into action.
        if (disabled)
            searchString.editText.setEnabled(false);

        if (mListener != null)
            searchString.setHintFor(mListener.getSearchMode());

        // This runs after setEditText so that the input type is applied to the field that was just
        // chosen.
        setDialpad(false);
        // The stored text was just reset to empty, so this only reaches the listener when
        // searchWhenEmpty() is true.
        sendRequest(); // Will initiate empty search on joining group view.
        // Keep the keyboard hidden when sharing or forwarding, otherwise show it.
        Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(
                getSearchMode() == SearchView.SearchViewMode.ATTACHMENT_SEND ||
                getSearchMode() == SearchView.SearchViewMode.FORWARD_MESSAGE ?
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    : WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            );
    }

    /**
     * The icon shows the mode the button switches to. It shows the keyboard while dialpad input is
     * active.
     */
    private void setDialpad(boolean dialpad) {
        this.dialpad = dialpad;
        keypadSwitchButton.setImageDrawable(
                getResources().getDrawable(dialpad ? R.drawable.ic_black_keyboard : R.drawable.ic_black_dialpad));
        searchString.editText.setInputType(dialpad ?
                InputType.TYPE_CLASS_PHONE :
                InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentSearchListener) {
            mListener = (OnFragmentSearchListener) context;
            // If the fragment is re-attached while visible, the hint is refreshed to match the new
            // host's mode.
            if (isVisible())
                searchString.setHintFor(mListener.getSearchMode());
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentSearchResultListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // This drops any pending debounced search so it cannot fire after the fragment has
        // stopped.
        if (handler != null)
            handler.removeCallbacksAndMessages(null); // Disable sending search text in handler queue.
    }

    @Override
    public void onResume() {
        super.onResume();
        // In share, forward and suggested-contacts chat modes the field is not focused on resume.
        // This avoids raising the keyboard over the list.
        if (getSearchMode() != SearchView.SearchViewMode.ATTACHMENT_SEND &&
                getSearchMode() != SearchView.SearchViewMode.FORWARD_MESSAGE &&
                !(getSearchMode() == SearchView.SearchViewMode.NEW_CHAT &&
                phoneState.endpoint.capabilities.enable_display_suggested_contacts_v1)) {
            log("Requesting focus for search box as search mode is " + getSearchMode());
            searchString.requestFocus();
        }
    }

    /**
     * Interface enabling inter-fragment communication via our parent activity.
     */
    public interface OnFragmentSearchListener {
        /**
         * Get the current search mode context in which this fragment is launched.
         *
         * @return search mode
         */
        SearchView.SearchViewMode getSearchMode();

        /**
         * Inform fragments that the OmniSearch UI button has been pressed.
         */
        void onFragmentActionBack();

        /**
         * Inform fragments that the search icon/keyboard search/enter button has been pressed.
         */
        void onFragmentActionDone();

        /**
         * Inform fragments that searching the search box has been cleared.
         */
        void onFragmentClearAll();

        /**
         * Inform fragments that the search box contents have updated as per the enclosed 'searchString'
         *
         * @param searchString The text contained in the search box.
         */
        void onFragmentSearchString(String searchString);
    }

    public void onClick(View view) {
        int id = view.getId();
        logClick(id);
        switch (id) {
            case R.id.search_box_back: // go back in omnisearch
                if (mListener != null)
                    mListener.onFragmentActionBack();
                break;

            case R.id.search_box_delete: // cancel/delete search box
                clearEditText();
                break;

            case R.id.search_box_keypad: // Switch to qwerty/abc or digits.
                setDialpad(!dialpad);
                break;

            default:
                loge("No handler for view " + view);
        }
    }

    /**
     * The listener is told first, and then the text is cleared with skipTextChanged left unset.
     * afterTextChanged then sees an empty string and calls onFragmentClearAll a second time.
     */
    void clearEditText() {
        log("clearEditText");
        if (mListener != null)
            mListener.onFragmentClearAll();
        searchString.setText("", true);
        searchString.requestFocus();
    }

    private boolean skipTextChanged;

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * Inform fragments that the user has edited the search box contents.
     *
     * @param editable the edited search box contents
     */
    public void afterTextChanged(final Editable editable) {
        // This consumes the single edit caused by clearSearchText. It only skips one callback, so
        // only one setText may follow the flag.
        if (skipTextChanged) {
            skipTextChanged = false;
            return;
        }
        // Prevent searches queuing up if the user is a faster typist than the engine...
        handler.removeCallbacksAndMessages(null);
        // Attempt to delay the search further for a short search string since a typing user may
        // have more to add to the search string.
        int len = editable.length();
        // An empty box is handled at once with no delay, and is only searched in JOIN_GROUP mode.
        if (len < 1) {
            searchString.setText("", false);

            if (mListener != null)
                mListener.onFragmentClearAll();

            // Some cases need empty search box requests.
            if (searchWhenEmpty())
                sendRequest();
            return;
        }

        // Shorter strings wait longer. Length 1 gives 375, 3 gives 225, and 2 gives 300. From 3
        // characters on, the delay stays at 225 ms.
        int delay = 450 - (len * 75);
        // Clamp the delay to between 225 and 375 ms.
        if (delay < 225)
            delay = 225;
        else if (delay > 375)
            delay = 375;
        // The stored text is updated right after posting. The delayed run() reads it when it
        // fires, so it sees the latest value.
        handler.postDelayed(this, delay);

        searchString.setText(editable.toString(), false);
    }

    @Override
    public void run() {
        sendRequest();
    }

    private void sendRequest() {
        String search = searchString.getRequestStr();
        // Empty text is only sent in modes that want results for an empty query.
        if (search.isEmpty() && ! searchWhenEmpty())
            return;
        if (mListener != null)
            mListener.onFragmentSearchString(search);
        else
            loge("text changed but listener is null! " + Logger.redact(search));
    }

    public boolean searchWhenEmpty() {
        return getSearchMode() == SearchView.SearchViewMode.JOIN_GROUP;
    }

    /**
     * Act upon editor actions. Typically done at the end of text entry.
     *
     * @param textView
     * @param actionId
     * @param keyEvent
     * @return false, the action is never consumed
     */
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning false lets the editor's default handling of the action continue as well.
        if (actionId == EditorInfo.IME_ACTION_DONE)
            if (mListener != null)
                mListener.onFragmentActionDone();

        log("onEditonAction " + actionId + "  " + keyEvent);

        return false;   // don't consume this
    }

    /**
     * Get the current search mode.
     *
     * @return search mode
     */
    public SearchView.SearchViewMode getSearchMode() {
        // This returns null while detached, so callers comparing modes treat that state as
        // matching no mode.
        return mListener == null ? null : mListener.getSearchMode();
    }

    public boolean noSearchString() {
        return searchString != null && searchString.isEmpty();
    }

    /**
     * Attempt the search with the current search string again.
     */
    public void retrySearch() {
        sendRequest();
    }

    /**
     * Disable search box and prevent further edits or searches.
     */
    public void disable() {
        if (disabled)
            return;
        disabled = true;
        if (searchString != null && searchString.editText != null)
            searchString.editText.setEnabled(false);
    }

    /**
     * Enable search box contents editing and searching.
     */
    public void enable() {
        if (! disabled)
            return;
        disabled = false;
        if (searchString != null && searchString.editText != null) {
            searchString.editText.setEnabled(true);
            if (getSearchMode() != SearchView.SearchViewMode.ATTACHMENT_SEND &&
                    getSearchMode() != SearchView.SearchViewMode.FORWARD_MESSAGE) {
                log("Enabling so requesting focus");
                searchString.editText.requestFocus();
            }
        }
    }

    /**
     * Keeps the committed search string and the EditText it is bound to. It also drives the
     * visibility of the delete view.
     */
    static class SearchString {
        private boolean disabled;
        private SearchBox owner;
        private EditText editText;
        private String strSearch;
        private View hideView;

        SearchString(SearchBox owner) {
            this.owner = owner;
        }

        /**
         * Setting the empty text fires afterTextChanged on the owner just after it is attached.
         * That callback takes the empty-text path.
         */
        public void setEditText(EditText editText) {
            this.editText = editText;
            editText.performClick();
            editText.addTextChangedListener(owner);
            editText.setOnEditorActionListener(owner);
            strSearch = "";
            editText.setText(strSearch);
            editText.setSelection(strSearch.length());
        }

        /**
         * With syncToEditText false, only the stored copy changes. This avoids feeding back into
         * afterTextChanged when called from it.
         */
        public void setText(String text, boolean syncToEditText) {
            strSearch = text;
            if (syncToEditText && editText != null)
                editText.setText(text);
            if (hideView != null)
                hideView.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        public void setHideView(View hv) {
            hideView = hv;
        }

        public void requestFocus() {
            editText.requestFocus();
        }

        public String getRequestStr() {
            return strSearch;
        }

        public Point getEditTextCenterPoint() {
            return new Point(
                    (int) editText.getX() + (editText.getWidth() / 8), // 1 / (4 * 2) - allow for gravity center-start
                    (int) editText.getY() + (editText.getHeight() / 2));
        }

        public void setHintFor(SearchView.SearchViewMode mode) {
            switch (mode) {
                case OMNISEARCH:  editText.setHint(ApplicationBreeze2.getStr(R.string.omnisearch_hint)); break;
                case NEW_CALL:    editText.setHint(ApplicationBreeze2.getStr(R.string.newCall_hint)); break;
                case NEW_CHAT:
                    if (owner.phoneState.endpoint.capabilities.enable_cross_org_invites_v1)
                        editText.setHint(R.string.newChat_hint_crossOrg);
                    else
                        editText.setHint(R.string.newChat_hint);
                    break;
                case ADD_MEMBER_TO_GROUP:
                case ADD_MEMBERS_COMMIT_GROUP:
                    if (owner.phoneState.endpoint.capabilities.enable_cross_org_groups_v1)
                        editText.setHint(ApplicationBreeze2.getStr(R.string.groupAddMember_crossOrg_hint));
                    else
                        editText.setHint(ApplicationBreeze2.getStr(R.string.groupAddMember_hint));
                    break;
                case JOIN_GROUP:  editText.setHint(ApplicationBreeze2.getStr(R.string.joinGroup_hint)); break;
                case ATTACHMENT_SEND:
                case FORWARD_MESSAGE:  editText.setHint(ApplicationBreeze2.getStr(R.string.search_label)); break;
                default:
                    break;
            }
        }

        public boolean isEmpty() {
            return strSearch == null || strSearch.isEmpty();
        }
    }
}
