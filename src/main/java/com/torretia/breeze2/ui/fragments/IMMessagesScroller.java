/*
 * Shows a conversation's messages in a RecyclerView and keeps scrolling, stacking and read state
 * in step with incoming data. Message pages arrive from a pre-cache command in onCacheUpdated, and
 * conversation or member changes arrive through onConversationUpdate and onMembersUpdated; both
 * paths hand the adapter's ScrollCommand results to handleScrollCommand. Global layout callbacks
 * detect the soft keyboard and let the list switch between stacking from the top and from the end,
 * with scrolls that cannot run yet parked in pendingScroll. Scroll listeners move the cache cursor
 * and report the last visible message as read. Menu and message actions are forwarded to the host
 * activity through OnFragmentInteractionListener. onAttach must run before onViewCreated, because
 * it creates the adapter and cache command that the view setup wires together.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.data.IMMessageData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.decor.response.IMMessages;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.ui.helpers.RecyclerViewScrollListener;
import com.torretia.breeze2.ui.helpers.ScrollControllableRecyclerView;

import java.util.ArrayList;

/**
 * Serves as the listener for cached message pages, as the callback for scroll button visibility,
 * and as the global layout listener that drives keyboard detection.
 */
public class IMMessagesScroller extends BaseMembersScroller implements
        ECAPIRespCache.OnECAPICacheListener<IMMessages>,
        IMMembersScroller.ScrollButtonVisibleCallback,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Passed to configureCaching on every conversation update as the caching limit for this
     * conversation.
     */
    static final int MAX_CACHING = 100;
    /**
     * Created and registered in onAttach, cleaned up and set to null in onDetach; a null value
     * makes onConversationUpdate return early.
     */
    private ECAPIRespCache.CommandIMMessagesPreCache cacheCmdMessages;

    // link to controlled recycler view
    protected ScrollControllableRecyclerView mRecyclerView;
    /**
     * Created in onAttach, so it already exists when onViewCreated attaches it and builds the
     * cursor updater around it.
     */
    private IMMessagesAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    // link to activity
    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's own root view. It supplies window insets, the visible display frame and the
     * tree observer, and a zero height on it means layout has not happened yet.
     */
    private View baseView;

    // window root view, used to measure the keyboard height
    private View rootView;

    // if the keyboard is currently visible
    private boolean keyboardVisible;

    // marks messages read as the list is scrolled
    private IMMessageUnreadScrollUpdater unreadScrollUpdater;

    /**
     * Created with the fragment, so listeners can be added in onAttach before any view exists. It
     * fans visible-position changes out to the cursor updater, the unread updater and the
     * activity's listener.
     */
    private RecyclerViewScrollListener recyclerViewScrollListener = new RecyclerViewScrollListener();

    // set to true when hit the end of the stack
    private boolean hasReachedBottom;

    // latest messages, used when marking messages read
    private IMMessages unreadMessages;

    /**
     * Highest message index already reported as read. It only moves forward and is compared with
     * the newest message index to decide whether a report is needed.
     */
    private long knownReadIndex;

    // update indexed information
    private IMMessagesCursorScrollUpdater cursorScrollUpdater;

    /**
     * Can be called from onAttach, before the view and layout manager exist; the listener is only
     * stored until the view is wired.
     */
    public void addScrollListener(RecyclerViewScrollListener.IScroll lstnr) {
        if (recyclerViewScrollListener == null) {
            loge("scroll listener has not been initialized");
            return;
        }
        recyclerViewScrollListener.addListener(lstnr);
    }

    // for detecting a modified keyboard state
    private int lastHeight = -1;
    /**
     * Set from the configuration in onConfigurationChanged. Landscape blocks restacking and leaves
     * the navigation bar out of the keyboard height sum.
     */
    private boolean landscape;

    /**
     * Set on every configuration change and cleared by the first detection pass that sees a new
     * visible height, which is then skipped.
     */
    private boolean recentlyChangedOrientation;

    /**
     * A scroll that could not run yet, either because the view had no height or because a restack
     * had just happened. checkRestackScroll runs it and clears it.
     */
    private IMMessagesAdapter.ScrollCommand pendingScroll;
    /**
     * Makes the keyboard opening scroll to the end only once; it is cleared again when the
     * keyboard hides.
     */
    private boolean scrollToEndSinceKeyboardVisible;

    // caches if anything has changed
    private long oldIMConvDataChangeSeq = -1;

    // member render change caching
    private long lastMemberRenderCounter = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment framework adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_immessages, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.immessages_recycler_view);

        registerForContextMenu(view);

        // Item changes do not resize the RecyclerView itself, so it can skip a full relayout when
        // items change.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        // Starts stacking from the top; maybeRestack and checkShouldRestackFromTop switch this
        // flag later.
        mLayoutManager.setStackFromEnd(false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter, the scroll listener and the recycler view share one layout manager, so they
        // all read the same visible positions.
        mRecyclerView.setAdapter(mAdapter);
        recyclerViewScrollListener.setLayoutManager(mLayoutManager);
        mAdapter.setLinearLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(recyclerViewScrollListener);

        // disable blinking on list item change
        mRecyclerView.setItemAnimator(null);

        // The adapter is passed as the FirstItemChangedListener. This needs cacheCmdMessages from
        // onAttach, and the updater keeps that reference even after onDetach sets the field to
        // null.
        cursorScrollUpdater = new IMMessagesCursorScrollUpdater(mAdapter, cacheCmdMessages);
        // Gives the unread updater a back reference so it can set hasReachedBottom and call
        // markMessagesRead directly.
        unreadScrollUpdater = new IMMessageUnreadScrollUpdater(this);

        recyclerViewScrollListener.addListener(cursorScrollUpdater);
        recyclerViewScrollListener.addListener(unreadScrollUpdater);

        baseView = view;

        // get the root view for keyboard detection
        if (getActivity() == null) {
            throw new RuntimeException("getActivity() in IMMessagesScroller returned null");
        }

        // The decor root view's height is the full window height that the pre-Android 11 detection
        // compares the visible frame against.
        rootView = getActivity().getWindow().getDecorView().getRootView();
    }

    /**
     * Keyboards changes trigger this method
     */
    @Override
    public void onGlobalLayout() {
        // A left private group always stays top-stacked and gets no keyboard handling or scrolling
        // at all.
        if (imConversation != null && imConversation.isLeftPrivateGroup()) {
            mLayoutManager.setStackFromEnd(false);
            return;
        }

        // API level 30 is Android 11, the first version where WindowInsets.Type.ime() can report
        // keyboard visibility directly.
        if (Build.VERSION.SDK_INT >= 30) {
            detectKeyboardR();
        } else {
            detectKeyboardPreR();
        }

        // fix keyboard problems when bottom item is larger than screen
        if ((mLayoutManager.getStackFromEnd()) && pendingScroll == null) {
            return;
        }

        // Posted with a short delay so that restacking or scrolling runs after the current layout
        // pass instead of inside it.
        getTempHandler().postDelayed(this::checkRestackScroll, 1L);
    }

    /*
    From Android 11 the keyboard visibility is read from the window insets.
    Older versions fall back to comparing the visible frame with the root view height.
     */

    private void detectKeyboardR() {
        // This local shadows the field; onUpdatedKeyboard compares it with the field and updates
        // the field.
        boolean keyboardVisible = baseView.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
        log("Keyboard visibility: "+keyboardVisible);

        onUpdatedKeyboard(keyboardVisible, "");
    }

    /**
     * Works out the keyboard height as the root height minus the navigation bar (portrait only),
     * the visible frame and the status bar. For example, root 2000, nav 100, status 50 and a
     * visible frame of 1850 give 0, which means hidden; a visible frame of 1050 gives 800, which
     * means visible.
     */
    private void detectKeyboardPreR() {
        Rect r = new Rect();
        baseView.getWindowVisibleDisplayFrame(r);

        final int topPos = r.top;
        final int bottomPos = r.bottom;
        final int visibleVerticalSize = bottomPos - topPos;

        int size = rootView.getHeight();

        // getResources needs the fragment to be attached to a context, so the check has to come
        // before the dimension lookups.
        if (!isAdded()) {
            log(2, "onGlobalLayout called but not currently added to an activity");
            return;
        }

        // getIdentifier returns 0 when the dimension is not defined, so the height then stays at
        // 0.
        int navBarResourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        if (navBarResourceId > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(navBarResourceId);
        }

        int statusBarResourceId= getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (statusBarResourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusBarResourceId);
        }

        int diffy = size - (
                (landscape ? 0 : navigationBarHeight) // this doesn't seem to work properly for landscape mode
                + visibleVerticalSize
                + statusBarHeight);

        // dont draw on this redraw, the height will change in the next one
        if (recentlyChangedOrientation && visibleVerticalSize != lastHeight) {
            // height changed on orientation change
            log("Height changed due to orientation change");
            if (mAdapter != null) {
                log(3, "Notify data set changed after rotate");
                // the contents of the list will change as a result of width change
                mAdapter.notifyDataSetChanged();
            }
            recentlyChangedOrientation = false;
            lastHeight = visibleVerticalSize;
            return;
        }

        // Recorded on every pass that gets this far, so the next rotation check compares against
        // the latest height.
        lastHeight = visibleVerticalSize;

        // don't trigger on the nav bar sometimes being shown and hidden when scrolling
        if (diffy < -navigationBarHeight) {
            return;
        }

        onUpdatedKeyboard(diffy > 0, " (height "+diffy+"/"+size+"/"+visibleVerticalSize+"/"+navigationBarHeight+"/"+statusBarHeight+"/"+landscape+")");
    }

    /**
     * Acts only on a change of state, so repeated layout passes with the same visibility do
     * nothing.
     */
    private void onUpdatedKeyboard(boolean visible, String log) {
        if (keyboardVisible == visible) {
            return;
        }
        keyboardVisible = visible;


        if (keyboardVisible) {
            log("Keyboard visible"+log);
        } else {
            log("Keyboard not visible"+log);
            // Allows the next keyboard opening to scroll to the end again.
            scrollToEndSinceKeyboardVisible = false;
        }
    }

    /**
     * Refreshes the listener's visible positions first, then does at most one thing: restack,
     * scroll to the end when the keyboard opens, or run the deferred scroll. maybeRestack refuses
     * while the keyboard is visible, so the first two cannot both happen on one pass.
     */
    private void checkRestackScroll() {
        if (mLayoutManager == null) {
            return;
        }
        recyclerViewScrollListener.update(mRecyclerView);

        if (maybeRestack())  {
            return;
        }

        // if re-stacking didn't happen, maybe we need to scroll instead
        if ((!mLayoutManager.getStackFromEnd()) && (mAdapter.getItemCount() > 0)) {
            if (keyboardVisible && !scrollToEndSinceKeyboardVisible) {
                log("Scrolling to end in onGlobalLayout");
                scrollToEnd();
                scrollToEndSinceKeyboardVisible = true;
                return;
            }
        }

        if (pendingScroll != null) {
            log("Handling deferred scroll command");
            handleScrollCommand(pendingScroll);
            // Cleared after running so the same command is not replayed on the next layout pass.
            pendingScroll = null;
            return;
        }
    }

    /**
     * Sets hasReachedBottom so that markMessagesRead uses the exact last visible position.
     */
    private void scrollToEnd() {
        log("scrollToEnd()");

        hasReachedBottom = true;

        // if there are items offscreen above when we use stackFromEnd, the items on the bottom
        // get pushed up and outside of the visible space
        if (!mLayoutManager.getStackFromEnd()) {
            // manually scroll to where it wants to go if it's visible
            View child = mRecyclerView.getChildAt(mAdapter.getItemCount() - 1);
            if (child != null) {
                int childHeight = child.getHeight();
                int viewHeight = mRecyclerView.getHeight();
                if (childHeight != 0 && viewHeight != 0) {
                    // Places the last item's bottom at the view's bottom. For example, a view 1200
                    // px tall and a child 300 px tall give an offset of 900.
                    int offset = viewHeight - childHeight;
                    log("Offset " + offset + " viewHeight = " + viewHeight + " childHeight = " + childHeight);
                    mLayoutManager.scrollToPositionWithOffset(mAdapter.getItemCount() - 1, offset);
                    return;
                }
            }
        }

        // Fallback when stacked from the end or when the last child is not measured yet.
        mLayoutManager.scrollToPosition(mAdapter.getItemCount()-1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach()");

        // Built here rather than in onViewCreated, so it outlives view recreation and is ready
        // when the view is wired.
        mAdapter = new IMMessagesAdapter(this);

        cacheCmdMessages = new ECAPIRespCache.CommandIMMessagesPreCache();
        // Registering this fragment routes every cached message page into onCacheUpdated.
        cacheCmdMessages.listenerRegister(this);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;

            // add the listener supplied by the activity
            RecyclerViewScrollListener.IScroll lstnr = mListener.getScrollListener();
            if (lstnr != null) {
                this.addScrollListener(lstnr);
            }

        } else {
            // A host that does not implement the interface cannot run this fragment, so attaching
            // fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach");
        // Unregisters this listener from the cache command; the null field then stops
        // onConversationUpdate from touching the cache.
        cleanup(cacheCmdMessages, this);
        cacheCmdMessages = null;

        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the adapter's last read index, so it is set again from the next conversation
        // update.
        mAdapter.clearLastReadMessageIndex();
    }

    @Override
    public void onStart() {
        super.onStart();

        // respond to layout updates
        baseView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        baseView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Checks for a restack straight away instead of waiting for the first layout callback.
        maybeRestack();

        if (mAdapter != null) {
            mAdapter.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (cacheCmdMessages != null) {
            // Saves the cache cursor when the fragment is no longer visible.
            cacheCmdMessages.storeCursor();
        }
        if (mAdapter != null && mRecyclerView != null) {
            mRecyclerView.invalidate();
        }
        // No keyboard detection runs while the fragment is stopped.
        baseView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Maps a menu item id to an action on the adapter's selected message or attachment. It returns
     * true for every recognised id and false otherwise, so unknown ids can be handled elsewhere.
     */
    public boolean onContextItemSelected(int itemId) {
        if (itemId == R.id.context_menu_text_copy) {
            // false leaves the time and author out of the copied text.
            copyToClipboard(false);
            if (mListener != null) {
                dismissContextMenu();
            }
            return true;
        }
        if ((itemId == R.id.context_menu_text_download) || (itemId == R.id.context_menu_attachment_download)) {
            startAttachmentDownload(mAdapter.getSelectedMessageIndex());
            if (mListener != null) {
                dismissContextMenu();
            }
            return true;
        }
        if ((itemId == R.id.context_menu_text_reply) || (itemId == R.id.context_menu_attachment_reply)) {
            log("Setting up reply...");

            if (mListener != null) {
                long messageIndex = mAdapter.getSelectedMessageIndex();
                // The selected index is a message data index, so the message is looked up by that
                // index and not by list position.
                IMMessageData detailsMessageContext = mAdapter.fetchMessage(messageIndex);

                setUpReply(detailsMessageContext, mAdapter.getSelectedAttachmentBitmap());
                dismissContextMenu();
            }

            return true;
        }
        if ((itemId == R.id.context_menu_text_forward) || (itemId == R.id.context_menu_attachment_forward)) {
            log("Setting up forwarding...");

            if (mListener != null) {
                long messageIndex = mAdapter.getSelectedMessageIndex();
                mListener.setUpForwarding(getConvID(), messageIndex);
                dismissContextMenu();
            }

            return true;
        }
        // Overlay items only close the menu and re-render the list.
        if ((itemId == R.id.context_menu_text_overlay) || (itemId == R.id.context_menu_attachment_overlay)) {
            if (mListener != null) {
                dismissContextMenu();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            return true;
        }
        if (itemId == R.id.context_menu_attachment_share) {
            log("Share attachment...");

            // user wants us to share this attachment with other apps
            if (mListener != null) {
                // The host shares the selected attachment's path and MIME type with other apps.
                mListener.shareAttachment(mAdapter.getSelectedAttachmentPath(),
                        mAdapter.getSelectedAttachmentMimeType());
            }
            if (mListener != null) {
                dismissContextMenu();
            }
            return true;
        }
        if (itemId == R.id.context_menu_attachment_save) {
            // user wants to save the attachments onto the android device
            if (mListener != null) {
                mListener.saveAttachmentToDevice(
                        mAdapter.getSelectedAttachmentPath(),
                        mAdapter.getSelectedAttachmentMimeType(),
                        mAdapter.getSelectedAttachmentLength());
            }
            if (mListener != null) {
                disableContextMenu();
            }

            log("FIXME Save attachment");
            return true;
        }
        return false;
    }

    private void dismissContextMenu() {
        // Turns item swiping back on before the host closes the menu; callers check mListener
        // first.
        mAdapter.allowSwipes = true;
        mListener.dismissContextMenu();
    }

    private void disableContextMenu() {
        mAdapter.allowSwipes = true;
        mListener.disableContextMenu();
    }

    /**
     * Passes the conversation id together with the message and an optional attachment bitmap to
     * the host's reply setup.
     */
    public void setUpReply(IMMessageData detailsMessageContext, Bitmap bitmap) {
        mListener.setUpReply(getConvID(), detailsMessageContext, bitmap);
    }

    /**
     * inserts text from IMMessageData object copyText into the clipboard
     */
    private void copyToClipboard(boolean includeTimeAndAuthor) {
        if (mAdapter == null) {
            return;
        }
        String copyText = mAdapter.getCopyText(includeTimeAndAuthor);
        if (copyText == null) {
            log(2, "No copy text found!");
        } else {
            mListener.copyTextToClipboard(copyText, null);
        }
    }

    /**
     * A null url is ignored; otherwise the url is copied with a fixed confirmation string.
     */
    void copyLinkToClipboard(String url, String xtName) {
        if (mListener != null && url != null) {
            mListener.copyTextToClipboard(url, ApplicationBreeze2.getStr(R.string.menu_copyAddress_confirmation));
        }
    }

    /**
     * Re-renders everything when the members render counter changes, because message rendering
     * depends on member data, and then takes the normal conversation update path.
     */
    public void onMembersUpdated(IMConversationDetail imConvData, IMMembers imMembers) {
        if (mAdapter == null) {
            return;
        }
        long rendCounter = imMembers.getRenderUpdatedCounter();
        if (rendCounter != lastMemberRenderCounter) {
            // rendering depends on members being available, re-render everything from scratch on set change
            log("Members list has changed to " + rendCounter + ", re-render everything");
            mAdapter.notifyDataSetChanged();
            lastMemberRenderCounter = rendCounter;

        }
        onConversationUpdate(imConvData);
    }

    /**
     * Stores the conversation and configures caching, then, only while started, moves the cache
     * cursor, updates the adapter's read index, fills an empty list from the cache, refreshes the
     * header once per change sequence, applies any scroll and passes on the last message index.
     */
    public void onConversationUpdate(IMConversationDetail imConvData) {
        if (cacheCmdMessages == null) {
            return;
        }
        if (imConvData == null) {
            loge("got null data!");
            return;
        }

        setConversation(imConvData);

        cacheCmdMessages.configureCaching(imConversation, MAX_CACHING);

        // While not started, the request is still made so the cache keeps loading, but nothing on
        // screen changes.
        if (!isStarted() || mAdapter == null) {
            log("Ignoring update, not resumed");
            cacheCmdMessages.makeRequest();
            return;
        }
        if (cursorScrollUpdater != null) {
            // Re-sends the last cursor position so the cache loads around it for the changed
            // conversation.
            cursorScrollUpdater.poke();
        }

        // A negative self_index means there is no own-member data, so self.read_index must not be
        // read.
        if (imConvData.self_index < 0) {
            log(2, "missing self index data! " + imConvData.self_index);
            return;
        }

        log("onConversation messages update " + imConversation);

        mAdapter.maybeSetLastReadMessageIndex(imConvData.self.read_index);

        // Returns the last cached reply, or null if none is available yet.
        IMMessages lastReply = cacheCmdMessages.makeRequest();

        if (lastReply != null) {
            // Only an empty list is filled straight from the cache. Saving change_seq first makes
            // the header block below skip this sequence.
            if (mAdapter.isEmpty()) {
                log("Refreshing from cache");
                oldIMConvDataChangeSeq = imConvData.change_seq;
                onCacheUpdated(lastReply);
            }
        }

        // only react once per change sequence
        if (imConvData.change_seq > oldIMConvDataChangeSeq) {

            // The header and the restack-from-top check only matter while the first interstitial,
            // the top of the conversation, is showing.
            if (mAdapter != null && mAdapter.showingFirstInterstitial) {
                checkShouldRestackFromTop();

                if (mAdapter.getConversationHeaderHelper() != null) {
                    mAdapter.getConversationHeaderHelper().updateDetails(imConvData);
                }
            }

            oldIMConvDataChangeSeq = imConvData.change_seq;
        }

        // render here, handle scroll on cache update
        IMMessagesAdapter.ScrollCommand s = mAdapter.conversationUpdated(imConvData);
        if (s != null) {
            handleScrollCommand(s);
        }

        // Passes the last message index, start + count - 1, to
        // MessagingService.cancelConversationOffThread; for example, start 40 and count 10 give
        // 49.
        if (imConvData.messages.count > 0) {
            if (mListener != null) {
                MessagingService.cancelConversationOffThread(imConvData.getConversationID(), imConvData.messages.start + imConvData.messages.count -1, getContext());
            }
        }
    }

    /**
     * Applies a new message page: it clears the server unread flag if supported, renders the page
     * and scrolls, updates the spinner, and while started marks messages read and runs any pending
     * jump to a message.
     */
    @Override
    public void onCacheUpdated(IMMessages message) {
        if (message == null) {
            return;
        }

        // When the endpoint supports marking chats unread, an update that still carries the UNREAD
        // member flag sends the read-conversation action at once.
        if (phoneState.endpoint.capabilities.enable_support_mark_chats_unread) {
            if (imConversation.conversationData.hasMemberFlag(MessageTypes.ImMemberFlags.UNREAD)) {
                // unread flag should go as soon as we update
                ECAPICommands.get().actionIMReadConversation(getConvID());
            }
        }

        log("Messages updated " + message);
        if (mAdapter != null && imConversation != null && mRecyclerView != null) {
            IMMessagesAdapter.ScrollCommand s = mAdapter.messagesUpdated(message, imConversation, isStarted());
            handleScrollCommand(s);

            // A positive scrollComeBack is reset to 0 in the cache after being applied, so it is
            // used once.
            if (message.scrollComeBack > 0) {
                cacheCmdMessages.setScrollComeBack(0);
            }
        }
        if (mRecyclerView != null) {
            mRecyclerView.invalidate();
        }
        if (mListener != null) {
            // An empty page shows the spinner; any other page updates it.
            if (message.isEmpty()) {
                mListener.showSpinnerSoon();
            } else {
                mListener.updateSpinner();
            }
        }

        if (isStarted() && mListener != null) {
            // Reset before marking read, so the less precise fallback is used until a scroll event
            // reports the bottom again.
            hasReachedBottom = false;
            setUnreadMessages(message);

            // mark messages read
            markMessagesRead();

            // -1 means no jump is requested. The data index is converted to a list position and
            // cleared afterwards, so the jump runs only once.
            long jumpToMessageIndex = mListener.getJumpToMessageIndex();
            if (jumpToMessageIndex > -1) {
                log("Jumping to message index " + jumpToMessageIndex);
                IMMessagesAdapter.ScrollCommand s = new IMMessagesAdapter.ScrollCommand();
                s.scrollTo = mAdapter.getUIPosition(jumpToMessageIndex);
                handleScrollCommand(s);
                mListener.clearJumpToMessageIndex();
            }
        }
    }

    void setUnreadMessages(IMMessages message) {
        unreadMessages = message;
    }

    /**
     * Updates the read index to the last visible message
     */
    void markMessagesRead() {
        // unreadMessages is set through setUnreadMessages; until then there is nothing to mark
        // read.
        if (unreadMessages == null || unreadMessages.isEmpty()) {
            return;
        }
        log(3, "maxIndex " + unreadMessages.maxIndex+ " known "+ knownReadIndex);
        if (unreadMessages.maxIndex > knownReadIndex){

            // if last item visible, make that the read index
            long lastIndex;
            if (hasReachedBottom) {
                int off = mLayoutManager.findLastVisibleItemPosition();
                lastIndex = mAdapter.getDataIndex(off);
            } else {
                // fallback, less precise
                long idx1 = mAdapter.getDataIndex(mLayoutManager.findLastCompletelyVisibleItemPosition());
                long idx2 = mAdapter.getDataIndex(mLayoutManager.findLastVisibleItemPosition());
                // A partly visible last item is not counted. For example, with the last complete
                // data index 20 and the last visible 22, the result is max(20, 21) = 21.
                lastIndex = Math.max(idx1, idx2 - 1);
            }

            // only ever move the known read index forwards
            if (knownReadIndex < lastIndex) {
                knownReadIndex = lastIndex;
            }
            // send update to server
            mListener.imConversationSetReadIndex(unreadMessages.convID, knownReadIndex);
        }
    }

    /**
     * Switches the list to stack from the end when the user is part way through the conversation,
     * so that opening and closing the keyboard keeps the scroll position.
     * Returns true if the list was restacked.
     */
    private boolean maybeRestack() {
        if (mLayoutManager == null) {
            return false;
        }
        if (mAdapter == null) {
            return false;
        }
        if (recyclerViewScrollListener == null) {
            return false;
        }
        if (!recyclerViewScrollListener.isValid()) {
            return false;
        }
        if (imConversation == null) {
            return false;
        }
        if (imConversation.isLeftPrivateGroup()) {
            return false;
        }

        if (keyboardVisible) {
            return false;
        }

        if (mLayoutManager.getStackFromEnd()) {
            // already restacked from end
            return false;
        }

        if (isInLayout()) {
            return false;
        }

        if (mLayoutManager.isSmoothScrolling()) {
            return false;
        }

        if (landscape) {
            return false;
        }

        // with at most one item there is nothing to restack
        if (mAdapter.getItemCount() <= 1) {
            return false;
        }

        // A last visible index of 0 or less means positions are not known yet or only the first
        // item is showing.
        if (recyclerViewScrollListener.getLastVisibleIndex() <= 0) {
            return false;
        }

        long conversationLastItemIndex = getLastMessageIndex();

        // if the last item is not visible, you are somewhere halfway througth
        // if the first item is not visible, likewise you are in the middle of the conversation
        if ((mAdapter.getDataIndex(recyclerViewScrollListener.getLastCompletelyVisibleIndex()) >= conversationLastItemIndex) &&
                (recyclerViewScrollListener.getFirstCompletelyVisibleIndex() <= 0)){
            return false;
        }

        log("Restacking from bottom to make scrolling on open/close keyboard work properly");

        mLayoutManager.setStackFromEnd(true);

        mRecyclerView.invalidate();

        if (pendingScroll == null) {
            // After a restack, the scroll to unread runs on the next layout pass, which
            // onGlobalLayout lets through because pendingScroll is set.
            pendingScroll = mAdapter.getScrollToUnread();
        }

        return true;
    }

    /**
     * checks whether the bottom immessage is visible - if so restacks from the top
     */
    public void checkShouldRestackFromTop() {
        if (recyclerViewScrollListener.getFirstCompletelyVisibleIndex() > 0) {
            // not yet restackable
            return;
        }
        else if (!mLayoutManager.getStackFromEnd()) {
            // already restacked
            return;
        }
        else if (mAdapter.getDataIndex(recyclerViewScrollListener.getLastCompletelyVisibleIndex()) == getLastMessageIndex()) {
            // current stacked to the last message, that means stacking from top will work properly
            log("checkShouldRestackFromTop(): restack from top");

            mLayoutManager.setStackFromEnd(false);

            mRecyclerView.invalidate();
        } else {
            // not at last message yet
            return;
        }
    }


    /**
     * For example, start 100 and count 25 give 124; a count of 0 gives start - 1.
     */
    private long getLastMessageIndex() {
        return imConversation.messages.start + imConversation.messages.count -1;
    }

    // moves the message cache cursor as the visible items change
    public static class IMMessagesCursorScrollUpdater implements RecyclerViewScrollListener.IScroll {
        /**
         * Distance in positions beyond which a scroll jumps instead of scrolling smoothly.
         */
        static final int NUM_MESSAGES = 50;
        private int lastItemIndex;
        /**
         * -1 until the first visibility report; poke does nothing before then.
         */
        private int firstItemIndex = -1;
        private FirstItemChangedListener firstItemChangedListener;
        private ECAPIRespCache.CommandIMMessagesPreCache cacheCmd;

        IMMessagesCursorScrollUpdater(FirstItemChangedListener firstList, ECAPIRespCache.CommandIMMessagesPreCache cachec) {
            this.firstItemChangedListener = firstList;
            cacheCmd = cachec;
        }

        /**
         * For example, with firstItemIndex 10, a target of 70 is 60 away, which is more than 50,
         * so the scroll is not smooth.
         */
        public boolean isTooFar(int t) {
            Logger.get().log(3, "SCROLL", "isToofar t: "+t+"  firstItemIndex "+firstItemIndex);
            return Math.abs(t - firstItemIndex) > NUM_MESSAGES;
        }

        /**
         * The last visible position plus msgs; handleScrollCommand then adds 1. For example, last
         * 30 and delta 5 give 35, then 36.
         */
        public int getCursorDelta(final int msgs) {
            return lastItemIndex + msgs;
        }

        @Override
        public void onFirstVisUpdated(int first, int last) {
            //view low on data while scrolling.  start message download
            if (first != firstItemIndex) {
                // The stored value is what the listener returns, so the next change check compares
                // the raw first position against that returned value.
                firstItemIndex = firstItemChangedListener.onFirstItemChanged(first);
                firstItemIndex = Math.max(0, firstItemIndex);
                cacheCmd.cursorMoved(firstItemIndex);
            }

            lastItemIndex = last;
        }

        @Override
        public void onScroll(int dx, int dy, int offset, boolean l, boolean b) {

        }


        public void onScrollStateChanged(int newState) {

        }

        /**
         * Re-sends the current cursor so the cache reloads around it after outside changes.
         */
        public void poke() {
            if (firstItemIndex == -1) {
                return;
            }

            cacheCmd.cursorMoved(firstItemIndex);
        }
    }

    /**
     * On every scroll, copies the listener's bottom flag into the scroller and marks messages
     * read.
     */
    private static class IMMessageUnreadScrollUpdater implements RecyclerViewScrollListener.IScroll {
        private final IMMessagesScroller mScroller;

        public IMMessageUnreadScrollUpdater(IMMessagesScroller controller) {
            mScroller = controller;
        }

        @Override
        public void onScroll(int dx, int dy, int offset, boolean l, boolean hasReachedBottom) {
            mScroller.hasReachedBottom = hasReachedBottom;
            mScroller.markMessagesRead();
        }

        public void onScrollStateChanged(int newState) {}
        public void onFirstVisUpdated(int firstIndex, int lastVisIndex) {}
    }

    void onMessageClick(long index) {
        if (mListener != null) {
            mListener.onMessageClick(index);
        }
    }

    /**
     * Down targets the last position and up targets 0; the scroll is smooth only within
     * NUM_MESSAGES of the first visible item.
     */
    public void scrollRequest(boolean down) {
        if ((mRecyclerView == null) || (mAdapter == null)) {
            return;
        }

        IMMessagesAdapter.ScrollCommand s = new IMMessagesAdapter.ScrollCommand();
        s.scrollTo = down ? mAdapter.getItemCount() - 1 : 0;
        s.smooth = !cursorScrollUpdater.isTooFar(s.scrollTo);
        handleScrollCommand(s);
    }

    /**
     * Ignored for a left private group. A positive scrollDelta replaces the target with a position
     * after the last visible one, and the target is clamped to the last position, so an empty list
     * gives -1 and nothing scrolls.
     */
    private void handleScrollCommand(IMMessagesAdapter.ScrollCommand s) {
        if (mRecyclerView == null) {
            return;
        }

        if (imConversation != null && imConversation.isLeftPrivateGroup()) {
            return;
        }

        if (s.scrollDelta > 0) {
            log("scrollDelta " + s);
            s.scrollTo = cursorScrollUpdater.getCursorDelta(s.scrollDelta)+1;
        }

        int count = mAdapter.getItemCount();
        if (s.scrollTo > count - 1) {
            log("scrollTo = " + s.scrollTo + " -> " + (count - 1));
            s.scrollTo = count - 1;
        }

        if (s.scrollTo >= 0) {
            log("scroll " + s + " imConv" + imConversation + " offset " + s.offset);
            // On a top-stacked list that has rendered something, the command's target is not used
            // and scrollToEnd runs instead, or the command waits if the view has no height.
            if (!mLayoutManager.getStackFromEnd() && mAdapter.getRenderedAnything()) {
                // no layout information can cause offset computations to fail
                if (baseView.getBottom() == baseView.getTop()) {
                    log("scroll wait for layout (stack from end)");
                    pendingScroll = s;
                } else {
                    scrollToEnd();
                }
            } else if (s.offset) {
                // For example, a view 1000 px tall gives an offset of 200.
                int fiveth = (baseView.getBottom() - baseView.getTop()) / 5;

                log("scroll offset: "+fiveth);

                // no layout information can cause offset computations to fail
                if (fiveth == 0) {
                    log("scroll wait for layout");
                    pendingScroll = s;
                } else {
                    // scroll so the target sits a fifth of the view height from the edge
                    mLayoutManager.scrollToPositionWithOffset(s.scrollTo, fiveth);
                }
            } else {
                log("Scrolling without offset to " + s.scrollTo);
                // otherwise, just scroll to the specified position
                if (s.smooth) {
                    mRecyclerView.smoothScrollToPosition(s.scrollTo);
                } else {
                    mRecyclerView.scrollToPosition(s.scrollTo);
                }
            }
        }
    }

    void requestMember(long index) {
        if (mListener == null) {
            return;
        }
        mListener.requestMember(index);
    }

    public void callVoicemail() {
        mListener.callVoicemail();
    }

    /**
     * Called back with the scroll button's visibility; the adapter is told so it can adjust what
     * it shows.
     */
    @Override
    public void onSetButtonVisible(boolean visible) {
        if (mAdapter == null) {
            return;
        }
        mAdapter.setScrollButtonVisible(visible);
    }

    /**
     * Builds the action keys for the message or attachment menu. Reply needs the capability and a
     * CONTACT or SELF message, and forward also needs provisioning. A pending message gets
     * download instead of forward, share and save.
     */
    public void showFakeContextMenu(IMMessageData imMessageData, boolean isAttachment, boolean pending, boolean hideCopyButton) {
        if (mListener == null) {
            return;
        }

        log("showFakeContextMenu(" + imMessageData.ecapiData.index + ")");

        // shared by context menu and attachment menu
        ArrayList<String> menuItems = new ArrayList<>(0);

        boolean support_replying = phoneState.endpoint.capabilities.message_replies &&
                ((imMessageData.visibleType == IMMessageData.VisibleType.CONTACT)
                        || (imMessageData.visibleType == IMMessageData.VisibleType.SELF));
        if (support_replying) {
            menuItems.add("reply");
        }

        boolean support_forwarding = phoneState.endpoint.capabilities.message_forwarding &&
                phoneState.isProvisioned() && ((imMessageData.visibleType == IMMessageData.VisibleType.CONTACT)
                || (imMessageData.visibleType == IMMessageData.VisibleType.SELF));

        if (pending) {
            menuItems.add("download");
        } else {
            if (support_forwarding) {
                menuItems.add("forward");
            }
            if (isAttachment) {
                menuItems.add("share");
                menuItems.add("save");
            }
        }

        // A text message with nothing to offer returns before the host builds a menu and before
        // the list is re-rendered.
        if (!isAttachment) {
            if (!support_replying && !support_forwarding && !pending && hideCopyButton) {
                return;
            }

            if (!hideCopyButton) {
                menuItems.add("copy");
            }

            // context menu reconstruction
            mListener.createFakeContextMenu(menuItems);
        } else {
            // attachment menu reconstruction
            mListener.createAttachmentMenu(menuItems);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With no adapter the list counts as not empty.
     */
    public boolean isEmpty() {
        if (mAdapter == null) {
            return false;
        }
        return mAdapter.isEmpty();
    }

    public boolean isMessageContextMenuVisible() {
        if (mListener != null) {
            return mListener.isMessageContextMenuVisible();
        }
        return false;
    }

    public boolean isAttachmentContextMenuVisible() {
        if (mListener != null) {
            return mListener.isAttachmentContextMenuVisible();
        }
        return false;
    }

    public void refreshView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * moves to the most recent unread messages in the next redraw loop
     * must be called from a real UI thread
     */
    public void scrollToUnreadMessagesSoon() {
        // Posted so the scroll runs after the current UI work, once layout can use it.
        getTempHandler().post(() -> handleScrollCommand(mAdapter.getScrollToUnread()));
    }

    /**
     * passes the unread count on to the jump button
     */
    public void updateJumpButtonCount(int unreadCount) {
        if (mListener != null) {
            mListener.updateJumpButtonCount(unreadCount);
        }
    }

    public void onMemberDetail(long userID) {
        // -1 stands for no user, so nothing is forwarded.
        if (userID == -1) {
            return;
        }
        if (mListener != null) {
            mListener.onMemberDetail(userID);
        }
    }

    public void openLink(String urlUser, String urlSafe) {
        if (mListener != null) {
            mListener.openLink(urlSafe, urlUser, false);
        }
    }

    public void linkToAppStore() {
        if (mListener != null) {
            mListener.linkToAppStore();
        }
    }

    public void openAttachment(String path, String contentType) {
        if (mListener != null) {
            mListener.openAttachment(path, contentType);
        }
    }

    public void cancelAttachment(long messageIndex, boolean download) {
        if (mListener != null) {
            mListener.cancelAttachment(messageIndex, download);
        }
    }

    public void startAttachmentDownload(long messageIndex) {
        if (mListener != null) {
            mListener.startAttachmentDownload(messageIndex);
        }
    }

    public void showAttachmentFailureDialog(long messageIndex) {
        if (mListener != null) {
            mListener.showAttachmentFailureDialog(messageIndex);
        }
    }

    /**
     * null when no host is attached.
     */
    public IMMemberData getMemberData(long userId) {
        return mListener == null ? null : mListener.getMemberData(userId);
    }

    @Override
    public IMMemberData getSelectedMemberData() {
        if (mAdapter == null) {
            return null;
        }
        // The selected member index comes from the adapter and is resolved to member data by the
        // host.
        long senderIndex = mAdapter.getSelectedMemberIndex();
        if (mListener == null) {
            return null;
        }
        return mListener.getMemberData(senderIndex);
    }

    @Override
    public IMConversationDetail getConversationDetail() {
        return imConversation;
    }

    @Override
    public long getSelectedMemberIndex() {
        if (mAdapter == null) {
            return -1;
        }
        return mAdapter.getSelectedMemberIndex();
    }

    @Override
    public boolean isDuologue() {
        return imConversation.isDuologue();
    }

    /**
     * This scroller holds no member list of its own, so it returns null.
     */
    @Override
    public IMMembers getIMMembers() {
        return null;
    }

    @Override
    public boolean isConvView() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log("onConfigurationChanged()");
        // Makes the next pre-Android 11 detection pass skip its height change and re-render.
        recentlyChangedOrientation = true;
        landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * handle changes that require re-rendering eg. From "today" to "tomorrow"
     */
    @Override
    public void updateState(StateDecorator state) {
        long oldDay = phoneState.time.date_time.day_of_year;
        super.updateState(state);
        if (phoneState.time.date_time.day_of_year != oldDay) {
            // date has changed updated everythig
            log("Date changed from " + oldDay + " to " + phoneState.time.date_time.day_of_year + ", rerunning layout");
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Contract the host activity must implement; onAttach throws if it does not.
     */
    public interface OnFragmentInteractionListener {
        void copyTextToClipboard(String copyText, String message);
        void copyLinkToClipboard(String contextMenuLink, String xtName);
        String getConvID();

        IMMemberData getMemberData(long mCurrentSenderIndex);

        RecyclerViewScrollListener.IScroll getScrollListener();

        void onMemberDetail(long userID);

        void onMessageClick(long index);

        void openLink(String url, String cleanUrl, boolean plaintext);

        void linkToAppStore();

        void openAttachment(String path, String contentType);

        void cancelAttachment(long messageIndex, boolean download);

        void startAttachmentDownload(long messageIndex);

        void showAttachmentFailureDialog(long messageIndex);

        void dismissContextMenu();

        void disableContextMenu();

        boolean isMessageContextMenuVisible();

        boolean isAttachmentContextMenuVisible();

        void setUpReply(String convId, IMMessageData detailsMessageContext, Bitmap attachmentBitmap);

        void setUpForwarding(String convId, long messageIndex);

        void callVoicemail();

        void createAttachmentMenu(ArrayList<String> menuItems);

        void createFakeContextMenu(ArrayList<String> menuItems);

        void updateJumpButtonCount(int unreadCount);

        void showSpinnerSoon();

        void updateSpinner();

        long getJumpToMessageIndex();

        void clearJumpToMessageIndex();

        void imConversationSetReadIndex(String convID, long readIndex);

        void shareAttachment(String path, String contentType);

        void saveAttachmentToDevice(final String attachmentPath, final String attachmentMimeType, final long attachmentLength);

        void requestMember(long index);
    }

    /**
     * Receives the new first visible position and returns the index to use as the cache cursor.
     */
    interface FirstItemChangedListener {
        int onFirstItemChanged(int first);
    }

    /**
     * Needs the view to exist, since it uses the recycler view created in onViewCreated.
     */
    public void setRecyclerViewScrolledEnabled(boolean enabled) {
        mRecyclerView.setScrollEnabled(enabled);
    }
}
