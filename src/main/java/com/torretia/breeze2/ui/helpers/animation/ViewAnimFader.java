package com.torretia.breeze2.ui.helpers.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides a panel of call controls off its edge of the screen (up for the header, down for the
 * buttons) while fading it, and back again. Shown controls can fade out by themselves after a
 * timeout, which ends with the views: it runs on the main view and goes when that view leaves its
 * window. The extra, shadow and sheet views fade along with the panel; the muted and recording
 * icons follow it towards the edge so they stay on screen.
 */
public class ViewAnimFader {

	/**
	 * onFadeIn and onFadedIn frame a show, onFadedOut ends a hide; onFadeOut is asked only by the
	 * timeout.
	 */
	public interface Callback {
		void onFadeIn();

		void onFadedIn();

		/** Asked before a timeout fades the controls out; false keeps them shown. */
		boolean onFadeOut();

		void onFadedOut();
	}

	/** Told how many pixels of the panel are on screen while it moves. */
	public interface UpdateOffsetCallback {
		void onOffsetUpdate(int visiblePixels);
	}

	private static final long FADE_MS = 300;

	private final View mainView;
	private final View extraView;
	private final View paddingView;
	private final boolean isTop;
	private final UpdateOffsetCallback offsetCallback;
	private final View shadowView;
	private final View mutedIcon;
	private final View recordingIcon;

	private Callback callback;
	private View extraFadeView;
	private boolean noAnimateCallback;

	/** 0 when fully shown, 1 when fully hidden. */
	private float hidden;
	/**
	 * Where the panel is heading; hidden lags behind it while an animation runs.
	 */
	private boolean targetShown = true;
	private ValueAnimator animator;
	private boolean timeoutPending;

