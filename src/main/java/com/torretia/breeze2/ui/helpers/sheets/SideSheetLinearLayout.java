/*
 * Interception watches each gesture from its down event without taking it. A move past the touch
 * slop that goes rightward and more across than down makes maybeStartDrag set dragging and call
 * onDragStart, and interception then returns true. Later moves reach onTouchEvent, which passes
 * raw x changes to onDrag, and a release or cancel calls onDragEnd. With no controller set,
 * touches are handled as in a plain LinearLayout.
 */
package com.torretia.breeze2.ui.helpers.sheets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.torretia.breeze2.ui.fragments.CallSheetFragment;

/**
 * Root layout of a side sheet. A horizontal swipe towards the right edge, even one starting on a
 * child such as a list row, drags the sheet through its controller instead of reaching the child.
 */
public class SideSheetLinearLayout<T extends CallSheetFragment> extends LinearLayout {
	private CallSideSheetController<T> controller;
	/**
	 * The distance in pixels a finger must move before a swipe counts as a drag.
	 */
	private final int touchSlop;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;

	public SideSheetLinearLayout(Context context) {
		this(context, null);
	}

	public SideSheetLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SideSheetLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSideSheetController(CallSideSheetController<T> controller) {
		this.controller = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (controller == null)
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTracking(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				// Returning true takes the gesture from the child, which gets a cancel, and every
				// later event comes to onTouchEvent.
				return maybeStartDrag(ev);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				return false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (controller == null)
			return super.onTouchEvent(ev);
		// Raw coordinates, since the layout itself moves while it is dragged
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTracking(ev);
				// Taking the down event when no child did keeps the rest of the gesture here, so a
				// swipe that starts on empty space can drag too.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging || maybeStartDrag(ev)) {
					// A rightward move gives a positive delta, which the controller reads as
					// moving towards closing. For example, lastX 300 and a raw x of 340 give
					// onDrag(40).
					controller.onDrag(ev.getRawX() - lastX);
					lastX = ev.getRawX();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					controller.onDragEnd();
				}
				return true;
		}
		return true;
	}

	private void startTracking(MotionEvent ev) {
		downX = lastX = ev.getRawX();
		downY = ev.getRawY();
		dragging = false;
	}

	private boolean maybeStartDrag(MotionEvent ev) {
		if (dragging)
			return true;
		float dx = ev.getRawX() - downX;
		float dy = ev.getRawY() - downY;
		// With a slop of 8, dx 10 and dy 6 start a drag, but dx 10 and dy 12 do not. A leftward dx
		// never starts one.
		if (dx > touchSlop && dx > Math.abs(dy)) {
			dragging = true;
			// The start point moves here, so the slop distance is not applied to the sheet as a
			// jump.
			lastX = ev.getRawX();
			controller.onDragStart();
		}
		return dragging;
	}
}
