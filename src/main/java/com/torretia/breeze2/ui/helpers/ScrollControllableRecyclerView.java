package com.torretia.breeze2.ui.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose user scrolling can be switched off, e.g. while a row is being swiped or a
 * context menu is open. Touches still reach the rows while scrolling is off.
 */
public class ScrollControllableRecyclerView extends RecyclerView {
    /**
     * Starts on; only setScrollEnabled changes it.
     */
    private boolean scrollEnabled = true;

    public ScrollControllableRecyclerView(Context context) {
        super(context);
    }

    public ScrollControllableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollControllableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        // A fling already running would otherwise carry on after scrolling is switched off.
        if (!enabled) {
            stopScroll();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Not intercepting leaves the whole gesture to the row under the finger.
        return scrollEnabled && super.onInterceptTouchEvent(e);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false without calling super means a touch reaching the list itself neither
        // scrolls it nor counts as consumed.
        return scrollEnabled && super.onTouchEvent(e);
    }
}
