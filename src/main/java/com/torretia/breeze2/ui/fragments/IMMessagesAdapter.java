package com.torretia.breeze2.ui.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.shape.CornerFamily;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespIMConversationDetail;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.data.IMMessageData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMessages;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.ColorProvider;
import com.torretia.breeze2.ui.helpers.ConversationHeaderHelper;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;
import com.torretia.breeze2.ui.helpers.LimitedWidthCardView;
import com.torretia.breeze2.ui.helpers.Linkifier;
import com.torretia.breeze2.ui.helpers.MIMEUtil;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.ReplyContextLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class IMMessagesAdapter extends RecyclerView.Adapter<IMMessagesAdapter.ViewHolder> implements IMMessagesScroller.FirstItemChangedListener {

  private final static String TAG = "IMMessagesAdapter";

  public static final int EMPTY_ITEMS_BEGIN = 0;
  private final static int EMPTY_ITEMS_END = 0;
  private final IMMessagesScroller owner;
  private final LayoutInflater inflater;
  private final Set<Long> unresolvedData = new HashSet<>();
  public boolean allowSwipes = true;
  private IMMessages imMessages;
  private IMConversationDetail imConversation;
  private ECAPIRespIMConversationDetail.Messages messageRange;
  private boolean isDuologue;
  private boolean renderedAnything;
  private boolean firstUpdate = true;
  private LinearLayoutManager llm;
  private long lastMaxIndex;
  private long lastMessageCount = -1L;
  private long lastReadMessageIndex = -1L;
  private long lastDataSize;
  private long selectedMessageIndex;
  private boolean scrollButtonVisible;
  private int scrollButtonNewMessagesCounter = 0;
  private long lastMessageUpperBound = -1;
  public boolean showingFirstInterstitial;
  private Bitmap selectedAttachmentBitmap;
  private long selectedAttachmentLength;
  private String selectedAttachmentMimeType;
  private String selectedAttachmentPath;
  private ConversationHeaderHelper mConversationHeaderHelper;
  private boolean shouldShowAvatarMenu;
  private long lastIndexVisibleBeforeScrollDown = -1;

  IMMessagesAdapter(IMMessagesScroller own) {
    owner = own;
    inflater = (LayoutInflater) own.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setHasStableIds(true);
    imMessages = new IMMessages("", 0L, false);
    imConversation = new IMConversationDetail();
    messageRange = new ECAPIRespIMConversationDetail.Messages();
  }

  public void setScrollButtonVisible(boolean visible) {
    scrollButtonVisible = visible;
    if (!visible) {
      scrollButtonNewMessagesCounter = 0;
    }
  }

  public void setLinearLayoutManager(LinearLayoutManager llm) {
    this.llm = llm;
  }

  public IMConversationDetail getImConversation() { return imConversation; }

  /** Returns the number of item indexes before the messages item indexes */
  private int getBeginItems() {
    if (isDuologue) return EMPTY_ITEMS_BEGIN;
    if (imConversation != null && !imConversation.isLeftPrivateGroup()) return EMPTY_ITEMS_BEGIN - 1;
    return EMPTY_ITEMS_BEGIN;
  }

  /**
   * UI positions and message indexes differ by the begin-item count and the range start. Example:
   * a group not left by the user gives getBeginItems() = -1, so with messageRange.start = 10, UI
   * position 0 maps to data index 0 - (-1) + 10 = 11.
   */
  public long getDataIndex(long UIposition) {
    return UIposition - getBeginItems() + messageRange.start;
  }
 
  /**
   * Inverse of getDataIndex. With the same numbers, data index 11 maps back to 11 + (-1) - 10 = 0.
   * The cast to int assumes the range start keeps the result within int.
   */
  int getUIPosition(long dataIndex) {
    return (int) (dataIndex + getBeginItems() - messageRange.start);
  }

  private static void log(int level, String msg) {
    Logger.get().log(level, TAG, msg);
  }

  public void clearLastReadMessageIndex() {
    lastReadMessageIndex = -1L;
    log(3, "Cleared lastReadMessageIndex");
  }


  /**
   * Only the first call after a clear takes effect. Later calls are ignored until
   * clearLastReadMessageIndex resets the value to -1.
   */
  public void maybeSetLastReadMessageIndex(long index) {
    if (lastReadMessageIndex != -1L) return;
    lastReadMessageIndex = index;
    log(3, "Set lastReadMessageIndex to " + index);
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.element_immessage, parent, false);
    return new ViewHolder(view, this);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int UIposition) {

    long dataIndex = getDataIndex(UIposition);
    // Indices outside 0..maxIndex (for example, UI rows that map below the range) are bound as
    // blank, darkened rows.
    if (dataIndex < 0 || dataIndex > imMessages.maxIndex) {
      holder.setEmpty();
      return;
    }
    IMMessageData data = imMessages.data.get(dataIndex);
    if (data != null) {
      boolean resolvedData = data.resolveData(imConversation.conversation_id);

      // Each unresolved member is requested from the owner, and the row index is kept in
      // unresolvedData. The set holds each index once, however many members are missing.
      if (!resolvedData) {
        for (long imMemberID : data.getUnresolvedMembers()) {
          owner.requestMember(imMemberID);
          unresolvedData.add(dataIndex);
        }
      }

      // Only the top row gets the first-message treatment, and only when older messages exist
      // before the loaded range (start > 1). That is where the loading spinner can show.
      boolean isFirstMessage = (UIposition == IMMessagesAdapter.EMPTY_ITEMS_BEGIN && messageRange.start > 1);

      // The line goes on the first message after the last read one, and only while the read index
      // lies before the end of the loaded range.
      boolean newMessages = (dataIndex == lastReadMessageIndex + 1 && (lastReadMessageIndex < (messageRange.start + messageRange.count)));

      if (newMessages) {
        // Suppresses the line when the message after the read index is not renderable.
        if (imMessages.getLastRenderableMessage() < dataIndex) {
          newMessages = false;
        }
      }

      holder.updateFromData(data, dataIndex, imConversation, messageRange, newMessages, selectedMessageIndex == dataIndex && isMessageContextMenuVisible(), selectedMessageIndex == dataIndex && isAttachmentContextMenuVisible(), isFirstMessage);
      renderedAnything = true;

    } else {
      // A row inside the range whose data has not arrived yet is shown blank but not darkened.
      holder.setEmpty(false, dataIndex);
    }
  }

  private boolean isAttachmentContextMenuVisible() {
    return owner != null && owner.isAttachmentContextMenuVisible();
  }

  private boolean isMessageContextMenuVisible() {
    return owner != null && owner.isMessageContextMenuVisible();
  }


  public void setConversationHeaderHelper(ConversationHeaderHelper helper) {
    mConversationHeaderHelper = helper;
  }

  public ConversationHeaderHelper getConversationHeaderHelper() {
    return mConversationHeaderHelper;
  }


  private String getAvatarDateTimeString() {
    if (imMessages.minIndex >= 0) {
      IMMessageData message = imMessages.data.get(imMessages.minIndex);
      if (message != null) return message.dateTime;
    }
    return RecentData.getDateTimeToday();
  }

  @Override
  public int getItemCount() {
    // An empty message set reports zero rows even when messageRange.count is non-zero.
    if (imMessages.isEmpty()) return 0;
    return (int)messageRange.count + getBeginItems() + EMPTY_ITEMS_END;
  }

  @Override
  public long getItemId(int UIposition) {
    long dataIndex = getDataIndex(UIposition);
    IMMessageData mData = imMessages.data.get(dataIndex);
    // Stable ids come from the message's own index. This keeps identities fixed when rows are
    // prepended. Rows without data fall back to their data index.
    return mData != null ? mData.ecapiData.index : dataIndex;
  }

  @Override
  public void onViewRecycled(ViewHolder holder) {
    super.onViewRecycled(holder);
    holder.onRecycle();
  }

  public boolean nextUIPositionHasHeader(int firstVis) {
    if (imMessages == null || imMessages.data == null || imMessages.data.isEmpty()) return false;

    long dataIndex = getDataIndex(firstVis);
    // Looks at the row after the first visible one. The header counts only when that message shows
    // all its parts (name, avatar and body).
    IMMessageData mData = imMessages.data.get(dataIndex + 1);

    if (mData == null) {
      return false;
    }

    return (mData.visibleState == IMMessageData.VisibleState.ALL);
  }

  public IMMessageData.VisibleType getSelectedItemVisibleType() {
    Logger.get().log(3, getClass().getName(), "isSelf(), selected message = " + selectedMessageIndex);
    // Indices of 0 or less are treated as "nothing selected". The same rule applies in getCopyText
    // and getSelectedMemberIndex.
    if (selectedMessageIndex <= 0) return null;
    IMMessageData imMessageData = imMessages.data.get(selectedMessageIndex);
    if (imMessageData == null) return null;
    Logger.get().log(3, getClass().getName(), "isSelf(), selected message = " + selectedMessageIndex);
    return imMessageData.visibleType;
  }

  public boolean isEmpty() {
    return imMessages.data.size() == 0;
  }

  /*
  *  Whenever keyboard appears or disappears
  * */
  public void heightChanged(int lastHeight, int visibleHeight) {
    log(3, "Height changed from " + lastHeight + " to " + visibleHeight);
    // A non-positive previous height is the first measurement and is ignored.
    if (lastHeight <= 0) return;
    if (visibleHeight > lastHeight) {
      // keyboard disappeared
      log(3, "Keyboard disappeared. Ignoring.");
    } else {
      // keyboard appeared
      log(3, "Keyboard appeared. Scrolling...");
    }
  }

  public long getSelectedMessageIndex() { return selectedMessageIndex; }
  public IMMessageData fetchMessage(long dataIndex) {
    if (imMessages == null || imMessages.data == null || imMessages.data.isEmpty()) return null;
    return imMessages.data.get(dataIndex);
  }
  public ScrollCommand getScrollToUnread() {
    // Returns null when there is no read position. Otherwise it targets the first unread row, one
    // past the last read one.
    if (lastReadMessageIndex <= 0) return null;
    ScrollCommand scrollCommand = new ScrollCommand();
    scrollCommand.scrollTo = getUIPosition(lastReadMessageIndex + 1);
    scrollCommand.offset = true;
    log(3, "Returning scroll to " + scrollCommand.scrollTo);
    return scrollCommand;
  }

  public String getSelectedAttachmentPath() {
    return selectedAttachmentPath;
  }
  public String getSelectedAttachmentMimeType() { return selectedAttachmentMimeType; }
  public long getSelectedAttachmentLength() { return selectedAttachmentLength; }
  public Bitmap getSelectedAttachmentBitmap() { return selectedAttachmentBitmap; }

  /**
   * Resuming redraws all rows, refreshes unread state and re-enables swipes that an open context
   * menu had blocked.
   */
  public void onResume() {
    notifyDataSetChanged();
    owner.setUnreadMessages(imMessages);
    owner.markMessagesRead();
    allowSwipes = true;
  }

  public boolean getRenderedAnything() { return renderedAnything; }

  public static class ScrollCommand {
    public int scrollTo = -1;
    public int scrollDelta = 0;
    public boolean smooth;
    public boolean offset;

    @Override
    public String toString() {
      return "  scrollTo: " + scrollTo + " delta " + scrollDelta + " smooth: " + smooth;
    }
  }

  public ScrollCommand conversationUpdated(IMConversationDetail imConv) {
    ECAPIRespIMConversationDetail.Messages messages = imConv.messages;
    boolean firstUpdate = this.firstUpdate;
    this.firstUpdate = false;
    imConversation = imConv;
    shouldShowAvatarMenu = !imConv.hasFlag(MessageTypes.ImConversationFlags.MEETING_CHAT);

    int prependCount = 0;
    // Only a lower start counts as a prepend. A range that grows only at the end leaves
    // prependCount at 0, and those rows are picked up by the later notifyDataSetChanged.
    if (messageRange.start > messages.start) {
      prependCount = (int) (messageRange.start - messages.start);
      log(3, "Inserting " + prependCount + " messages at start old start " + messageRange.start + " new start " + messages.start);
    }

    messageRange = messages;

    isDuologue = imConv.isDuologue();

    tryResolve();

    // if we get a conversation update before any IMMessage update have been made (opening a conversation from the group view for the first time for example)
    if (lastMessageUpperBound == -1) {
      lastMessageUpperBound = messages.start + messages.count - 1;
    }

    // Prepending rows would otherwise leave the same adapter position on screen, which now shows
    // older messages, and the view would jump. The first visible position and its pixel top are
    // read before notifyItemRangeInserted, and afterwards the list scrolls to the shifted position
    // with the same offset. Example: start moves from 50 to 40, so prependCount is 10, and a row
    // at position 3 with top -20 is restored at position 13, offset -20.
    if (prependCount > 0) {
      int firstPos = llm.findFirstVisibleItemPosition();

      // Integer.MIN_VALUE means no child is laid out. In that case there is no offset to restore
      // and the scroll is skipped.
      int firstItemOffset = Integer.MIN_VALUE;
      View firstChild = llm.getChildAt(0);
      if (firstChild != null) {
        firstItemOffset = firstChild.getTop();

        log(3, "First item is at position " + firstPos + " with offset " + firstItemOffset);
      }

      notifyItemRangeInserted(0, prependCount);

      if (firstItemOffset != Integer.MIN_VALUE) {

        int position = firstPos + prependCount;
        log(3, "Scrolling on conversation updated to position " + position + " offset " + firstItemOffset);

        llm.scrollToPositionWithOffset(position, firstItemOffset);
      }
    }

    // On the first update, when the server already reports a read index, the view jumps to the
    // message after the last read one. The firstUpdate flag is cleared above, before any return,
    // so this happens at most once per adapter.
    if (firstUpdate && imConv.self.read_index > 0) {
      log(3, "Early scroll to last read message index " + lastReadMessageIndex + " -> " + getUIPosition(lastReadMessageIndex));
      ScrollCommand scrollCommand = new ScrollCommand();
      scrollCommand.scrollTo = getUIPosition(lastReadMessageIndex + 1);
      scrollCommand.offset = true;
      return scrollCommand;
    }

    return null;
  }

  public ScrollCommand messagesUpdated(IMMessages newMessages, IMConversationDetail imConv, boolean visible) {
    log(3, "messagesUpdated()");
    ScrollCommand scrollCommand = new ScrollCommand();
    if (newMessages == null) return scrollCommand;

    lastIndexVisibleBeforeScrollDown = -1;

    // The conversation is applied first so that messageRange, isDuologue and the index mapping are
    // current before any position below is computed.
    conversationUpdated(imConv);
    // only perform the following logic when we get a new message,
    // we can use data size as a proxy for knowing whether we just received one
    if (lastDataSize == newMessages.getDataSize()) {
      imMessages = newMessages;
      notifyDataSetChanged();
      tryResolve();
      log(3, "Waiting for more messages...");
      return scrollCommand;
    }

    boolean fixScroll = false;

    // lastMaxIndex stays 0 until the first update that carries data. That first update goes to the
    // else-if branch below, which sets up the unread marker instead of deciding whether to follow
    // new messages.
    if (lastMaxIndex > 0) {
      log(3, "newMessages.maxIndex=" + newMessages.maxIndex + ", old maxIndex=" + lastMaxIndex + " maxSelfPostIndex=" + newMessages.maxSelfPostIndex);

      // A self-posted message beyond the previous maximum always scrolls to the bottom and moves
      // the read marker to the end, whatever the jump button shows.
      boolean ourMessageArrived = (newMessages.maxSelfPostIndex > lastMaxIndex);
      // Compares the new end of the range with the end that was stored on the previous update.
      // Example: range 1..25 against a stored bound of 20 means five messages arrived.
      boolean newMessageArrived = messageRange.start + messageRange.count - 1 > lastMessageUpperBound;
      boolean lastMessageVisible = getDataIndex(llm.findLastVisibleItemPosition()) >= lastMessageUpperBound;

      boolean shouldScroll = false;
      if (ourMessageArrived) {
        log(3, "Scrolling for new own message");
        shouldScroll = true;
      } else if (newMessageArrived && lastMessageVisible) {
        log(3, "Scrolling for new messages when last message is visible");
        shouldScroll = true;
      } else if (newMessageArrived && !scrollButtonVisible) {
        log(3, "Scrolling for new messages when jump button is invisible");
        shouldScroll = true;
      }

      if (shouldScroll) {
        scrollCommand.scrollTo = getUIPosition(newMessages.maxIndex);
        // The read marker moves to the end only for the user's own post, or when everything up to
        // the old end was already read. This keeps the "new messages" line above messages that
        // arrived while the user was reading older ones.
        if (ourMessageArrived || (lastReadMessageIndex != -1 && lastReadMessageIndex >= lastMessageUpperBound)) {

          log(3, "lastReadMessageIndex = " + lastReadMessageIndex + " lastMaxIndex = " + lastMaxIndex + " lastMessageUpperBound = " + lastMessageUpperBound);

          log(3, "Scrolling for new messages with unread message index at the end: lastReadMessageIndex=" + lastReadMessageIndex + ", lastMaxIndex=" + lastMaxIndex + ", maxIndex=" + newMessages.maxIndex);

          // Remembers the last row the user actually saw before the auto-scroll.
          // onFirstItemChanged later uses it to place the new messages line after that row.
          if (lastMessageVisible && !ourMessageArrived) {
            lastIndexVisibleBeforeScrollDown = getDataIndex(llm.findLastVisibleItemPosition());
          }

          // When the screen is not visible, incoming messages must stay unread, so the marker is
          // only advanced if the view is visible or the message is the user's own.
          if (visible || ourMessageArrived) {
            lastReadMessageIndex = newMessages.maxIndex;
          }
        }
      } else if (newMessageArrived) {
        log(3, "Not scrolling");
      } else {
        // check whether we've just downloaded an
        // older bunch of messages; fix scroll to new location to avoid
        // confusing user

        log(3, "New messages just filling in gaps, do not scroll");
        // This branch covers loads that filled older gaps. If those messages overlap the visible
        // window while the read marker is on screen, the marker is re-pinned below (fixScroll) so
        // that it does not slide out of view.
        long firstVis = getDataIndex(llm.findFirstVisibleItemPosition());
        long lastVis = getDataIndex(llm.findLastVisibleItemPosition());

        log(3,  "New messages " + newMessages.minIndex + " to " + newMessages.maxIndex + " currently visible " + firstVis + " to " + lastVis);
        log(3, "Last read message index is " + lastReadMessageIndex);

        if (newMessages.maxIndex >= firstVis && newMessages.minIndex <= lastVis) {
          log(3, "New messages may be visible");
          if (lastReadMessageIndex >= firstVis && lastReadMessageIndex <= lastVis
                  && newMessages.getDataSize() > lastDataSize) {
            log(3, "New messages are visible and so is last read marker, forcing marker to stay visible...");
            // new messages are visible and so is the last read message marker
            fixScroll = true;
          }
        }
      }

    } else if (newMessages.getDataSize() > 0) {
      // this is first time here since we loaded conversation
      log(3, "Empty messages -> " + newMessages.getDataSize() + " messages, read_index is " + imConv.self.read_index
          + " last read index was " + lastReadMessageIndex);

      // read_index 0 or less means there is no read position for this member. In that case no
      // unread line is drawn and the list opens at its last row.
      if (imConv.self.read_index > 0) {
        lastReadMessageIndex = imConv.self.read_index;

        log(3, "Scrolling to unread marker " + lastReadMessageIndex + " messages.start=" + messageRange.start + " messages.count=" + messageRange.count);
        scrollCommand.scrollTo = getUIPosition(imConv.self.read_index + 1);
        scrollCommand.offset = true;
      } else {

        // messages not available for this member, we are probably just joining so don't create a new messages line
        log(3, "Just joined or created conversation, avoid creating a new messages line");

        // Setting the marker one past the last index in the range means no row matches
        // lastReadMessageIndex + 1 within the range, so no "new messages" line appears.
        lastReadMessageIndex = messageRange.start + messageRange.count;
        scrollCommand.scrollTo = this.getItemCount() - 1;
      }

    }


    long newUpperBound = messageRange.start + messageRange.count - 1;

    boolean updateJumpButton = false;
    // While the jump button shows, every index added past the stored upper bound is added to its
    // counter. Example: bound 20 and new bound 23 adds 3. When the button is hidden, the counter
    // resets to 0 and the owner is told only if it was non-zero.
    if (scrollButtonVisible) {
      if (newUpperBound > lastMessageUpperBound) {
        scrollButtonNewMessagesCounter += (newUpperBound - lastMessageUpperBound);
        updateJumpButton = true;
      }
    } else {
      updateJumpButton = (scrollButtonNewMessagesCounter !=0);
      scrollButtonNewMessagesCounter = 0;
    }

    if (updateJumpButton && owner != null) {
        owner.updateJumpButtonCount(scrollButtonNewMessagesCounter);
    }

    // These are stored only after the comparisons above, which all read the previous values.
    // Updating them earlier would make every update look like "nothing new".
    lastMaxIndex = newMessages.maxIndex;
    lastMessageCount = messageRange.count;
    lastMessageUpperBound = newUpperBound;

    lastDataSize = newMessages.getDataSize();
    imMessages = newMessages;
    notifyDataSetChanged();
    tryResolve();
    final ScrollCommand toReturn;

    // The re-pin targets the row after the last read message and is computed after imMessages has
    // been swapped, so the position reflects the new data.
    if (fixScroll) {
      ScrollCommand newScrollCommand = new ScrollCommand();
      newScrollCommand.scrollTo = getUIPosition(lastReadMessageIndex + 1);
      newScrollCommand.offset = true;
      toReturn = newScrollCommand;
    } else {
      toReturn = scrollCommand;
    }
    return toReturn;
  }


  /**
   * Called when the first (ie top visible) item changes; keeps the last read index in step with the
   * conversation and moves the new messages line after a scroll down to new messages.
   */
  @Override
  public int onFirstItemChanged(int UIPosition) {
    int firstDataIndex = (int) getDataIndex(UIPosition);

    if (messageRange.count == 0) {
      return firstDataIndex;
    }

    if (lastReadMessageIndex < messageRange.start + messageRange.count - 1) {
      return firstDataIndex;
    }

    // The server's read index can be ahead of the local marker. The larger value is taken so the
    // marker never moves backwards here.
    if (imConversation != null && imConversation.self.read_index > lastReadMessageIndex) {
      lastReadMessageIndex = imConversation.self.read_index;
    }

    boolean readEverything = lastReadMessageIndex > messageRange.start + messageRange.count - 1;

    if (lastIndexVisibleBeforeScrollDown > 0) {
      log(3, "onFirstItemChanged() after scrolling");
      // When the top row is now past the last row seen before the auto-scroll, the skipped
      // messages were never on screen. The line is therefore moved to just after the last row that
      // was seen.
      if (lastIndexVisibleBeforeScrollDown < firstDataIndex) {
        log(3, "Big update, adding a new messages line");
        // we've jumped past messages that were never on screen; put the new messages line after the last one seen
        lastReadMessageIndex = lastIndexVisibleBeforeScrollDown;
        notifyDataSetChanged();
      }
      if (!readEverything && owner != null) {
        owner.scrollToUnreadMessagesSoon();
      }
      // Reset so this adjustment runs once per scroll-down.
      lastIndexVisibleBeforeScrollDown = -1;

    }
    return firstDataIndex;
  }

  void onMessageClick(long dataIndex) {
    owner.onMessageClick(dataIndex);
    if (dataIndex == -1L) return;
    if (imMessages.data.get(dataIndex) == null) {
      log(2, "Click on message with index [" + dataIndex + "] holder with dataIndex id " + dataIndex + " but there is no element for it!");
    }
    // Redraws only the clicked row so its selected background updates. An index of -1 comes from
    // an empty row and is skipped before this line.
    notifyItemChanged(getUIPosition(dataIndex));
  }

  private boolean shouldShowAvatarMenu() {
    return shouldShowAvatarMenu;
  }


  private void showAttachmentFailureDialog(long dataIndex) {
    if (owner != null)
      owner.showAttachmentFailureDialog(dataIndex);
  }

  private void startAttachmentDownload(long dataIndex) {
    if (owner != null)
      owner.startAttachmentDownload(dataIndex);
  }

  private void cancelAttachmentTransferByIndex(long index, boolean isUpload) {
    if (owner != null)
      owner.cancelAttachment(index, isUpload);
  }

  private void openAppStore() {
    owner.linkToAppStore();
  }

  private void openAttachment(String path, String mimeType) {
    if (owner != null)
      owner.openAttachment(path, mimeType);
  }

  private PackageManager getPackageManager() {
    if (owner != null) {
      Activity activity = owner.getActivity();
      if (activity != null) {
        return activity.getPackageManager();
      }
    }
    return null;
  }

  private void openLink(String originalURL, String safeLink) {
    if (owner == null) return;
    owner.openLink(originalURL, safeLink);
  }

  private void showFakeContextMenu(IMMessageData imMessageData, boolean showAttachment, boolean showDownloadButton, boolean hasNotText) {
    if (owner == null) return;
    // Swipes stay blocked while the menu shows. onResume turns them back on.
    allowSwipes = false;
    owner.showFakeContextMenu(imMessageData, showAttachment, showDownloadButton, hasNotText);
  }

  private void copyLinkToClipboard(String origLink, String safeLink ) {
    if (owner == null) return;
    owner.copyLinkToClipboard(origLink,safeLink );
  }

  private void callVoicemail() {
    owner.callVoicemail();
  }

  /**
   * The attachment fields are a snapshot taken at selection time. They are read back through the
   * getters after the holder may have been rebound.
   */
  private void onItemSelected(long dataIndex, String attachmentPath, String attachmentMimeType, long attachmentLength, Bitmap attachmentPreviewBitmap) {
    log(3, "Set selected message index to " + dataIndex);
    selectedMessageIndex = dataIndex;
    selectedAttachmentPath = attachmentPath;
    selectedAttachmentMimeType = attachmentMimeType;
    selectedAttachmentLength = attachmentLength;
    selectedAttachmentBitmap = attachmentPreviewBitmap;
    if (owner != null) owner.requestMember(getSelectedMemberIndex());
  }

  public String getCopyText(boolean includeLabel) {
    if (selectedMessageIndex <= 0) return null;
    IMMessageData imMessageData = imMessages.data.get(selectedMessageIndex);
    if (imMessageData == null) return null;
    String contentBody = imMessageData.getContent();
    if (!includeLabel) return contentBody;
    String fromUserName = imMessageData.originName;
    String date = RecentData.getPastDateString(imMessageData.ecapiData.timestamp);
    String time = imMessageData.dateTime;
    return ApplicationBreeze2.getStr(R.string.messages_copy_message_with_sender_template, fromUserName, date, time, contentBody);
  }

  public long getSelectedMemberIndex() {
    if (selectedMessageIndex <= 0) return -1;
    IMMessageData imMessageData = imMessages.data.get(selectedMessageIndex);
    if (imMessageData == null) return -1;
    return imMessageData.getMemberOfInterest();
  }

  private void tryResolve() {
  }

  public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private int lastLongClickID = -1;
    private final ViewHolderLogic logic;
    private float x0;
    private boolean startedSwiping = false;

    public ViewHolder(View v, IMMessagesAdapter adapt) {
      super(v);
      logic = new ViewHolderLogic(v, adapt);
      logic.vvmPlayButton.setOnClickListener(this);

      // Whether the avatar is clickable is fixed when the holder is created, using the adapter's
      // current setting. Meeting chats do not get the avatar menu.
      if (adapt.shouldShowAvatarMenu()) {
        logic.avatarViews.setOnClickListener(this);
      } else {
        logic.avatarViews.setOnClickListener(null);
      }

      logic.cardView.setOnClickListener(this);
      logic.cardView.setOnLongClickListener(this);
      logic.layoutBody.setOnLongClickListener(this);
      logic.attachmentImageLayout.setOnClickListener(this);
      logic.attachmentImageLayout.setOnLongClickListener(this);
      logic.attachmentPlayGif.setOnClickListener(this);
      logic.attachmentLabel.setOnClickListener(this);
      logic.attachmentLabel.setOnLongClickListener(this);
      logic.attachmentLabelProgress.setAttachmentCancelClick(this);
      logic.attachmentImageProgress.setAttachmentCancelClick(this);
      logic.contentBody.setOnLongClickListener(this);
      logic.contentBody.setOnClickListener(this);
      logic.interstitialContent.setOnLongClickListener(this);
      logic.interstitialContent.setOnClickListener(this);
      logic.repliedTargetContext.setOnClickListener(this);
      logic.repliedTargetContext.setOnLongClickListener(this);
      logic.swipeLayer.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
      if (logic.disableClick) return;
      // A click that follows a long click on the same view is logged differently. The remembered
      // id is cleared either way.
      if (v.getId() == lastLongClickID) {
        log(3,"Click after long click on " + v);
      } else {
        Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId(), ApplicationBreeze2.getCurrentContext(), logic.dataIndex);
      }
      lastLongClickID = -1;
      if (v.getId() == R.id.immessage_card_inner ||
              v.getId() == R.id.immessage_body ||
              v.getId() == R.id.immessage_body_interstitial) {
        logic.onItemClick();
      } else if (v.getId() == R.id.immessage_vvm_play) {
        logic.onPlayClick();
      } else if (v.getId() == R.id.avatar_icon ||
              v.getId() == R.id.avatar_backdrop ||
              v.getId() == R.id.avatar_profile_picture) {
        logic.onAvatarClick();
      } else if (v.getId() == R.id.immessage_attachment_label ||
              v.getId() == R.id.immessage_attachment_image_frame) {
        logic.onAttachmentClick();
      } else if (v.getId() == R.id.immessages_attachment_image_progress_backdrop ||
              v.getId() == R.id.immessages_attachment_label_progress_backdrop) {
        logic.onAttachmentProgressClick();
      } else if (v.getId() == R.id.immessages_attachment_play_gif) {
        // Animated GIF playback relies on ImageDecoder and AnimatedImageDrawable, which exist only
        // from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
          logic.onPlayGifClick();
        }
      } else if (v.getId() == R.id.immessages_reply_context) {
        logic.onRepliedTargetClick();
      } else {
        log(3, "Unknown click: " + v);
      }
    }

    @Override
    public boolean onLongClick(View v) {
      // While a swipe is in progress, long presses are swallowed by returning true.
      if (logic.disableClick) return true;
      lastLongClickID = v.getId();
      if (v.getId() == R.id.immessage_body ||
              v.getId() == R.id.immessage_card_inner ||
              v.getId() == R.id.immessage_layout_body ||
              v.getId() == R.id.immessage_body_interstitial ||
              v.getId() == R.id.immessages_reply_context) {
        Logger.get().logAction(getClass(),
                logic.inLinkClick() ? Logger.USER_ACTION.LONG_PRESSED_A_LINK_ON : Logger.USER_ACTION.LONG_PRESSED,
                v.getId(), ApplicationBreeze2.getCurrentContext(), logic.dataIndex);
        return logic.onItemLongClick(true, false);
      }
      Logger.get().logAction(getClass(), Logger.USER_ACTION.LONG_PRESSED, v.getId(), ApplicationBreeze2.getCurrentContext(), logic.dataIndex);
      // Returning false for the outer card leaves the long press unhandled there.
      if (v.getId() == R.id.immessage_card) return false;
      // Only the attachment frame or label counts as touching the attachment, which decides
      // whether the attachment menu options show.
      return logic.onItemLongClick(false, v.getId() == R.id.immessage_attachment_image_frame || v.getId() == R.id.immessage_attachment_label);

    }

    /**
     * A touch is consumed only when message replies are supported. Each event re-enables clicks
     * first, and they are disabled again only once the movement passes the slop.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      float deltaX;
      if (!(logic.mAdapter.owner.phoneState.endpoint.capabilities.message_replies)) return false;
      disableClickAndScroll(false);
      switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          x0 = motionEvent.getRawX();
          logic.cancelTrackBackAnimation();
          logic.setInitialStartMargin();
          startedSwiping = false;
          break;
        }
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
          deltaX = motionEvent.getRawX();
          float absDeltaX = Math.abs(deltaX - x0);
          // deltaX holds the raw x, not a delta. The distance is measured against x0 from
          // ACTION_DOWN.
          float direction = (deltaX - x0 > 0 ? 1 : -1);
          // Slop is 10 raw pixels. The first 10 pixels are subtracted so the drag starts from
          // zero. Example: 30 px to the right gives 20, and 30 px to the left gives -20.
          float touchSlop = 10;
          // Once a swipe has started it keeps updating even if the finger comes back within the
          // slop. In that case the offset passed is 0.
          if (absDeltaX >= touchSlop || startedSwiping) {
            disableClickAndScroll(true);
            logic.onSwipingToReply(absDeltaX < touchSlop ? 0 : direction * (absDeltaX - touchSlop));
            startedSwiping = true;
          }
          break;
        }
      }
      // Up and cancel always animate the card back. A full swipe triggers the reply from inside
      // that animation.
      if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
        logic.startTrackBackAnimation();
      }
      // The event is also forwarded to the card, so taps and long presses still reach it while the
      // swipe layer sits on top.
      logic.cardView.dispatchTouchEvent(motionEvent);
      return true;
    }

    /**
     * While swiping, clicks, haptic feedback on the touchable children and list scrolling are all
     * turned off together. They are turned back on at the start of the next touch and when the
     * track-back ends.
     */
    private void disableClickAndScroll(boolean disable) {
      logic.disableClick = disable;
      logic.cardView.setHapticFeedbackEnabled(!disable);
      logic.layoutBody.setHapticFeedbackEnabled(!disable);
      logic.contentBody.setHapticFeedbackEnabled(!disable);
      logic.attachmentImageLayout.setHapticFeedbackEnabled(!disable);
      logic.attachmentLabel.setHapticFeedbackEnabled(!disable);
      logic.repliedTargetContext.setHapticFeedbackEnabled(!disable);
      logic.mAdapter.owner.setRecyclerViewScrolledEnabled(!disable);
    }


    public void setEmpty() {
      setEmpty(true, 0);
    }

    public void setEmpty(boolean darken, long dataIndex) {
      logic.setEmpty(darken, dataIndex);
    }

    public void updateFromData(IMMessageData imMessageData, long dataIndex,
                               IMConversationDetail imConversationDetail,
                               ECAPIRespIMConversationDetail.Messages messageRange, boolean newMessages,
                               boolean isContextMenuVisible, final boolean showAttachmentContext, boolean isFirstMessage) {
      logic.updateFromData(imMessageData, dataIndex, imMessageData.visibleState, imConversationDetail, messageRange, newMessages, isContextMenuVisible, showAttachmentContext, isFirstMessage);
    }

    public void onRecycle() {
      logic.onRecycle();
    }

  }

  private static class ViewHolderLogic implements ImagePreviewLoader.Callback, Linkifier.OnLinkClicked{
    /**
     * The full swipe distance is 48 dp and the icon appears after 16 dp. Both are converted to
     * pixels once for each holder.
     */
    private final int maxStartMargin = ApplicationBreeze2.dpToPx(48);
    private final int showReplyDragIconDistance = ApplicationBreeze2.dpToPx(16);
    private final static long MAX_PLAYABLE_GIF_SIZE = 10 * 1024 * 1024;
    private final static int MESSAGE_INDEX_UNSET = -1;
    static final int PREVIEW_MAX_PIXELS = 600;
    private boolean allowHapticFeedback = true;
    boolean inLongClick;

    final AttachmentProgress attachmentImageProgress;
    final AttachmentProgress attachmentLabelProgress;
    TextView originNameText;
    View originNameExternalTag;
    TextView contentBody;
    TextView interstitialContent;
    View overallContainer;
    ImageView attachmentImage;
    View attachmentImageLayout;
    ImageView attachmentPlayGif;
    View attachmentLabel;
    ImageView attachmentLabelIcon;
    TextView attachmentLabelTitle;
    TextView attachmentLabelSubtitle;
    TextView attachmentImageFileSize;
    TextView attachmentImageExtension;
    private ValueAnimator animator;
    TextView timeSelf, timeOther, timeInterstitial;
    TextView convTitleView;
    TextView convDescriptionView;
    TextView vvmPlayButton;
    TextView dateMarker;
    String attachmentPath;
    String attachmentMimeType;
    long attachmentLength;
    ImagePreviewLoader.AttachmentPreviewImageState attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
    Bitmap attachmentPreviewBitmap;
    int layoutBodyColor;
    int layoutBodyColorSelected;
    Ecapi.ECAPIAttachmentState attachmentLastState = null;
    String attachmentPreviewPath;
    ImagePreviewLoader previewLoader;
    boolean hideNames;
    long dataIndex;
    TextView newMessagesText;
    Linkifier linkifier;
    String clickedLinkOriginal, clickedLinkSafe;
    View[] receiptViews;
    View newMessagesLayout;
    AvatarViews avatarViews;
    ConversationHeaderHelper conversationHeaderHelper;
    AvatarViews bigAvatarViews;
    View attachmentCardView;
    LinearLayout messageLayout;
    View layoutBody, transitionView, selfDummyView, rightLayout;
    /** interstitialLayout holds the system message row; it is not interstitialContent */
    View interstitialLayout, bodyTopSpacer, topSpinner,   attachmentImageDeletedHeader;
    boolean disableClick;
    View originNameLayout;
    View avatarFrame;
    View bigAvatarViewsParent;
    LimitedWidthCardView cardView;
    ReplyContextLoader repliedTargetContextLoader;
    TextView attachmentImageDeletedFilename;
    boolean isAttachment;
    IMMessagesAdapter mAdapter;
    //swipe layer is a clear layer which intercepts the touch events so they don't propagate to the view holders front-most view (containing the chatbox background, content etc.)
    View swipeLayer, repliedTargetContext;
    RelativeLayout innerFixedPositionLayout, cardViewDraggableLayout;
    private int initialStartMargin;
    //inner frame is the part of the view which has a background and holds the content
    FrameLayout innerFrame, container;
    ImageView replyDragIcon;
    // gif drawable is only used on Build.VersionCodes.P or later.
    AnimatedImageDrawable gifDrawable;
    boolean isUnknownMessage;

    ViewHolderLogic(View v, IMMessagesAdapter adapt) {
      mAdapter = adapt;

      messageLayout = v.findViewById(R.id.immessage_layout_message);
      messageLayout.setVisibility(View.VISIBLE);

      interstitialLayout = v.findViewById(R.id.immessage_layout_interstitial);
      interstitialLayout.setVisibility(View.GONE);

      avatarFrame = v.findViewById(R.id.immessage_avatar_frame);

      avatarViews = new AvatarViews(messageLayout, AvatarViews.Size.IM);
      bigAvatarViewsParent = v.findViewById(R.id.immessages_big_avatar);
      bigAvatarViews = new AvatarViews(bigAvatarViewsParent, AvatarViews.Size.LARGE);
      convTitleView = v.findViewById(R.id.immessages_conv_title);
      convDescriptionView = v.findViewById(R.id.immessages_conv_description);

      layoutBody = v.findViewById(R.id.immessage_layout_body);
      selfDummyView = v.findViewById(R.id.immessage_layout_self_dummy);

      originNameLayout = v.findViewById(R.id.immessage_name_layout);
      originNameText = v.findViewById(R.id.immessage_name_text);
      originNameExternalTag = v.findViewById(R.id.immessage_name_external_tag);
      originNameExternalTag.setVisibility(View.GONE);

      timeSelf = v.findViewById(R.id.immessage_time);
      timeSelf.setVisibility(View.GONE);

      timeOther = v.findViewById(R.id.immessage_time_other);
      timeOther.setVisibility(View.GONE);

      timeInterstitial = v.findViewById(R.id.immessage_time_interstitial);
      timeInterstitial.setVisibility(View.GONE);

      contentBody = v.findViewById(R.id.immessage_body);
      interstitialContent = v.findViewById(R.id.immessage_body_interstitial);
      vvmPlayButton = v.findViewById(R.id.immessage_vvm_play);

      rightLayout = v.findViewById(R.id.immessage_layout_right);
      receiptViews = new View[ReceiptIDs.length];
      for (int i = 0; i < ReceiptIDs.length; i++) {
        receiptViews[i] = v.findViewById(ReceiptIDs[i]);
      }
      receiptViews[Receipt.LAYOUT.ordinal()].setVisibility(View.GONE);

      container = v.findViewById(R.id.immessage_card);
      overallContainer = (LinearLayout) v.findViewById(R.id.immessage_overall_container);
      innerFixedPositionLayout = v.findViewById(R.id.immessage_inner_fixed_position_layout);
      innerFrame = v.findViewById(R.id.immessage_inner_frame);
      cardViewDraggableLayout = v.findViewById(R.id.immessage_card_draggable_layout);
      cardView = v.findViewById(R.id.immessage_card_inner);
      transitionView = contentBody;
      linkifier = new Linkifier(this, false, R.color.starleafblue);

      newMessagesLayout = v.findViewById(R.id.immessage_new_messages_layout);
      newMessagesText = v.findViewById(R.id.immessage_new_messages_text);

      dateMarker = v.findViewById(R.id.immessage_date);
      topSpinner = v.findViewById(R.id.immessage_loading_spinner);
      topSpinner.setVisibility(View.GONE);

      attachmentImage = v.findViewById(R.id.immessage_attachment_image);
      attachmentImage.setVisibility(View.GONE);
      attachmentCardView = v.findViewById(R.id.immessage_attachment_card_view);
      attachmentImageLayout = v.findViewById(R.id.immessage_attachment_image_frame);
      attachmentImageLayout.setVisibility(View.GONE);
      attachmentLabel = v.findViewById(R.id.immessage_attachment_label);
      attachmentLabelIcon = v.findViewById(R.id.immessage_attachment_icon);
      attachmentLabelTitle = v.findViewById(R.id.immessage_attachment_title);
      attachmentLabelSubtitle = v.findViewById(R.id.immessage_attachment_subtitle);
      attachmentLabel.setVisibility(View.GONE);

      attachmentPlayGif = v.findViewById(R.id.immessages_attachment_play_gif);
      attachmentPlayGif.setVisibility(View.GONE);

      attachmentImageProgress = new AttachmentProgress(v, true);
      attachmentLabelProgress = new AttachmentProgress(v, false);

      attachmentImageFileSize = v.findViewById(R.id.immessages_attachment_image_size);
      attachmentImageExtension = v.findViewById(R.id.immessages_attachment_extension);
      attachmentImageDeletedHeader = v.findViewById(R.id.immessages_attachment_image_deleted_header);
      attachmentImageDeletedFilename = v.findViewById(R.id.immessages_attachment_image_deleted_filename);

      bodyTopSpacer = v.findViewById(R.id.immessage_top_spacer);

      interstitialContent.setOnTouchListener(linkifier);
      contentBody.setOnTouchListener(linkifier);
      contentBody.setTextIsSelectable(false);
      interstitialContent.setTextIsSelectable(false);

      replyDragIcon = v.findViewById(R.id.immessage_reply_drag_icon);
      repliedTargetContext = v.findViewById(R.id.immessages_reply_context);
      repliedTargetContextLoader = new ReplyContextLoader(repliedTargetContext);
      swipeLayer = v.findViewById(R.id.immessage_swipe_layer);

    }

    enum Receipt {
      PENDING_ICON,
      SENT_ICON,
      READ_ICON,
      LAYOUT;
    }

    /**
     * The order must match the Receipt enum, because views are looked up by ordinal.
     */
    static int[] ReceiptIDs = {
            R.id.immessage_receipt_pending_icon,
            R.id.immessage_receipt_sent_icon,
            R.id.immessage_receipt_read_icon,
            R.id.immessage_receipt_layout,
    };

    /**
     * Releases bitmaps, avatar loads and the header helper. The adapter's reference is cleared
     * too, so it never points at a recycled view.
     */
    public void onRecycle() {
      log(3, "Cleaning up " + this);
      isAttachment = false;
      attachmentImage.setImageBitmap(null);
      attachmentPath = null;
      attachmentPreviewPath = null;
      attachmentPreviewBitmap = null;
      attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
      avatarViews.cleanup();
      bigAvatarViews.cleanup();
      repliedTargetContextLoader.clear();
      if (conversationHeaderHelper != null){
        conversationHeaderHelper.onRecycle();
        conversationHeaderHelper = null;
        mAdapter.setConversationHeaderHelper(null);
      }
    }

    protected static void log(int level, String msg) {
      Logger.get().log(level, "ViewHolder", msg);
    }

    /**
     * The grey placeholder is drawn only if this holder still shows the same attachment and no
     * preview has been set yet. This stops a late callback from painting over a recycled row or a
     * loaded image.
     */
    @Override
    public void onQueued(final int imageWidth, final int imageHeight, final String optionalOrigPath, final int origMaxPixels) {
      if (optionalOrigPath.equals(attachmentPath) &&
              attachmentPreviewImageState == ImagePreviewLoader.AttachmentPreviewImageState.NONE) {
        Resources res = attachmentImage.getResources();
        log(3, "Setting grey temp image for " + dataIndex);
        ImagePreviewLoader.makeTempImage(attachmentImage, imageWidth, imageHeight, res.getColor(R.color.attachment_loading, mAdapter.owner.getContext().getTheme()));
      }
    }

    @Override
    public void onLoaded(Bitmap full, ImagePreviewLoader.AttachmentPreviewImageState state, String optionalOrigPath, String path, int origMaxPixels) {

      // Each result is matched against the path it was requested for: the full path for UI
      // previews and the preview path for low-resolution ones. A holder rebound to another message
      // ignores stale bitmaps.
      switch (state) {
        case UI_PREVIEW:
        if (path.equals(attachmentPath)) {
          attachmentImage.setImageBitmap(full);
          attachmentPreviewImageState = state;
          attachmentPreviewBitmap = full;
          log(3, "Updated " + dataIndex + " mid-res preview to " + Logger.redact(path));
        }
        break;
      case CBREEZE_PREVIEW:
        if (optionalOrigPath.equals(attachmentPreviewPath)) {
          attachmentImage.setImageBitmap(full);
          attachmentPreviewImageState = state;
          attachmentPreviewBitmap = full;
          log(3, "Updated " + dataIndex + " low-res preview to " + Logger.redact(optionalOrigPath));
        }
        break;
        default:
        log(2, "Unknown state " + state + " for " + dataIndex);
        break;
      }
    }

    @Override
    public void onFailure(String optionalOrigPath, String path, int origMaxPixels) {
    }

    public void onAttachmentProgressClick() {
      switch (attachmentLastState) {
      case DOWNLOAD_PENDING:
      case DOWNLOAD_IN_PROGRESS:
        mAdapter.cancelAttachmentTransferByIndex(dataIndex, false);
        break;
      case DOWNLOAD_AVAILABLE:
        onAttachmentClick();
        break;
      case UPLOAD_PENDING:
      case UPLOAD_IN_PROGRESS:
        mAdapter.cancelAttachmentTransferByIndex(dataIndex, true);
        break;
      case UPLOAD_FORBIDDEN:
      case UPLOAD_FILE_TOO_LARGE:
      case UPLOAD_QUOTA_EXCEEDED:
      case UPLOAD_FILE_NOT_FOUND:
        mAdapter.showAttachmentFailureDialog(dataIndex);
        break;
      }
    }

    public void onPlayGifClick() {

      // The click handler already checks the API level, but the method repeats the guard because
      // it uses API 28 classes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

      // The current drawable and size are taken before decoding. The GIF is decoded at the view's
      // size and the still image comes back when playback ends.
      Drawable original = attachmentImage.getDrawable();
      int h = attachmentImage.getHeight();
      int w = attachmentImage.getWidth();

      ImageDecoder.Source source = ImageDecoder.createSource(new File(attachmentPath));

      try {
        final Drawable drawable = ImageDecoder.decodeDrawable(source, (decoder, info, src) -> decoder.setTargetSize(w, h));
        if (drawable instanceof AnimatedImageDrawable) {
          attachmentImage.setImageDrawable(drawable);
          gifDrawable = (AnimatedImageDrawable) drawable;
          // The animation plays through the frames once more after the first pass and then stops.
          // The end callback shows the play button again.
          gifDrawable.setRepeatCount(1);
          gifDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
              super.onAnimationStart(drawable);
              attachmentPlayGif.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
              super.onAnimationEnd(drawable);
              attachmentPlayGif.setVisibility(View.VISIBLE);
              attachmentImage.setImageDrawable(original);
            }
          });
          gifDrawable.start();
        }
      } catch (IOException e) {
        Logger.get().log(getClass().getName(), "Failed while running ImageDecoder.decodeDrawable", e);
      }
    }

    public void onPlayClick() {

      if (isUnknownMessage) {
        mAdapter.openAppStore();
      } else {
        mAdapter.callVoicemail();
      }

    }

    /**
     * A card already at margin 0 needs no animation. Scrolling is re-enabled at once.
     */
    public void startTrackBackAnimation() {
      setInitialStartMargin();
      if (initialStartMargin == 0) {
        mAdapter.owner.setRecyclerViewScrolledEnabled(true);
        return;
      }
      // The duration is proportional to how far the card was dragged, up to 300 ms at the full 48
      // dp. Example: 24 dp gives 150 ms.
      int t = (int)(((float)initialStartMargin / maxStartMargin) * 300);

      animator = ValueAnimator.ofInt(initialStartMargin, 0);
      animator.setDuration(t);
      // Only a drag that reached the full margin starts a reply. The message and bitmap are
      // captured now, so the reply uses what was swiped even if the holder is rebound during the
      // animation.
      if (initialStartMargin == maxStartMargin) {
        IMMessageData imMessageData = mAdapter.fetchMessage(dataIndex);
        Bitmap attachmentPreviewBitmap = this.attachmentPreviewBitmap;
        animator.addUpdateListener(valueAnimator -> {
          int curVal = (Integer) valueAnimator.getAnimatedValue();
          onMarginUpdate(curVal);
          // The reply is set up on the final frame, once the card is back in place.
          if (curVal == 0) {
            mAdapter.owner.setUpReply(imMessageData, attachmentPreviewBitmap);
          }
        });

      } else animator.addUpdateListener(valueAnimator -> onMarginUpdate((Integer) valueAnimator.getAnimatedValue()));

      animator.start();
    }

    public void setInitialStartMargin() {
      initialStartMargin = ((FrameLayout.LayoutParams)cardViewDraggableLayout.getLayoutParams()).getMarginStart();
    }

    public void cancelTrackBackAnimation() {
      if (animator == null) return;
      animator.cancel();
    }

    public void updateFromData(IMMessageData imMessageData, long newDataIndex, IMMessageData.VisibleState visibleState,
                               IMConversationDetail imConversationDetail, ECAPIRespIMConversationDetail.Messages messageRange,
                               boolean newMessages, boolean isContextMenuVisible, boolean showAttachmentContext,
                               boolean isFirstMessage) {
      // A holder last bound by setEmpty has dataIndex -1 and had the name and body hidden. These
      // are restored before normal binding.
      if (dataIndex == MESSAGE_INDEX_UNSET) {
        originNameLayout.setVisibility(View.VISIBLE);
        contentBody.setVisibility(View.VISIBLE);
      }
      bodyTopSpacer.setVisibility(View.GONE);
      // A different message resets the preview state and any link remembered from an earlier
      // touch, so neither carries over to the new row.
      if (newDataIndex != dataIndex) {
        attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
        clickedLinkOriginal = null;
        clickedLinkSafe = null;
      }
      dataIndex = newDataIndex;

      // extra space below the last message in the range
      int bottomMargin = newDataIndex == messageRange.start + messageRange.count - 1
              ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, container.getResources().getDisplayMetrics()) : 0;
      RecyclerView.LayoutParams overallParams = (RecyclerView.LayoutParams) overallContainer.getLayoutParams();
      overallParams.bottomMargin = bottomMargin;
      overallContainer.setLayoutParams(overallParams);

      if (newMessages) {
        newMessagesLayout.setVisibility(View.VISIBLE);
        newMessagesText.setText(ApplicationBreeze2.getStr(R.string.messages_new_messages));
      } else {
        newMessagesLayout.setVisibility(View.GONE);
      }

      if (imMessageData.needsDateMarker) {
        dateMarker.setText(RecentData.getPastDateString(imMessageData.ecapiData.timestamp));
        dateMarker.setVisibility(View.VISIBLE);
      } else {
        dateMarker.setVisibility(View.GONE);
      }

      // Fully invisible messages collapse the card and drop the bitmap. The rest of the binding is
      // skipped, so the other views keep their previous state until the next full bind.
      if (imMessageData.isCompletelyInvisible()) {
        container.setVisibility(View.GONE);
        attachmentImage.setImageBitmap(null);
        return;
      }
      container.setVisibility(View.VISIBLE);

      hideNames = mAdapter.getImConversation().conversationData.convType == MessageTypes.ImConversationType.DUOLOGUE;
      avatarViews.set(imMessageData.avatarData);
      updateVisibleState(visibleState, imMessageData.visibleType);

      IMMemberData memberData = mAdapter.owner.getMemberData(imMessageData.ecapiData.origin);
      if (memberData != null && memberData.ecapiData.from_another_org) {
        originNameExternalTag.setVisibility(View.VISIBLE);
      } else {
        originNameExternalTag.setVisibility(View.GONE);
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) originNameText.getLayoutParams();
        nameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        originNameText.setLayoutParams(nameParams);
      }
      originNameText.setText(imMessageData.originName);

      String timeString = mAdapter.owner.phoneState.endpoint.capabilities.message_forwarding
              ? imMessageData.getTimeAndForwardedString() : imMessageData.getTimeString();
      boolean hasTime = timeString != null;
      if (!hasTime) {
        timeSelf.setVisibility(View.GONE);
        timeOther.setVisibility(View.GONE);
        timeInterstitial.setVisibility(View.GONE);
      } else {
        timeSelf.setText(timeString);
        timeOther.setText(timeString);
        timeInterstitial.setText(timeString);
      }

      selfDummyView.setVisibility(View.GONE);
      boolean showSpinner = isFirstMessage && !imConversationDetail.isLeftPrivateGroup();
      boolean isSelf;
      if (imMessageData.visibleType == IMMessageData.VisibleType.SELF) {
        selfDummyView.setVisibility(View.VISIBLE);
        // The third argument indexes ColorProvider's colour arrays: 0 for own messages, 1 for
        // contacts, 2 for system rows and blank rows.
        setBackgroundColor(imMessageData.visibleType, visibleState, 0, isContextMenuVisible);
        receiptViews[Receipt.LAYOUT.ordinal()].setVisibility(View.VISIBLE);
        updateReceipt(imMessageData);
        // INVISIBLE keeps the avatar's width, so own bubbles line up with the contacts' bubbles.
        // GONE is used in duologues, where no avatars show.
        avatarViews.setVisibility(hideNames ? View.GONE : View.INVISIBLE);
        avatarFrame.setVisibility(hideNames ? View.GONE : View.INVISIBLE);
        originNameLayout.setVisibility(View.GONE);
        timeOther.setVisibility(View.GONE);
        timeSelf.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        interstitialLayout.setVisibility(View.GONE);
        isSelf = true;
      } else {
        if (imMessageData.visibleType == IMMessageData.VisibleType.SYSTEM) {
          messageLayout.setVisibility(View.GONE);
          interstitialLayout.setVisibility(View.VISIBLE);
          setBackgroundColor(imMessageData.visibleType, visibleState, 2, isContextMenuVisible);
          receiptViews[Receipt.LAYOUT.ordinal()].setVisibility(View.GONE);
          int bottomMarginDp;
          // System rows get 10 dp below when a time is shown and 8 dp otherwise, plus 18 or 16 dp
          // above.
          if (imMessageData.showInterstitialTimestamp() && hasTime) {
            timeInterstitial.setVisibility(View.VISIBLE);
            bottomMarginDp = 10;
          } else {
            timeInterstitial.setVisibility(View.GONE);
            bottomMarginDp = 8;
          }
          FrameLayout.LayoutParams interstitialParams = (FrameLayout.LayoutParams) interstitialLayout.getLayoutParams();
          interstitialParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginDp,
                  interstitialLayout.getResources().getDisplayMetrics());
          interstitialParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  imMessageData.hasInterstitialExtraTopPadding() ? 18 : 16,
                  interstitialLayout.getResources().getDisplayMetrics());
          interstitialLayout.setLayoutParams(interstitialParams);
          avatarViews.setVisible(false);
          avatarFrame.setVisibility(View.GONE);
          int timePaddingDp;
          // A conversation header row reuses one ConversationHeaderHelper for each holder and
          // registers it with the adapter. onRecycle releases it again. The top spinner is
          // suppressed on this row.
          if (imMessageData.showConversationCreationAvatar()) {
            bigAvatarViewsParent.setVisibility(View.VISIBLE);
            if (conversationHeaderHelper == null) {
              conversationHeaderHelper = new ConversationHeaderHelper(bigAvatarViews, convTitleView, convDescriptionView);
              mAdapter.setConversationHeaderHelper(conversationHeaderHelper);
            }
            conversationHeaderHelper.updateDetails(imConversationDetail);
            mAdapter.showingFirstInterstitial = true;
            showSpinner = false;
            timePaddingDp = -2;
          } else {
            if (imMessageData.isConversationCreationMessage()) {
              mAdapter.showingFirstInterstitial = true;
              showSpinner = false;
            } else {
              bigAvatarViewsParent.setVisibility(View.GONE);
              mAdapter.showingFirstInterstitial = false;
            }
            timePaddingDp = 4;
          }
          int timePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timePaddingDp,
                  interstitialLayout.getResources().getDisplayMetrics());
          timeInterstitial.setPadding(0, 0, 0, timePadding);
        } else {
          setBackgroundColor(imMessageData.visibleType, visibleState, 1, isContextMenuVisible);
          receiptViews[Receipt.LAYOUT.ordinal()].setVisibility(View.GONE);
          // A forwarded message with a visible time reserves 150 dp at the end of the name row for
          // the longer time-and-forwarded text. The margin is not reset in any other branch here.
          if (!imMessageData.isHideTime() && imMessageData.isForwarded()
                  && mAdapter.owner.phoneState.endpoint.capabilities.message_forwarding) {
            LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams) originNameLayout.getLayoutParams();
            nameLayoutParams.setMarginEnd(ApplicationBreeze2.dpToPx(150));
            originNameLayout.setLayoutParams(nameLayoutParams);
          }
          timeOther.setVisibility(hasTime ? View.VISIBLE : View.GONE);
          timeSelf.setVisibility(View.GONE);
          messageLayout.setVisibility(View.VISIBLE);
          interstitialLayout.setVisibility(View.GONE);
        }
        isSelf = false;
      }
      topSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);

      // Rows that continue a run (BODY_ONLY) sit flush with the row above. Other non-system rows
      // get 6 dp above them.
      int messageTopMargin = imMessageData.visibleType != IMMessageData.VisibleType.SYSTEM
              ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
              imMessageData.visibleState == IMMessageData.VisibleState.BODY_ONLY ? 0 : 6,
              interstitialLayout.getResources().getDisplayMetrics()) : 0;
      FrameLayout.LayoutParams messageParams = (FrameLayout.LayoutParams) messageLayout.getLayoutParams();
      messageParams.topMargin = messageTopMargin;
      messageLayout.setLayoutParams(messageParams);

      float cornerRadius = ApplicationBreeze2.dpToPx(14);
      float tailRadius = ApplicationBreeze2.dpToPx(3);
      innerFixedPositionLayout.setGravity(Gravity.START);
      if (imMessageData.visibleType == IMMessageData.VisibleType.SELF) {
        innerFixedPositionLayout.setGravity(Gravity.END);
        isSelf = true;
      }
      // The "tail" corner is small (3 dp) and sits at the bottom right for own messages and at the
      // top left for others. All other corners are 14 dp.
      cardView.setShapeAppearanceModel(cardView.getShapeAppearanceModel().toBuilder()
              .setTopLeftCorner(CornerFamily.ROUNDED, isSelf ? cornerRadius : tailRadius)
              .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
              .setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius)
              .setBottomRightCorner(CornerFamily.ROUNDED, isSelf ? tailRadius : cornerRadius)
              .build());

      if (imMessageData.isVoicemailMessage()) {
        vvmPlayButton.setVisibility(View.VISIBLE);
        vvmPlayButton.setText(ApplicationBreeze2.getStr(R.string.messages_interst_call_voicemail_button));
        isUnknownMessage = false;
      } else if (imMessageData.isUnsupportedMessage()) {
        vvmPlayButton.setVisibility(View.VISIBLE);
        vvmPlayButton.setText(ApplicationBreeze2.getStr(R.string.messages_interst_unsupportedMessage_update_mobile_button));
        isUnknownMessage = true;
      } else {
        vvmPlayButton.setVisibility(View.GONE);
        isUnknownMessage = false;
      }

      String content = imMessageData.getContent();
      String text = imMessageData.isInterstitialDuologueStart()
              ? imConversationDetail.isIMCapable()
              ? ApplicationBreeze2.getStr(R.string.messages_interst_duologue_start_user)
              : ApplicationBreeze2.getStr(R.string.messages_interst_duologue_start_callingOnly) : content;
      setText(text, imMessageData.visibleState, imMessageData.visibleType, imMessageData.isAttachment(), imMessageData.isReply(), hasTime);

      isAttachment = imMessageData.isAttachment();
      boolean imageAttachment = imMessageData.isImageAttachment();
      LinearLayout.LayoutParams attachmentCardParams = (LinearLayout.LayoutParams) attachmentCardView.getLayoutParams();
      int attachmentBottomMargin;
      if (isAttachment) {
        if (!text.isEmpty()) {
          attachmentBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, container.getResources().getDisplayMetrics());
        } else {
          attachmentBottomMargin = 0;
        }
        cardView.setLimit(true);
        RelativeLayout.LayoutParams innerFrameParams = (RelativeLayout.LayoutParams) innerFrame.getLayoutParams();
        FrameLayout.LayoutParams draggableParams = (FrameLayout.LayoutParams) cardViewDraggableLayout.getLayoutParams();
        if (isSelf) {
          innerFrameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
          draggableParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
          innerFrameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
          draggableParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        draggableParams.setMarginStart(0);
        draggableParams.setMarginEnd(0);
        innerFrame.setLayoutParams(innerFrameParams);
        cardViewDraggableLayout.setLayoutParams(draggableParams);

        ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment attachment = imMessageData.getAttachment();
        // The state number is used as an ordinal into ECAPIAttachmentState. A value outside the
        // enum throws here.
        Ecapi.ECAPIAttachmentState state = Ecapi.ECAPIAttachmentState.values()[(int) attachment.state];
        if (!attachment.path.equals(attachmentPath)) {
          log(3, "Changing attachment " + imConversationDetail.conversation_id + ":" + dataIndex
                  + " path from " + Logger.redactHash(attachmentPath) + " to "
                  + Logger.redactHash(attachment.path) + " (user filename \""
                  + Logger.redactHash(attachment.metadata.filename) + "\") type "
                  + attachment.metadata.mimetype);
          // The preview state is reset only when an earlier path existed. A holder getting its
          // first path keeps whatever state it already has.
          boolean hadPath = attachmentPath != null && !attachmentPath.isEmpty();
          attachmentPath = attachment.path;
          if (hadPath) {
            attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
          }
        }
        if (!attachment.preview_path.equals(attachmentPreviewPath)) {
          boolean hadPreviewPath = attachmentPreviewPath != null && !attachmentPreviewPath.isEmpty();
          attachmentPreviewPath = attachment.preview_path;
          if (hadPreviewPath) {
            attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
          }
          log(3, "Changing attachment " + imConversationDetail.conversation_id + ":" + dataIndex
                  + " preview path to " + Logger.redactHash(attachmentPreviewPath));
        }
        attachmentMimeType = attachment.metadata.mimetype;
        attachmentLength = attachment.metadata.filesize;
        // A contact attachment with no name row above it gets a spacer, so the time does not
        // overlap the content.
        if (hasTime && imMessageData.visibleType == IMMessageData.VisibleType.CONTACT
                && (imMessageData.visibleState == IMMessageData.VisibleState.BODY_ONLY || hideNames)) {
          bodyTopSpacer.setVisibility(View.VISIBLE);
        }
        if (imageAttachment) {
          attachmentImage.setVisibility(View.VISIBLE);
          attachmentLabel.setVisibility(View.GONE);
          attachmentImageLayout.setVisibility(View.VISIBLE);
          loadAttachmentOffThread(imMessageData, imConversationDetail.conversation_id);
          log(3, "Loading image " + newDataIndex + " with state " + state);
          attachmentImageProgress.set(state, attachment);
          attachmentImageProgress.setSelected(showAttachmentContext);
          setPlayGifButtonVisibility(attachmentMimeType, state, attachmentLength, true);
        } else {
          attachmentImage.setVisibility(View.GONE);
          attachmentImageLayout.setVisibility(View.GONE);
          attachmentLabel.setVisibility(View.VISIBLE);
          // MIMEUtil receives a null PackageManager when the owner or activity is gone.
          MIMEUtil.setIcon(attachmentPath, attachmentMimeType, attachmentLabelIcon, mAdapter.getPackageManager());
          attachmentLabelTitle.setText(attachment.metadata.filename);
          if (state == Ecapi.ECAPIAttachmentState.DOWNLOAD_DELETED) {
            attachmentLabelSubtitle.setText(ApplicationBreeze2.getStr(R.string.attachments_deleted_label));
          } else {
            attachmentLabelSubtitle.setText(getExtension(attachment) + "  " + getSizeString(attachment));
          }
          attachmentLabelProgress.set(state, attachment);
          attachmentLabelProgress.setSelected(showAttachmentContext);
          setPlayGifButtonVisibility(attachmentMimeType, state, attachmentLength, false);
        }
      } else {
        cardView.setLimit(false);
        attachmentImage.setVisibility(View.GONE);
        attachmentLabel.setVisibility(View.GONE);
        attachmentImageLayout.setVisibility(View.GONE);
        attachmentPath = null;
        attachmentMimeType = null;
        attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
        attachmentBottomMargin = 0;
      }

      if (imageAttachment) {
        attachmentCardParams.setMargins(0, 0, 0, attachmentBottomMargin);
        ((FrameLayout.LayoutParams) attachmentImageFileSize.getLayoutParams()).bottomMargin = attachmentBottomMargin;
        ((FrameLayout.LayoutParams) attachmentImageExtension.getLayoutParams()).bottomMargin = attachmentBottomMargin;
      } else if (isAttachment) {
        attachmentCardParams.setMargins(0, 0, 0, attachmentBottomMargin);
      } else {
        attachmentCardParams.setMargins(0, 0, 0, 0);
      }

      if (imMessageData.isReply() && mAdapter.owner.phoneState.endpoint.capabilities.message_replies) {
        IMMemberData replyMemberData = mAdapter.owner.getMemberData(imMessageData.getReplyOrigin());
        if (replyMemberData != null) {
          repliedTargetContextLoader.loadReplyReceived(imMessageData, replyMemberData);
          if (hasTime && imMessageData.visibleType == IMMessageData.VisibleType.CONTACT
                  && (imMessageData.visibleState == IMMessageData.VisibleState.BODY_ONLY || hideNames)) {
            bodyTopSpacer.setVisibility(View.VISIBLE);
          }
        }
      } else {
        repliedTargetContextLoader.clear();
      }
      container.invalidate();
    }

    /**
     * When the animation reaches 0, the stored start margin is reset, scrolling is re-enabled and
     * the animator is released.
     */
    private void onMarginUpdate(int curVal) {
        calculateReplyElementConstraints(curVal);
        if (curVal == 0) {
          setInitialStartMargin();
          mAdapter.owner.setRecyclerViewScrolledEnabled(true);
          animator = null;
        }
    }

    public void onSwipingToReply(float deltaX) {
      if (!mAdapter.allowSwipes) return;
      // The card moves half as far as the finger and is clamped to 0..maxStartMargin. Example: 40
      // px beyond the slop moves it 20 px, provided the start margin was 0.
      int newMarginStart = initialStartMargin + (int) (deltaX * 0.5);
      newMarginStart = Math.max(Math.min(newMarginStart, maxStartMargin), 0);
      calculateReplyElementConstraints(newMarginStart);
      // Haptic feedback fires once on reaching the maximum. It is re-armed only after the card
      // drops below the maximum, so holding at the limit does not repeat it.
      if (newMarginStart == maxStartMargin && allowHapticFeedback) {
        // CONFIRM is available from API 30. Older versions use CONTEXT_CLICK.
        if (Build.VERSION.SDK_INT >= 30) {
          cardViewDraggableLayout.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        } else {
          cardViewDraggableLayout.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        }
        allowHapticFeedback = false;
      } else if (newMarginStart < maxStartMargin) {
        allowHapticFeedback = true;
      }
    }

    private void calculateReplyElementConstraints(int margin) {
      FrameLayout.LayoutParams llParams = (FrameLayout.LayoutParams)cardViewDraggableLayout.getLayoutParams();
      FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) replyDragIcon.getLayoutParams();
      float opacity;

      llParams.setMarginStart(margin);
      // The negative end margin matches the start margin, so the card slides sideways instead of
      // narrowing.
      llParams.setMarginEnd(margin * -1);

      // Up to 16 dp the icon stays hidden and follows the card edge.
      if (margin <= showReplyDragIconDistance) {
        iconParams.setMarginStart(margin);
        opacity = 0;
      } else {
        // The icon grows linearly with the drag. At 16 dp: 0.375 * 16 - 6 = 0, so it appears from
        // zero size. At 48 dp: 18 - 6 = 12 dp half-size, which is 24 dp across, and the opacity is
        // (48 - 16) / 32 = 1.
        int currentSize = (int)(margin * 0.375F - ApplicationBreeze2.dpToPx(6));

        iconParams.setMarginStart(showReplyDragIconDistance - currentSize);
        iconParams.height = iconParams.width = 2 * currentSize;
        // Opacity reaches 1 at the full 48 dp margin and is not clamped above that.
        opacity = (float) (margin - showReplyDragIconDistance) / ApplicationBreeze2.dpToPx(32);

      }

      cardViewDraggableLayout.setLayoutParams(llParams);
      replyDragIcon.setLayoutParams(iconParams);
      replyDragIcon.setAlpha(opacity);

    }

    public void onRepliedTargetClick() {
      log(3, "onRepliedTargetClick");
    }

    public void onAvatarClick() {
      log(3, "onAvatarClick");
      mAdapter.onItemSelected(dataIndex, null, null, -1, null);
      IMConversationDetail imConversation = mAdapter.owner.imConversation;
      IMMemberData memberOfInterest = mAdapter.owner.getSelectedMemberData();
      if (imConversation == null || memberOfInterest == null)
        return;
      // The menu shows for active members and for invited ones, the latter only when the user is
      // an admin or the invitee is from the same organisation.
      boolean isActive = memberOfInterest.hasFlag(MessageTypes.ImMemberFlags.ACTIVE) && !memberOfInterest.hasFlag(MessageTypes.ImMemberFlags.PENDING_ACCEPTANCE);
      boolean isInvited = memberOfInterest.hasFlag(MessageTypes.ImMemberFlags.PENDING_ACCEPTANCE) && (imConversation.hasSelfMemberFlag(MessageTypes.ImMemberFlags.ADMIN) || !memberOfInterest.ecapiData.from_another_org);
      if (mAdapter.shouldShowAvatarMenu() && (isActive || isInvited))
        cardView.showContextMenu();

    }

    public void onAttachmentClick() {
      log(3, "onAttachmentClick");
      switch (attachmentLastState) {
      case UPLOAD_PENDING:
      case UPLOAD_IN_PROGRESS:
      case DOWNLOAD_COMPLETED:
      case UPLOAD_COMPLETED:
          // When a GIF is playing, a tap stops it instead of opening the file.
          if (gifDrawable != null && gifDrawable.isRunning()) {
            gifDrawable.stop();
          } else mAdapter.openAttachment(attachmentPath, attachmentMimeType);
        break;
      case DOWNLOAD_AVAILABLE:
        mAdapter.startAttachmentDownload(dataIndex);
        break;
      }
    }

    protected void onItemClick() {
      log(3, "onItemClick len:" + contentBody.getText().length() + " ind:" + dataIndex);
      mAdapter.onMessageClick(dataIndex);
    }

    boolean inLinkClick() {
      return clickedLinkOriginal != null;
    }

    protected boolean onItemLongClick(boolean inTextView, boolean attachmentTouched) {
      if (disableClick)
        return true;
      log(3, "onItemLongClick");
      // Blank rows carry index -1, and long presses on them are consumed without opening a menu.
      if (dataIndex == -1) {
        return true;
      }
      // A remembered link counts only for long presses inside the text. Elsewhere it is cleared,
      // so a stale link is not copied.
      if (!inTextView) {
        clickedLinkSafe = clickedLinkOriginal = null;
      }
      if (clickedLinkOriginal != null && inTextView) {
        mAdapter.copyLinkToClipboard(clickedLinkOriginal, clickedLinkSafe);
      } else {
        boolean hasNoAttachment = isAttachment && !hasAttachmentFile();
        boolean hasNoText = contentBody.getText().toString().isEmpty();
        mAdapter.onItemSelected(dataIndex, attachmentPath, attachmentMimeType, attachmentLength, attachmentPreviewBitmap);
        mAdapter.showFakeContextMenu(mAdapter.imMessages.data.get(dataIndex), attachmentTouched, hasNoAttachment, hasNoText);
      }
      inLongClick = true;
      return true;
    }

    private boolean hasAttachmentFile() {
      return attachmentPath != null && !attachmentPath.isEmpty();
    }

    /**
     * Leaves the row blank and marks it with dataIndex -1, which the click handlers and
     * updateFromData use to spot blank rows.
     */
    public void setEmpty(boolean darken, long newDataIndex) {
      newMessagesLayout.setVisibility(View.GONE);
      dataIndex = -1L;
      originNameLayout.setVisibility(View.GONE);
      timeSelf.setVisibility(View.GONE);
      timeOther.setVisibility(View.GONE);
      timeInterstitial.setVisibility(View.GONE);
      vvmPlayButton.setVisibility(View.GONE);
      isUnknownMessage = false;
      receiptViews[Receipt.LAYOUT.ordinal()].setVisibility(View.GONE);
      contentBody.setVisibility(View.INVISIBLE);
      contentBody.setText("\n");
      container.setVisibility(View.INVISIBLE);
      setBackgroundColor(2, false);
      avatarViews.setVisible(false);
      avatarFrame.setVisibility(View.GONE);
      bigAvatarViewsParent.setVisibility(View.VISIBLE);
      bigAvatarViews.setVisible(false);
      messageLayout.setVisibility(View.VISIBLE);
      interstitialLayout.setVisibility(View.GONE);
      attachmentImage.setVisibility(View.GONE);
      attachmentLabel.setVisibility(View.GONE);
      attachmentPlayGif.setVisibility(View.GONE);
      attachmentImageLayout.setVisibility(View.GONE);
      attachmentImageProgress.clear();
      attachmentLabelProgress.clear();
      attachmentPreviewImageState = ImagePreviewLoader.AttachmentPreviewImageState.NONE;
      bodyTopSpacer.setVisibility(View.GONE);
      repliedTargetContextLoader.clear();
      isAttachment = false;
    }

    protected void updateVisibleState(IMMessageData.VisibleState visibleState, IMMessageData.VisibleType visibleType) {
      switch (visibleState) {
        case UNSET: {
          log(2, "Unset visible state for index:" + dataIndex);
          break;
        }
        case ALL:
          originNameLayout.setVisibility(hideNames ? View.GONE : View.VISIBLE);
          avatarViews.setVisibility(hideNames ? View.GONE : View.VISIBLE);
          avatarFrame.setVisibility(hideNames ? View.GONE : View.VISIBLE);
          contentBody.setVisibility(View.VISIBLE);
          break;
        case BODY_ONLY:
          originNameLayout.setVisibility(View.GONE);
          contentBody.setVisibility(View.VISIBLE);
          timeSelf.setVisibility(View.GONE);
          avatarViews.setVisibility(hideNames ? View.GONE : View.INVISIBLE);
          avatarFrame.setVisibility(hideNames ? View.GONE : View.VISIBLE);
          break;
      }
      // The own-message time beside the text is always hidden here. setText or the SELF branch
      // shows it again when needed.
      timeSelf.setVisibility(View.GONE);
    }

    private void setText(String str, IMMessageData.VisibleState visibleState, IMMessageData.VisibleType visibleType, boolean imMessageIsAttachment, boolean imMessageIsReply, boolean visibleTime) {
      String copy = str;
      if (visibleType == IMMessageData.VisibleType.SYSTEM) {
        if (linkifier != null) linkifier.setTextWithLinks(interstitialContent, str);
        contentBody.setText("");
        return;
      }
      interstitialContent.setText("");
      boolean isSelf = visibleType == IMMessageData.VisibleType.SELF;

      // An attachment from someone else with no text hides the body entirely. Own messages keep it
      // visible.
      if ((str.isEmpty()) && (imMessageIsAttachment) && (!isSelf)) {
        contentBody.setVisibility(View.GONE);
        return;
      } else contentBody.setVisibility(View.VISIBLE);

      // This layout is used only when the time sits beside the text (no name row). If the text is
      // wider than the space left after the padding, the time is moved to its own line.
      if (hideNames || isSelf || visibleState == IMMessageData.VisibleState.BODY_ONLY) {
        float contentBodyWidth = contentBody.getPaint().measureText(str);
        DisplayMetrics displayMetrics = contentBody.getResources().getDisplayMetrics();
        float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
        // Width taken by the fixed parts, in dp: 12, plus 41 when avatars show, plus 20 for own
        // messages. Example: an own message with avatars gives 73 dp.
        int dpWidth = 12 + (hideNames ? 0 : 41) + (isSelf ? 20 : 0);
        int pxThere = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, displayMetrics);
        float availableWidth;
        try {
          float windowWidth = mAdapter.owner.getActivity().getWindow().getDecorView().getWidth();
          availableWidth = windowWidth - pxThere;
          if (imMessageIsAttachment) {
            // Attachment bubbles are capped at 300 dp, so text is measured against that width
            // instead of the window width.
            int maxAttachmentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics);
            if (maxAttachmentWidth < availableWidth) availableWidth = maxAttachmentWidth;
          }
          View view;
          if (isSelf)
            view = rightLayout;
          else
            view = timeOther;

          if (visibleTime || isSelf) {
            view.measure((int) availableWidth, 10000);
            int marginAndPadding = 8;
            int viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginAndPadding, displayMetrics);
            availableWidth = availableWidth - view.getMeasuredWidth() - viewWidth;
          }
          int padding = 24;
          availableWidth = availableWidth - 2 * ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, displayMetrics));
        } catch (Exception e) {
          log(3, "Unable to check text dimensions accurately: " + e);
          availableWidth = pxWidth;
        }
        if (availableWidth < pxWidth) {
          availableWidth = pxWidth;
        }
        if (contentBodyWidth > availableWidth) {
          if (isSelf) {
            // For own messages, a trailing newline leaves room for the time under the text. For
            // contacts, a leading newline is used, but not for replies, attachments or rows
            // without a time.
            copy = str + "\n";
            timeSelf.setVisibility(visibleTime ? View.VISIBLE : View.GONE);
            timeOther.setVisibility(View.GONE);
          } else if (visibleType == IMMessageData.VisibleType.CONTACT) {
            if (!imMessageIsReply && !imMessageIsAttachment && visibleTime) copy = "\n" + str;
            timeSelf.setVisibility(View.GONE);
            timeOther.setVisibility(visibleTime ? View.VISIBLE : View.GONE);
          }
        }
      }
      if (linkifier != null) linkifier.setTextWithLinks(contentBody, copy);
    }

    private void setPlayGifButtonVisibility(String attachmentMimeType,
                                            Ecapi.ECAPIAttachmentState attachmentState,
                                            long attachmentLength,
                                            boolean isAttachmentImage) {
        if (isAttachmentImage) {
            boolean isGif = attachmentMimeType.equals("image/gif");
            boolean attachmentIsDownloaded = (attachmentState == Ecapi.ECAPIAttachmentState.DOWNLOAD_COMPLETED || attachmentState == Ecapi.ECAPIAttachmentState.UPLOAD_COMPLETED);
            // The play button shows only for a fully transferred GIF under 10 MiB (10 * 1024 *
            // 1024 = 10485760 bytes) on API 28 or later.
            boolean playGifButtonShouldShow = isGif && attachmentIsDownloaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (attachmentLength < MAX_PLAYABLE_GIF_SIZE);

            attachmentPlayGif.setVisibility(playGifButtonShouldShow ? View.VISIBLE : View.GONE);
        } else attachmentPlayGif.setVisibility(View.GONE);
    }

    private String getSizeString(ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment attachmentPayload) {
      long size = attachmentPayload.metadata.filesize;
      return RecentData.getAttachmentSizeString(size);
    }

    private String getExtension(ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment attachmentPayload) {
      MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
      String ext = mimeTypeMap.getExtensionFromMimeType(attachmentPayload.metadata.mimetype);
      if (ext == null) {
        // MIME types that MimeTypeMap does not know are labelled "DAT".
        return "DAT";
      }
      return ext.toUpperCase();
    }

    private void loadAttachmentOffThread(IMMessageData imMessageData, String conversationID) {
        ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment attachment = imMessageData.getAttachment();

        int width = (int) attachment.metadata.image.cropped_width;
        int height = (int) attachment.metadata.image.cropped_height;
        // One loader per holder, created on first use with a Handler on the calling thread, so
        // callbacks return to that thread.
        if (previewLoader == null) previewLoader = ImagePreviewLoader.get(new Handler());
        previewLoader.loadAttachmentOffThread(width, height, PREVIEW_MAX_PIXELS, false, attachment.preview_path, attachment.path, attachmentMimeType, this, false, conversationID, dataIndex);
    }

    private void setBackgroundColor(IMMessageData.VisibleType visType, IMMessageData.VisibleState visState, int color, boolean selected) {
      setBackgroundColor(color, selected);
      switch (visType) {
      case SYSTEM:
        interstitialContent.setBackgroundColor(layoutBodyColor);
        break;
      default:
        break;
      }
    }

    /**
     * Both colours are stored, and a selected row shows its selected colour. The body is redrawn
     * only when either colour changed, because the link highlighter reads these values through
     * getViewBodyColor.
     */
    void setBackgroundColor(int color, boolean selected) {
      int color1 = layoutBodyColor;
      int color2 = layoutBodyColorSelected;
      layoutBodyColor = ColorProvider.imMessageBG[color];
      layoutBodyColorSelected = ColorProvider.imMessageBGSelected[color];
      if (selected)
        layoutBodyColor = layoutBodyColorSelected;
      cardView.setCardBackgroundColor(layoutBodyColor);
      if (color1 != layoutBodyColor || color2 != layoutBodyColorSelected) {
        contentBody.invalidate();
      }
    }

    private void updateReceipt(IMMessageData imMessageData) {
      // Only the icons, the entries before LAYOUT, are hidden. The layout itself is shown
      // separately by the caller.
      for (int i = 0; i < Receipt.LAYOUT.ordinal(); i++) {
        receiptViews[i].setVisibility(View.GONE);
      }
      switch (imMessageData.getState()) {
        case READ:
          receiptViews[Receipt.READ_ICON.ordinal()].setVisibility(View.VISIBLE);
          break;
        case SENT:
          receiptViews[Receipt.SENT_ICON.ordinal()].setVisibility(View.VISIBLE);
          break;
        case PENDING:
          receiptViews[Receipt.PENDING_ICON.ordinal()].setVisibility(View.VISIBLE);
          break;
        default:
          break;
      }
    }

    @Override
    public void onLinkClicked(String link, String safeLink) {
      mAdapter.openLink(link, safeLink);
    }


    @Override
    public int getViewBodyColor() {
      return layoutBodyColor;
    }

    @Override
    public int getViewSelectedBodyColor() {
      return layoutBodyColorSelected;
    }

    @Override
    public boolean getInLongClick() {
      return inLongClick;
    }

    @Override
    public void setInLongClickFalse() {
      inLongClick = false;
    }

    @Override
    public String getExtraLoggingData() {
      return "" + dataIndex;
    }

    @Override
    public void setClickedLinkOriginal(String link) {
      clickedLinkOriginal = link;
    }

    @Override
    public void setClickedLinkSafe(String safeLink) {
      clickedLinkSafe = safeLink;
    }

    private class AttachmentProgress {
      View indeterminateProgressBar;
      View backdrop;
      ProgressBar progressBar;
      ImageView icon;
      ImageView selected;
      static final float ALPHA_NOT_DOWNLOADED = 0.35F;

      AttachmentProgress(View v, boolean isImage) {
        backdrop = v.findViewById(isImage ? R.id.immessages_attachment_image_progress_backdrop : R.id.immessages_attachment_label_progress_backdrop);
        progressBar = v.findViewById(isImage ? R.id.immessages_attachment_image_progress_bar : R.id.immessages_attachment_label_progress_bar);
        indeterminateProgressBar = v.findViewById(isImage ? R.id.immessages_attachment_image_progress_bar_indeterminate : R.id.immessages_attachment_label_progress_bar_indeterminate);
        icon = v.findViewById(isImage ? R.id.immessages_attachment_image_progress_icon : R.id.immessages_attachment_label_progress_icon);
        selected = v.findViewById(isImage ? R.id.immessages_attachment_image_selected : R.id.immessages_attachment_label_selected);
      }

      public void setAttachmentCancelClick(View.OnClickListener clickListener) {
        backdrop.setOnClickListener(clickListener);
      }

      public void set(Ecapi.ECAPIAttachmentState state, ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment attachment) {
        // keep track of latest attachment state to be able show the reject dialogs.
        attachmentLastState = state;
        attachmentImageFileSize.setVisibility(View.GONE);
        attachmentImageExtension.setVisibility(View.GONE);
        attachmentImageDeletedHeader.setVisibility(View.GONE);
        Resources resources = attachmentLabelTitle.getResources();
        int titleColor = resources.getColor(R.color.opaque_black, mAdapter.owner.getContext().getTheme());
        int progressBarVisibility = View.GONE;
        float iconAlpha = 1.0F;

        switch (state) {
          case DOWNLOAD_AVAILABLE:
            backdrop.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            setAttachmentIcon(state);
            setImageVisibleMetadata(attachment);
            iconAlpha = ALPHA_NOT_DOWNLOADED;
            titleColor = resources.getColor(R.color.black_38, mAdapter.owner.getContext().getTheme());
            break;
          case DOWNLOAD_IN_PROGRESS:
          case UPLOAD_IN_PROGRESS:
            backdrop.setVisibility(View.VISIBLE);
            // A negative progress, an unknown size or progress past the size hides the bar and
            // icon. The casts to int assume sizes fit in int.
            if (attachment.progress < 0 || attachment.metadata.filesize <= 0 || attachment.progress > attachment.metadata.filesize) {
              progressBar.setVisibility(View.GONE);
              icon.setVisibility(View.GONE);
            } else {
              progressBar.setMax((int) attachment.metadata.filesize);
              progressBar.setProgress((int) attachment.progress);
              progressBar.setVisibility(View.VISIBLE);
              setAttachmentIcon(state);
              icon.setVisibility(View.VISIBLE);
              if (state == Ecapi.ECAPIAttachmentState.DOWNLOAD_IN_PROGRESS)
                setImageVisibleMetadata(attachment);
            }
            if (state == Ecapi.ECAPIAttachmentState.DOWNLOAD_IN_PROGRESS) {
              iconAlpha = ALPHA_NOT_DOWNLOADED;
              titleColor = resources.getColor(R.color.black_38, mAdapter.owner.getContext().getTheme());
            }
            break;
          case DOWNLOAD_PENDING:
          case UPLOAD_PENDING:
          case UPLOAD_COPYING:
            backdrop.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            setAttachmentIcon(state);
            if (state == Ecapi.ECAPIAttachmentState.DOWNLOAD_PENDING) {
              iconAlpha = ALPHA_NOT_DOWNLOADED;
              titleColor = resources.getColor(R.color.black_38, mAdapter.owner.getContext().getTheme());
            }
            // Pending and copying states show only the indeterminate bar. Every other state hides
            // it after the switch.
            progressBarVisibility = View.VISIBLE;
            break;
          case DOWNLOAD_DELETED:
            backdrop.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            iconAlpha = ALPHA_NOT_DOWNLOADED;
            titleColor = resources.getColor(R.color.black_38, mAdapter.owner.getContext().getTheme());
            setImageVisibleMetadata(attachment);
            attachmentImageDeletedHeader.setVisibility(View.VISIBLE);
            attachmentImageDeletedFilename.setText(attachment.metadata.filename);
            break;
          case UPLOAD_FORBIDDEN:
          case UPLOAD_FILE_TOO_LARGE:
          case UPLOAD_QUOTA_EXCEEDED:
          case UPLOAD_FILE_NOT_FOUND:
            backdrop.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            setAttachmentIcon(state);
            break;
          case DOWNLOAD_COMPLETED:
          case UPLOAD_COMPLETED:
            backdrop.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            break;
        }
        attachmentLabelTitle.setTextColor(titleColor);
        attachmentLabelSubtitle.setTextColor(titleColor);
        attachmentLabelIcon.setAlpha(iconAlpha);
        indeterminateProgressBar.setVisibility(progressBarVisibility);
      }

      private void setImageVisibleMetadata(ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment attachment) {
        if (attachment.metadata.filesize > 0) {
          attachmentImageFileSize.setVisibility(View.VISIBLE);
          attachmentImageFileSize.setText(getSizeString(attachment));
        }
        attachmentImageExtension.setVisibility(View.VISIBLE);
        attachmentImageExtension.setText(getExtension(attachment));
      }

      private void setAttachmentIcon(Ecapi.ECAPIAttachmentState state) {
        boolean isLightIcon = true;
        int resource;
        switch (state) {
          case UPLOAD_PENDING:
          case UPLOAD_IN_PROGRESS:
            resource = R.drawable.ic_black_close;
            break;
          case DOWNLOAD_AVAILABLE:
            resource = R.drawable.ic_black_cloud_download;
            break;
          case DOWNLOAD_IN_PROGRESS:
          case DOWNLOAD_PENDING:
            resource = R.drawable.ic_black_stop;
            break;
          case UPLOAD_FILE_TOO_LARGE:
          case UPLOAD_QUOTA_EXCEEDED:
          case UPLOAD_FORBIDDEN:
          case UPLOAD_FILE_NOT_FOUND:
            resource = R.drawable.ic_black_error_outline;
            isLightIcon = false;
            break;
          // States without an icon of their own leave the previous drawable and tint unchanged.
          default:
            return;
        }
        icon.setImageDrawable(ResourcesCompat.getDrawable(icon.getResources(), resource, mAdapter.owner.getContext().getTheme()));
        if (isLightIcon)
          icon.setColorFilter(icon.getResources().getColor(R.color.starleafblue, mAdapter.owner.getContext().getTheme()));
        else
          icon.clearColorFilter();
      }

      public void clear() {
        backdrop.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        selected.setVisibility(View.GONE);
      }

      public void setSelected(boolean isSelected) {
        selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
      }

    }

  }

}
