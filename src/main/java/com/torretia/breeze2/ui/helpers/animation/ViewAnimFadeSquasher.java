/*
 * A single ValueAnimator runs from 1 to 0, and each value sets both the alpha and the height as a
 * share of the starting height. The end listener then hides the view. The animator field is the
 * guard and is never reset, so each instance fades its view at most once.
 */
package com.torretia.breeze2.ui.helpers.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fades a view out while squashing its height to nothing, so the views below slide up into its
 * place, then sets it GONE.
 */
public class ViewAnimFadeSquasher {
    private static final int DURATION = 300;

    private final View view;
    private ValueAnimator animator;

    public ViewAnimFadeSquasher(View view) {
        this.view = view;
    }

    public void fadeOut() {
        // Already gone or going.
        if (animator != null || view.getVisibility() == View.GONE) {
            return;
        }
        // The height is read once, when the fade starts. For example, 120 px at value 0.5 gives 60
        // px.
        final int startHeight = view.getHeight();
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setAlpha(value);
                params.height = (int) (startHeight * value);
                // Setting the params again triggers a new layout, which shrinks the slot the view
                // fills.
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }
}
