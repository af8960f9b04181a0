package com.torretia.breeze2.ui.helpers.animation;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.MainView;

/**
 * The Schedule / Join / Meet now header of the meetings page. It sits over the top of the list,
 * whose first row is a spacer of the header's height, slides away as the list scrolls up and comes
 * back as it scrolls down. When scrolling stops half way it snaps open or shut.
 */
public class MeetingsHeaderHandler {
    /**
     * MainView implements this; the constructor takes the owner as the callback.
     */
    public interface Callback {
        int getWindowWidth();

        void setMeetingsHeaderSize(int size);

        void scrollMeetingsFragmentDown(int top);
    }

    private static final int SNAP_DURATION_MS = 150;

    private final Callback cb;
    private final View header;
    private int headerHeight;

    /**
     * The owner also serves as the click listener of the three buttons.
     */
    public MeetingsHeaderHandler(MainView owner) {
        cb = owner;
        header = owner.findViewById(R.id.main_meetings_header);
        // MainView.handleClick acts on these; nothing else sets their listeners.
        owner.findViewById(R.id.meetings_schedule).setOnClickListener(owner);
        owner.findViewById(R.id.meetings_join).setOnClickListener(owner);
        owner.findViewById(R.id.meetings_meetNow).setOnClickListener(owner);
    }

    public void setExpanded() {
        // Cancelled first, so a running snap cannot move the header away again.
        header.animate().cancel();
        header.setTranslationY(0);
    }

    public void setVisible(boolean visible) {
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Measures the header at the window's width, so it works before the header is laid out, and
     * gives the height to the list's spacer.
     */
    public void updateMeetingsHeaderSize() {
        header.measure(View.MeasureSpec.makeMeasureSpec(cb.getWindowWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        cb.setMeetingsHeaderSize(headerHeight);
    }

    public void onConferencesScrolled(int dx, int dy) {
        // Until updateMeetingsHeaderSize has measured a height, scrolling leaves the header alone.
        if (headerHeight <= 0) return;
        // A running snap is cancelled so it does not fight the scroll. E.g. height 120,
        // translation -30, dy 50: the new translation is -80.
        header.animate().cancel();
        // Moves with the list, between fully shown (0) and fully hidden (-headerHeight).
        header.setTranslationY(Math.max(-headerHeight, Math.min(0, header.getTranslationY() - dy)));
    }

    /**
     * @param spacerOffset pixels of the spacer scrolled off the top, 0 once it is out of view
     * @param lastVisible  whether the last row is fully in view, so the list cannot scroll on
     */
    public void onConferencesScrollStateChanged(int newState, int spacerOffset, boolean lastVisible) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || headerHeight <= 0) return;
        float translation = header.getTranslationY();
        // Already fully shown or fully hidden, so there is nothing to snap.
        if (translation == 0 || translation == -headerHeight) return;

        // Half shown or more snaps open: with height 120, translation -50 is above -60 and
        // expands. A list that cannot scroll any further always expands.
        boolean expand = lastVisible || translation > -headerHeight / 2f;
        // E.g. height 120, spacerOffset 40: expanding scrolls the list by -40, collapsing by 80.
        if (spacerOffset > 0 && spacerOffset < headerHeight) {
            // The top of the list is in view: scroll it so the spacer lines up with the header,
            // which follows the scroll.
            cb.scrollMeetingsFragmentDown(expand ? -spacerOffset : headerHeight - spacerOffset);
        } else {
            // ViewPropertyAnimator starts by itself on the next frame.
            header.animate().translationY(expand ? 0 : -headerHeight).setDuration(SNAP_DURATION_MS);
        }
    }

    /**
     * After the list's rows change: a list that now fits, or whose spacer is fully in view, shows
     * the whole header, as it can no longer be scrolled back into view.
     */
    public void onDataChanged(int spacerPixelsVisible, boolean lastVisible) {
        if (headerHeight <= 0) return;
        if (lastVisible || spacerPixelsVisible >= headerHeight) {
            header.animate().translationY(0).setDuration(SNAP_DURATION_MS);
        }
    }
}