	private int baseLeft, baseTop, baseRight, baseBottom;
	private int insetTop, insetBottom, insetLeft, insetRight;
	private int edgeOffset;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared before the callback is asked, so hasTimeout() is already false inside
			// onFadeOut.
			timeoutPending = false;
			if (callback == null || callback.onFadeOut())
				animateTo(false);
		}
	};

	public ViewAnimFader(View mainView, View extraView, View paddingView, boolean isTop,
						 UpdateOffsetCallback offsetCallback, View shadowView, View mutedIcon, View recordingIcon) {
		this.mainView = mainView;
		this.extraView = extraView;
		this.paddingView = paddingView;
		this.isTop = isTop;
		this.offsetCallback = offsetCallback;
		this.shadowView = shadowView;
		this.mutedIcon = mutedIcon;
		this.recordingIcon = recordingIcon;
		// Translations depend on the height, so they are applied again after every layout
		mainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Only a change in height moves the translations, which scale by it.
				if (b - t != ob - ot)
					apply(hidden);
			}
		});
		mainView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Drops a pending timeout so it cannot fire on a detached view.
				cancelTimeout();
			}
		});
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void fadeIn(int timeoutMs) {
		// On a panel already shown or showing, this only restarts the timeout.
		if (!targetShown)
			animateTo(true);
		setFadeTimeout(timeoutMs);
	}

	public void fadeOut() {
		cancelTimeout();
		if (targetShown)
			animateTo(false);
	}

	/** Stops fading: the controls are shown (or hidden) at once and stay so. */
	public void disableFade(boolean showControls) {
		cancelTimeout();
		// Worked out before cancelling, so the finish callback fires only if something was running
		// or actually differs.
		boolean changed = animator != null || targetShown != showControls || hidden != (showControls ? 0f : 1f);
		cancelAnimation();
		targetShown = showControls;
		apply(showControls ? 0f : 1f);
		if (changed)
			onFinished(showControls);
	}

	public boolean hasFadedIn() {
		return targetShown && animator == null;
	}

	public boolean hasFadedOut() {
		return !targetShown && animator == null;
	}

	public boolean isVisible() {
		return targetShown;
	}

	public boolean hasTimeout() {
		return timeoutPending;
	}

	/** Fades out after timeoutMs; Integer.MAX_VALUE means never. */
	public void setFadeTimeout(int timeoutMs) {
		cancelTimeout();
		// The timeout is armed only while heading to shown, since a hidden panel has nothing to
		// fade out.
		if (timeoutMs == Integer.MAX_VALUE || !targetShown)
			return;
		timeoutPending = true;
		mainView.postDelayed(timeoutRunnable, timeoutMs);
	}

	/** While set, the offset callback is not told about the movement. */
	public void setNoAnimateCallback(boolean noAnimateCallback) {
		this.noAnimateCallback = noAnimateCallback;
	}

	/** Another view (or null) to fade together with the panel. */
	public void setExtraFadeCallback(View view) {
		// The previous extra view is given back full alpha rather than left faded.
		if (extraFadeView != null && extraFadeView != view)
			extraFadeView.setAlpha(1f);
		extraFadeView = view;
		if (view != null)
			view.setAlpha(1f - hidden);
	}

	/**
	 * Window insets around the screen. The buttons keep clear of the bottom one, the header of the
	 * top one; both keep clear of the sides.
	 */
	public void setOffsets(int top, int bottom, int left, int right, boolean isButtons) {
		insetTop = top;
		insetBottom = bottom;
		insetLeft = left;
		insetRight = right;
		// The muted and recording icons stop this many pixels short of the panel's edge.
		edgeOffset = isButtons ? bottom : top;
		applyPadding();
	}

	/**
	 * Padding of the padding view before insets are added. Unless noCancelAnimations is set, a
	 * running fade is cut short to its end state.
	 */
	public void setupPadding(View frame, int l, int t, int r, int b, boolean noCancelAnimations) {
		baseLeft = l;
		baseTop = t;
		baseRight = r;
		baseBottom = b;
		if (!noCancelAnimations && animator != null) {
			cancelAnimation();
			apply(targetShown ? 0f : 1f);
			onFinished(targetShown);
		}
		applyPadding();
		// Posted so the current fraction is applied again after this call, when the panel's height
		// may have changed.
		frame.post(new Runnable() {
			@Override
			public void run() {
				apply(hidden);
			}
		});
	}

	private void applyPadding() {
		if (isTop) {
			ViewGroup.LayoutParams params = paddingView.getLayoutParams();
			int height = baseTop + insetTop;
			// GONE at zero height so it takes no room.
			paddingView.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
			if (params != null && params.height != height) {
				params.height = height;
				paddingView.setLayoutParams(params);
			}
			// The top padding is carried by the height set above, so it is 0 here.
			paddingView.setPadding(baseLeft + insetLeft, 0, baseRight + insetRight, baseBottom);
		} else {
			paddingView.setPadding(baseLeft + insetLeft, baseTop, baseRight + insetRight, baseBottom + insetBottom);
		}
	}

	private void animateTo(final boolean show) {
		cancelAnimation();
		targetShown = show;
		if (show && callback != null)
			callback.onFadeIn();
		final ValueAnimator anim = ValueAnimator.ofFloat(hidden, show ? 0f : 1f);
		// Scaled by the distance left: from hidden 0.4 to 1 takes 300 * 0.6 = 180 ms, and never
		// less than 30 ms.
		anim.setDuration((long) (FADE_MS * Math.max(0.1f, Math.abs(hidden - (show ? 0f : 1f)))));
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				apply((float) a.getAnimatedValue());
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
				// cancel() also calls onAnimationEnd; a cancelled or replaced animation must not
				// report a finish.
				if (cancelled || animator != anim)
					return;
				animator = null;
				apply(show ? 0f : 1f);
				onFinished(show);
			}
		});
		animator = anim;
		anim.start();
	}

	private void onFinished(boolean shown) {
		if (callback == null)
			return;
		if (shown)
			callback.onFadedIn();
		else
			callback.onFadedOut();
	}

	private void cancelAnimation() {
		if (animator == null)
			return;
		ValueAnimator anim = animator;
		// Cleared before cancelling, so the end listener sees that this animation is no longer
		// current.
		animator = null;
		anim.cancel();
	}

	private void cancelTimeout() {
		timeoutPending = false;
		mainView.removeCallbacks(timeoutRunnable);
	}

	private void apply(float fraction) {
		hidden = fraction;
		int height = mainView.getHeight();
		float direction = isTop ? -1f : 1f;
		float alpha = 1f - fraction;
		mainView.setTranslationY(direction * fraction * height);
		mainView.setAlpha(alpha);
		// INVISIBLE rather than GONE keeps the height the translation depends on.
		mainView.setVisibility(fraction >= 1f ? View.INVISIBLE : View.VISIBLE);
		if (extraView != null)
			extraView.setAlpha(alpha);
		if (shadowView != null)
			shadowView.setAlpha(alpha);
		if (extraFadeView != null)
			extraFadeView.setAlpha(alpha);
		// E.g. height 200, edgeOffset 48, fully hidden: the panel moves 200 and the icons 152,
		// staying on screen by the inset.
		float follow = direction * fraction * Math.max(0, height - edgeOffset);
		if (mutedIcon != null)
			mutedIcon.setTranslationY(follow);
		if (recordingIcon != null)
			recordingIcon.setTranslationY(follow);
		// E.g. alpha 0.25 on a 200 px panel reports 50 visible pixels.
		if (offsetCallback != null && !noAnimateCallback)
			offsetCallback.onOffsetUpdate(Math.round(alpha * height));
	}
}
