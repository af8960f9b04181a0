/*
 * Each frame moves the width, both margins and the alpha in a straight line from their start to
 * their end values by the interpolated time, and writes them into the view's layout params. It
 * then asks for a new layout, so the parent measures again and the neighbouring views shift along.
 */
package com.torretia.breeze2.ui.helpers.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animates a view's width, alpha and left and right margins together, so a button in a
 * horizontal LinearLayout can grow in or shrink away while its neighbours slide along.
 */
public class HorizontalMarginAnimation extends Animation {
    private final View view;
    private final int fromWidth, toWidth;
    private final float fromAlpha, toAlpha;
    private final int fromLeftMargin, toLeftMargin;
    private final int fromRightMargin, toRightMargin;

    public HorizontalMarginAnimation(View view, int fromWidth, int toWidth, float fromAlpha, float toAlpha,
                                     int fromLeftMargin, int toLeftMargin, int fromRightMargin, int toRightMargin) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.fromLeftMargin = fromLeftMargin;
        this.toLeftMargin = toLeftMargin;
        this.fromRightMargin = fromRightMargin;
        this.toRightMargin = toRightMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast holds only while the view's parent is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The int cast drops the fraction: from 0 to 200 at time 0.33 gives 0 + (int) 66.0 = 66.
        // At time 1 the product is exact, so the last frame lands on toWidth.
        params.width = fromWidth + (int) ((toWidth - fromWidth) * interpolatedTime);
        params.leftMargin = fromLeftMargin + (int) ((toLeftMargin - fromLeftMargin) * interpolatedTime);
        params.rightMargin = fromRightMargin + (int) ((toRightMargin - fromRightMargin) * interpolatedTime);
        view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * interpolatedTime);
        view.requestLayout();
    }

    /**
     * The width and margins change on every frame, so the view's bounds change too.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
