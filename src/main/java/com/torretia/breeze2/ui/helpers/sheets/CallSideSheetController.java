package com.torretia.breeze2.ui.helpers.sheets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.torretia.breeze2.ui.fragments.CallSheetFragment;

/**
 * Opens and closes one sheet of the call window: a container that slides in from the right (or
 * from the bottom) holding a CallSheetFragment. It also follows drags that
 * SideSheetLinearLayout reports, settling open or closed when the drag ends.
 */
public class CallSideSheetController<T extends CallSheetFragment> {

	public interface Callback<T extends CallSheetFragment> {
		/** The sheet starts to open. */
		void onSheetOpening(T fragment);

		/** The sheet starts to close. */
		void onSheetClosing(T fragment);

		/** The sheet is fully closed. */
		void onSheetClosed(T fragment);

		/** The sheet has moved; getVisibleSize() tells how far it is in. */
		void onSheetMoved(T fragment);
	}

	private static final long SLIDE_MS = 250;

	private final View sheet;
	private final T fragment;
	private final boolean fromBottom;
	private final Callback<T> callback;

	/** 0 when closed, 1 when fully open. */
	private float fraction;
	private boolean open;
	private boolean dragging;
	private ValueAnimator animator;

	public CallSideSheetController(View sheet, T fragment, boolean fromBottom, Callback<T> callback) {
		this.sheet = sheet;
		this.fragment = fragment;
		this.fromBottom = fromBottom;
		this.callback = callback;
		// Called before the first setFraction, which already reaches into the fragment.
		fragment.onSetup(this);
		// The closed position depends on the sheet's size, known only after layout
		sheet.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				setFraction(fraction);
			}
		});
		// Starts closed and INVISIBLE; onSheetMoved fires here already, during construction.
		setFraction(0f);
	}

	public void open() {
		// Calling open during a drag settles the sheet open instead of ignoring the call.
		if (open && !dragging)
			return;
		dragging = false;
		if (!open) {
			open = true;
			// onSheetOpening fires only when the sheet goes from closed to open.
			callback.onSheetOpening(fragment);
		}
		animateTo(1f);
	}

	public void close() {
		if (!open)
			return;
		dragging = false;
		open = false;
		callback.onSheetClosing(fragment);
		animateTo(0f);
	}

	public void toggle() {
		if (open)
			close();
		else
			open();
	}

	/** Open, or opening. */
	public boolean isOpenNowOrSoon() {
		return open;
	}

	public boolean isOpenOrDragging() {
		return open || dragging;
	}

	/** Pixels of the sheet on screen, across its sliding direction. */
	public int getVisibleSize() {
		return Math.round(fraction * getSize());
	}

	void onDragStart() {
		cancelAnimation();
		dragging = true;
	}

	/** @param delta pixels moved towards closing */
	void onDrag(float delta) {
		int size = getSize();
		// Before layout the size is 0, so the drag is ignored instead of dividing by zero.
		if (size == 0)
			return;
		// E.g. size 400, fraction 1, delta 100 gives 0.75; the result stays within 0 to 1.
		setFraction(Math.max(0f, Math.min(1f, fraction - delta / size)));
	}

	void onDragEnd() {
		dragging = false;
		// Less than half in closes. A sheet that was never open slides back without
		// onSheetClosing, though onSheetClosed still fires at 0.
		if (fraction < 0.5f) {
			if (open)
				close();
			else
				animateTo(0f);
		} else {
			if (!open) {
				open = true;
				callback.onSheetOpening(fragment);
			}
			animateTo(1f);
		}
	}

	private int getSize() {
		return fromBottom ? sheet.getHeight() : sheet.getWidth();
	}

	private void animateTo(final float target) {
		cancelAnimation();
		final ValueAnimator anim = ValueAnimator.ofFloat(fraction, target);
		// E.g. from 0.7 to 1 takes 250 * 0.3 = 75 ms, and never less than 25 ms.
		anim.setDuration((long) (SLIDE_MS * Math.max(0.1f, Math.abs(target - fraction))));
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setFraction((float) a.getAnimatedValue());
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator a) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator a) {
				// cancel() also calls onAnimationEnd; only the current, uncancelled animation may
				// settle the sheet.
				if (cancelled || animator != anim)
					return;
				animator = null;
				setFraction(target);
				if (target == 0f)
					callback.onSheetClosed(fragment);
			}
		});
		animator = anim;
		anim.start();
	}

	private void cancelAnimation() {
		if (animator == null)
			return;
		ValueAnimator anim = animator;
		animator = null;
		anim.cancel();
	}

	private void setFraction(float f) {
		fraction = f;
		// E.g. width 400 at fraction 0.25: shifted 300 px towards the right edge.
		float hiddenPart = (1f - f) * getSize();
		if (fromBottom)
			sheet.setTranslationY(hiddenPart);
		else
			sheet.setTranslationX(hiddenPart);
		// A closed sheet must not catch touches meant for the call underneath
		sheet.setVisibility(f > 0f ? View.VISIBLE : View.INVISIBLE);
		fragment.setAlpha(f);
		callback.onSheetMoved(fragment);
	}
}
