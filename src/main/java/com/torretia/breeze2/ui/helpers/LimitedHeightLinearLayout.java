/*
 * Shrinks the height offered to a LinearLayout so that 100dp of the parent's space stays free, but
 * only when there is enough room.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class LimitedHeightLinearLayout extends LinearLayout {
    public LimitedHeightLinearLayout(Context context) {
        super(context);
    }

    public LimitedHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spaceAvailable = MeasureSpec.getSize(heightMeasureSpec);

        // 100dp
        int minHeightAdjustment = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        // Keep a 100dp margin, but only if more than twice that is available
        final int heightSpec;
        // Example at density 2: 100dp is 200px, so 1000px available becomes an 800px spec with the
        // parent's mode kept, while 350px, not above 400, passes through unchanged.
        if (spaceAvailable > minHeightAdjustment * 2) {
            heightSpec = MeasureSpec.makeMeasureSpec(spaceAvailable - minHeightAdjustment, MeasureSpec.getMode(heightMeasureSpec));
        } else {
            heightSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
