/*
 * A Material card whose width can be capped at 300 dp. When the cap is on and the parent offers
 * more room than that, onMeasure shrinks the width spec before the normal card measurement runs;
 * the cap stays off until setLimit(true) is called.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.android.material.card.MaterialCardView;

/**
 * A Material Card view that can be kept from growing beyond a certain width
 */
public class LimitedWidthCardView extends MaterialCardView {
    public final static int MAX_WIDTH_DP = 300;
    private boolean limit = false;

    public LimitedWidthCardView(Context context) {
        super(context);
    }

    public LimitedWidthCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedWidthCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mSize = MeasureSpec.getSize(widthMeasureSpec);
        // The cap is converted from dp to pixels on every measure pass, so at a density of 2.0 it
        // is 600 px.
        final int desired_max_width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MAX_WIDTH_DP,
                getResources().getDisplayMetrics());
        if (mSize > desired_max_width && limit) {
            // Only the size is replaced and the parent's mode is kept, so an exact 800 px spec
            // becomes an exact 600 px spec at density 2.0.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(desired_max_width, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This only stores the flag and requests no new layout, so the change shows on the next
     * measure pass.
     */
    public void setLimit(boolean limit) {
        this.limit = limit;
    }
}
