/*
 * A pan-and-zoom image view that draws a dimming overlay with a clear circle or rounded square at
 * its centre, and turns that window back into a crop rectangle in the source image. The view size
 * fixes the window: setSize derives the radius and offsets, rebuilds the overlay bitmap and, once
 * the expected image size is also known, sets zoom limits. At the smallest zoom the image's
 * shorter side just fills the window, and at the largest the window spans 64 source pixels. onDraw
 * paints the image first and the overlay on top, and getCropTarget maps the window's corners back
 * to source coordinates.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;

public class MaskingSSIV extends SubsamplingScaleImageView {
    /**
     * The overlay is cached at view size. setMaskMode sets it to null so that the next draw
     * rebuilds it.
     */
    private Bitmap bitmap;
    private Paint bitmapPaint = new Paint();
    /** smallest number of pixels (of the whole original image, not a crop)
     * that the scaled down circle/square can be on.
     */
    static final int MIN_VISIBLE_PIXELS = 64;
    /**
     * A value of -1 means the size is not known yet. Scale limits wait until both the view size
     * and the image size are known.
     */
    private int radius = -1;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * This stops setExpectedImageSize from recomputing limits that are already set. setSize clears
     * it, so a new view size always recomputes them.
     */
    private boolean hasSetScalingParams = false;
    private int horizontalOffset = 0;
    private int verticalOffset = 0;
    private MaskMode mode = MaskMode.CIRCLE;

    public enum MaskMode {
        NONE,
        CIRCLE,
        ROUNDED_SQUARE
    }

    public MaskingSSIV(Context context) {
        super(context);
    }

    public MaskingSSIV(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both calls return early when nothing has changed. Calling makeBitmap here rebuilds the
        // overlay after setMaskMode has dropped it.
        setSize(canvas.getWidth(), canvas.getHeight());
        makeBitmap(canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
    }

    private void setSize(int x, int y) {
        if ((viewWidth == x) && (viewHeight == y)) {
            return; // no size change
        }
        viewWidth = x;
        viewHeight = y;
        // For example, a 1080x1920 view gives a radius of 360, so the window is 720 px across,
        // with a vertical offset of 600 and a horizontal offset of 180.
        radius = Math.min(x, y) * 1 / 3;
        verticalOffset = (y - radius * 2) / 2;
        horizontalOffset = (x - radius * 2) / 2;
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), "Window is " + x + "x" + y +
                " radius " + radius + " vertical offset " + verticalOffset + " horizontal " + horizontalOffset);
        makeBitmap(x, y);
        hasSetScalingParams = false;
        if ((imageWidth != -1) && (imageHeight != -1))
            setScalingParams();
    }

    private void makeBitmap(int x, int y) {
        // The bitmap is reused only when its size matches. The shapes depend on the radius and
        // offsets, which change only when the size does.
        if ((bitmap != null) && (bitmap.getWidth() == x) && (bitmap.getHeight() == y)) {
            return;
        }
        bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);

        // mask everything
        Paint backgroundPaint = new Paint();
        // In NONE mode the fill is transparent, so the overlay draws nothing visible.
        if (mode == MaskMode.NONE) {
            backgroundPaint.setColor(getResources().getColor(R.color.transparent));
        } else {
            backgroundPaint.setColor(getResources().getColor(R.color.black_30));
        }
        Canvas bgCanvas = new Canvas(bitmap);
        bgCanvas.drawRect(0, 0, bgCanvas.getWidth(), bgCanvas.getHeight(), backgroundPaint);

        // un-mask circle or square
        Paint maskPaint = new Paint();
        maskPaint.setColor(getResources().getColor(R.color.transparent));
        // CLEAR erases the overlay pixels under the shape, leaving the window fully transparent so
        // the image shows through without dimming.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // border for circle
        Paint borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.white_57));
        int borderWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());

        switch (this.mode) {
            case NONE:
                break;
            case CIRCLE:
                // The border is a larger white circle of radius plus 2 dp. Clearing the smaller
                // circle inside it leaves only a 2 dp ring.
                bgCanvas.drawCircle(bgCanvas.getWidth() / 2, bgCanvas.getHeight() / 2, radius + borderWidth, borderPaint);
                bgCanvas.drawCircle(bgCanvas.getWidth() / 2, bgCanvas.getHeight() / 2, radius, maskPaint);
                break;
            case ROUNDED_SQUARE:
                // The rounded square has no border. Its corner radius is a tenth of radius in
                // integer division, so a radius of 360 gives 36 px corners.
                bgCanvas.drawRoundRect(new RectF(horizontalOffset, verticalOffset,viewWidth - horizontalOffset, viewHeight - verticalOffset), radius/10, radius/10, maskPaint);
                break;
        }

    }

    @Override
    protected void onSizeChanged(int x, int y, int oldx, int oldy) {
        super.onSizeChanged(x, y, oldx, oldy);
        // Layout size changes reach setSize here, before the first draw.
        setSize(x, y);
    }

    /**
     * SubsamplingScaleImageView needs to know the size of the final image to do
     * calculation about scaling.
     */
    public void setExpectedImageSize(int x, int y) {
        imageHeight = y;
        imageWidth = x;
        // Limits need both sizes, so whichever of this method or setSize sees the second size is
        // the one that calls setScalingParams.
        if ((viewHeight != -1) && (viewWidth != -1) && !hasSetScalingParams)
            setScalingParams();
    }

    private void setScalingParams() {
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), "Scale was " + getMinScale() + " to " + getMaxScale());
        // For example, a radius of 360 with a 4000x3000 image gives a minScale of 720/3000 = 0.24
        // and a maxScale of 720/64 = 11.25.
        double minScale = radius * 2 / (double)Math.min(imageHeight, imageWidth);
        double maxScale = radius * 2 / (double) MIN_VISIBLE_PIXELS;
        if (maxScale < minScale) {
            // covers the case where the image is smaller than MIN_VISIBLE_PIXELS
            maxScale = minScale;
        }
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), "Setting scale to " + minScale + " to " + maxScale);
        setMinScale((float)minScale);
        setMaxScale((float)maxScale);
        // The custom type makes the library take the minimum scale from setMinScale instead of
        // deriving it from the view size.
        setMinimumScaleType(SCALE_TYPE_CUSTOM);
        // The library has no extra space around the view, so panning is limited to the view centre
        // instead, letting the image's edges reach the window border rather than the view border.
        setPanLimit(PAN_LIMIT_CENTER);
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), "Scale is " + getMinScale() + " to " + getMaxScale());
        hasSetScalingParams = true;
    }

    /**
     * After the user has cropped out an area with the image panner, they can then query this method
     * to get the rectangle to crop in the original image.
     * You must call {@link #setExpectedImageSize} before calling this method.
     * Throws IllegalStateException if the view coordinates cannot be translated to the image.
     */
    public Rect getCropTarget() {
        // These are the window's corners in view pixels. viewToSourceCoord can return null when
        // the image is not ready, which the check below turns into an exception.
        PointF topLeft = viewToSourceCoord(horizontalOffset, verticalOffset);
        PointF bottomRight = viewToSourceCoord(viewWidth - horizontalOffset, viewHeight - verticalOffset);
        if ((topLeft == null) || (bottomRight == null)) {
            throw new IllegalStateException("Cannot translate coordinates, maybe the image didn't load?");
        }
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), "Crop target: " +
                topLeft.x + "," + topLeft.y + " -> " +
                bottomRight.x + "," + bottomRight.y + " of " + imageWidth + "x" + imageHeight);
        // Top-left is floored and bottom-right is ceiled so the rectangle covers every partly
        // visible pixel, and then each edge is clamped to 0 through size minus 1. On a 2000-wide
        // image, a corner at 1999.6 becomes 1999.
        Rect rect = new Rect(clipXDown(topLeft.x), clipYDown(topLeft.y),
                clipXUp(bottomRight.x), clipYUp(bottomRight.y));
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), "Cropped rect: " +
                rect.left + "," + rect.top + " -> " +
                rect.right + "," + rect.bottom);
        return rect;
    }

    private int clipXDown(float x) {
        return Math.min(imageWidth - 1, Math.max(0, (int)Math.floor(x)));
    }

    private int clipXUp(float x) {
        return Math.min(imageWidth - 1, Math.max(0, (int)Math.ceil(x)));
    }

    private int clipYDown(float y) {
        return Math.min(imageHeight - 1, Math.max(0, (int)Math.floor(y)));
    }

    private int clipYUp(float y) {
        return Math.min(imageHeight - 1, Math.max(0, (int)Math.ceil(y)));
    }

    public void setMaskMode(MaskMode maskMode) {
        // Setting the same mode again does nothing. Otherwise, dropping the bitmap makes the next
        // onDraw rebuild the overlay for the new shape.
        if (maskMode == this.mode) {
            return;
        }
        this.mode = maskMode;
        this.bitmap = null;
        invalidate();
    }
}
