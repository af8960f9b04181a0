/*
 * A LinearLayout whose offered width is capped at a maximum read once at construction. The maximum
 * comes from the first attribute of the LimitedWidthLinearLayout styleable, or is 420 dp converted
 * to pixels when that attribute is absent. onMeasure lowers any larger width spec to this cap and
 * keeps its mode, then lets LinearLayout measure the children as usual.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.torretia.breeze2.R;

/**
 * A linear layout that cannot grow beyond a certain size.
 */
public class LimitedWidthLinearLayout extends LinearLayout {
    static final int DEFAULT_MAX_WIDTH_DP = 420;
    /**
     * This value is in pixels and is set exactly once by whichever constructor runs, so it cannot
     * change after construction.
     */
    private final int maxWidth;

    public LimitedWidthLinearLayout(Context context) {
        super(context);
        int defaultMaxWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MAX_WIDTH_DP,
                getResources().getDisplayMetrics());
        // With no AttributeSet, the attribute can come only from the context's theme; otherwise
        // the 420 dp default applies.
        TypedArray a = context.obtainStyledAttributes(R.styleable.LimitedWidthLinearLayout);
        // Index 0 is the styleable's first attribute. getDimension returns pixels as a float,
        // which is truncated here.
        maxWidth = (int) a.getDimension(0, defaultMaxWidth);
    }

    public LimitedWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int defaultMaxWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MAX_WIDTH_DP,
                getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LimitedWidthLinearLayout, defStyle, 0);
        maxWidth = (int) a.getDimension(0, defaultMaxWidth);
    }

    public LimitedWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int defaultMaxWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MAX_WIDTH_DP,
                getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LimitedWidthLinearLayout);
        maxWidth = (int) a.getDimension(0, defaultMaxWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mSize = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a cap of 1260 px (420 dp at density 3.0) against an offered 1440 px gives a
        // 1260 px spec. Offers at or below the cap pass through unchanged.
        if (mSize > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
