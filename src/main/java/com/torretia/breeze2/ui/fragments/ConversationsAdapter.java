/*
 * Binds conversation search results to rows and handles their taps, long presses and sideways
 * swipes. The swipe state lives on the owning fragment and is shared by all holders:
 * selectedConversationViewHolder is the row swiped open, selectedConversationID is the
 * conversation the open row or menu is for, selectedConversationSwipeClosable lets a list drag
 * close that row, and inLongClick marks a context menu as open. onTouch drags a card, open()
 * records its holder as selected, and startTrackBackAnimation slides the card back before
 * onTrackedBack drops the selection. updateFromData closes or resets a card when its holder is
 * rebound.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.data.IMConversationSearchData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationSearchResultsCache;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.PresenceIcon;

import java.util.ArrayList;

/**
 * Rows of a conversation list. A tap opens the conversation. Where the owner has a context menu, a
 * long press opens it, and swiping a row to the left uncovers a button that opens it too.
 */
public class ConversationsAdapter extends MainIMSearchBase.ConversationsAdapterBase<
        ConversationsAdapter.ViewHolder, IMConversationSearchData, IMConversationSearchResultsCache> {

    /**
     * The holders read and write this fragment's selection and swipe fields.
     */
    final MainIMConversationsBase owner;

    public ConversationsAdapter(MainIMConversationsBase owner) {
        super(owner, IMConversationSearchResultsCache.factory);
        this.owner = owner;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.element_imconv, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    protected SLEnums.IMSearchType getSearchType() {
        // Read from the owner on each call, so it follows the owner's current search type.
        return owner.searchType;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the row's avatar views before the holder is bound to another conversation.
        holder.avatarViews.cleanup();
    }

    public static class ViewHolder extends MainIMSearchBase.ViewHolderBase<IMConversationSearchData>
            implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        /**
         * Duration in milliseconds of both the open slide and the closing slide.
         */
        private static final int TRACK_BACK_MS = 200;

        final ConversationsAdapter adapter;
        /**
         * Empty until the first binding; compared with the new data's id to tell when the holder
         * has been reused.
         */
        String convID = "";
        private MessageTypes.ImConversationType convType;
        private String title;
        private boolean inactiveGroup;
        private IMConversationSearchData conversation;

        final View card;
        final View spinner;
        final View swipeMenu;
        final AvatarViews avatarViews;
        final PresenceIcon presenceIcon;
        final TextView titleView;
        final TextView preview;
        final TextView time;
        final View unreadCountLayout;
        final TextView unreadCount;
        final View mutedIcon;
        final View forwardingTargetFrame;
        final View forwardingTargetSelected;
        final View forwardingTargetUnselected;

        /**
         * The platform's distance, in pixels, that a finger must move before the motion counts as
         * a drag.
         */
        private final int touchSlop;
        /**
         * Raw screen position and card offset at touch down, so a drag that starts on an open card
         * goes on from its open offset.
         */
        private float downX, downY, downTranslation;
        /**
         * True from the start of a sideways drag until the finger lifts or the gesture is
         * cancelled; while it is set, updateFromData leaves the card's offset alone.
         */
        private boolean swiping;

        public ViewHolder(View v, ConversationsAdapter adapter) {
            super(v);
            this.adapter = adapter;

            card = v.findViewById(R.id.imconv_card);
            card.setOnClickListener(this);
            card.setOnLongClickListener(this);
            card.setOnTouchListener(this);
            spinner = v.findViewById(R.id.imconv_spinner);
            swipeMenu = v.findViewById(R.id.imconv_swipe_menu);
            // The uncovered button only needs taps; dragging is handled on the card.
            swipeMenu.setOnClickListener(this);

            avatarViews = new AvatarViews(v, AvatarViews.Size.LIST);
            presenceIcon = new PresenceIcon((ImageView) v.findViewById(R.id.imconv_online_status), false);
            titleView = v.findViewById(R.id.imconv_title);
            preview = v.findViewById(R.id.imconv_subtitle);
            time = v.findViewById(R.id.imconv_time);
            unreadCountLayout = v.findViewById(R.id.imconv_unread_count_layout);
            unreadCount = v.findViewById(R.id.imconv_unread_count);
            mutedIcon = v.findViewById(R.id.imconv_muted_icon);
            forwardingTargetFrame = v.findViewById(R.id.imconv_forwarding_target_frame);
            forwardingTargetSelected = v.findViewById(R.id.imconv_forwarding_target_selected);
            forwardingTargetUnselected = v.findViewById(R.id.imconv_forwarding_target_unselected);

            touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        }

        @Override
        public void updateFromData(IMConversationSearchData conv) {
            MainIMConversationsBase owner = adapter.owner;
            // A holder reused for another conversation, or no longer the swiped one, closes.
            boolean selected = owner.selectedConversationViewHolder == this;
            // A selected holder bound to a different conversation jumps shut with no animation,
            // which also drops the selection. A holder that is not selected and not dragging loses
            // any leftover slide so a recycled row never shows half open. A selected holder still
            // showing the same conversation keeps its open offset.
            if (selected && !conv.ecapiData.conversation_id.equals(convID)) {
                startTrackBackAnimation(0, true);
            } else if (!selected && !swiping) {
                card.animate().cancel();
                card.setTranslationX(0);
            }
            conversation = conv;
            convID = conv.ecapiData.conversation_id;
            convType = conv.convType;
            title = conv.getTitle();
            // True only for a group conversation that is not active; it is passed along when the
            // row is tapped.
            inactiveGroup = convType == MessageTypes.ImConversationType.GROUP && !conv.isActive;

            card.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            // Fully opaque here; a subclass can override getAlpha to fade some rows.
            card.setAlpha(getAlpha(conv));
            // Highlights the row whose context menu is open.
            card.setActivated(owner.inLongClick && convID.equals(owner.selectedConversationID));

            avatarViews.set(conv.avatarData);
            presenceIcon.set(conv.getPresence());
            titleView.setText(title);
            preview.setText(conv.preview);
            time.setText(conv.getDateTimeString());
            time.setVisibility(View.VISIBLE);

            // A chat marked unread shows the bubble even with no unread messages in it.
            long unread = conv.ecapiData.unread_messages;
            // With no unread messages the bubble has no number, so a chat that is only marked
            // unread shows an empty bubble.
            unreadCount.setText(unread > 0 ? MainIMSearchBase.formatCount(unread) : "");
            unreadCountLayout.setVisibility(unread > 0 || conv.isUnread() ? View.VISIBLE : View.GONE);
            mutedIcon.setVisibility(conv.isMuted() ? View.VISIBLE : View.GONE);
            forwardingTargetFrame.setVisibility(View.GONE);
        }

        protected float getAlpha(IMConversationSearchData conv) {
            return 1f;
        }

        @Override
        public void setSpinner() {
            // Reversed by the next updateFromData, which shows the card and hides the spinner.
            card.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId());
            // The swipe button opens the menu; a tap on the open card closes it, and a tap on any
            // other card opens the conversation.
            if (v.getId() == R.id.imconv_swipe_menu) {
                showContextMenu();
            } else if (adapter.owner.selectedConversationViewHolder == this) {
                // A tap on a row swiped open closes it.
                startTrackBackAnimation(0, false);
            } else {
                adapter.owner.onConversationClick(convID, convType, title, inactiveGroup);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.LONG_PRESSED, v.getId());
            // Returning false leaves the long press unconsumed when the owner has no context menu.
            if (!adapter.owner.contextMenuExists()) return false;
            showContextMenu();
            return true;
        }

        private void showContextMenu() {
            MainIMConversationsBase owner = adapter.owner;
            // Nothing happens without a listener or while a menu is already showing, so menus do
            // not stack.
            if (owner.mListener == null || owner.mListener.isConvContextMenuVisible()) return;
            if (owner.selectedConversationViewHolder != null) {
                // Any open row, including this one, slides shut first. Because the slide is
                // animated, onTrackedBack runs after inLongClick is set below and so keeps the new
                // selected ID.
                owner.selectedConversationViewHolder.startTrackBackAnimation(0, false);
            }
            owner.selectedConversationID = convID;
            owner.setInLongClick(true);
            owner.mListener.createConvContextMenu(getMenuItems(owner.phoneState.endpoint.capabilities));
            // The refresh rebinds the rows so the chosen one is shown as activated.
            owner.refreshView();
        }

        /**
         * Identifiers of the menu items that apply to this conversation.
         */
        private ArrayList<String> getMenuItems(ECAPIPhoneState.Endpoint.Capabilities capabilities) {
            ArrayList<String> items = new ArrayList<>();
            // For example, with both capabilities on and a read, unarchived, muted chat the list
            // is "unread", "archive", "unmute". The mute item is always added, so the list is
            // never empty.
            if (capabilities.enable_support_mark_chats_unread && !conversation.isUnread()) {
                items.add("unread");
            }
            if (capabilities.enable_support_archiving_of_chats) {
                items.add(conversation.isArchived() ? "unarchive" : "archive");
            }
            items.add(conversation.isMuted() ? "unmute" : "mute");
            return items;
        }

        /**
         * Drags the card sideways once the finger has moved further across than down, holding the
         * list still meanwhile. Let go past half way the card stays open, else it goes back.
         */
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            MainIMConversationsBase owner = adapter.owner;
            // Without a context menu rows cannot be swiped and touches go to the normal click
            // handling.
            if (!owner.contextMenuExists()) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    downTranslation = card.getTranslationX();
                    swiping = false;
                    // Touch down is not consumed, so the card's click and long press still receive
                    // the gesture.
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX;
                    // A drag starts once the horizontal movement passes the slop and is larger
                    // than the vertical one: with a slop of 16, moving 20 across and 5 down starts
                    // a swipe, while 20 across and 30 down does not.
                    if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getRawY() - downY)) {
                        swiping = true;
                        if (owner.selectedConversationViewHolder != null && owner.selectedConversationViewHolder != this) {
                            owner.selectedConversationViewHolder.startTrackBackAnimation(0, false);
                        }
                        card.animate().cancel();
                        // The list stops scrolling and its parent stops intercepting, and the
                        // pending long press and pressed look are cancelled, so the drag cannot
                        // turn into a scroll, long press or click.
                        owner.setRecyclerViewScrolledEnabled(false);
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        v.cancelLongPress();
                        v.setPressed(false);
                    }
                    if (swiping) {
                        // The offset is kept between minus the button width and 0. With a 200
                        // pixel button, an open card (-200) moved 50 to the right sits at -150, a
                        // closed card moved 80 to the left stops at -80, and a drag further left
                        // than the width stops at -200.
                        card.setTranslationX(Math.max(-swipeMenu.getWidth(), Math.min(0, downTranslation + dx)));
                    }
                    // Moves are consumed only once the drag has started.
                    return swiping;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!swiping) return false;
                    swiping = false;
                    owner.setRecyclerViewScrolledEnabled(true);
                    // With a 200 pixel button, a release at -120 opens the row and a release at
                    // -80 closes it.
                    if (card.getTranslationX() < -swipeMenu.getWidth() / 2f) {
                        open();
                    } else {
                        startTrackBackAnimation(0, false);
                    }
                    // The lift is consumed, so ending a drag is never taken as a tap.
                    return true;
            }
            return false;
        }

        private void open() {
            MainIMConversationsBase owner = adapter.owner;
            // The selection is recorded at once, not when the slide ends, and the flag lets a
            // later list drag close the row.
            card.animate().translationX(-swipeMenu.getWidth()).setStartDelay(0).setDuration(TRACK_BACK_MS);
            owner.selectedConversationID = convID;
            owner.selectedConversationViewHolder = this;
            owner.selectedConversationSwipeClosable = true;
        }

        /**
         * Slides the card back over the swipe button and drops the swipe selection.
         *
         * @param immediately true to jump back with no animation, as when the list is hidden
         */
        public void startTrackBackAnimation(int delayMs, boolean immediately) {
            // Any slide under way is stopped before the new one starts.
            card.animate().cancel();
            if (immediately) {
                card.setTranslationX(0);
                onTrackedBack();
                return;
            }
            // onTrackedBack runs only after the slide back has finished.
            card.animate().translationX(0).setStartDelay(delayMs).setDuration(TRACK_BACK_MS).withEndAction(this::onTrackedBack);
        }

        /**
         * A drag of the list closes a row swiped open.
         */
        public void startTrackBackAnimationFromScroll() {
            // The flag is set only by open(), so this does nothing unless a row was swiped open.
            if (adapter.owner.selectedConversationSwipeClosable) {
                startTrackBackAnimation(0, false);
            }
        }

        private void onTrackedBack() {
            MainIMConversationsBase owner = adapter.owner;
            // Scrolling is turned back on in case a drag had turned it off.
            owner.setRecyclerViewScrolledEnabled(true);
            // Only the holder that is still the selected one clears the shared selection.
            if (owner.selectedConversationViewHolder == this) {
                owner.selectedConversationViewHolder = null;
                owner.selectedConversationSwipeClosable = false;
                // A context menu opened from the swipe button keeps its selection.
                if (!owner.inLongClick) {
                    owner.selectedConversationID = "";
                }
            }
        }
    }
}
