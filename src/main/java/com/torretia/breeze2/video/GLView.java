package com.torretia.breeze2.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.service.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A GLES 2 surface view, each with a unique renderer id from a shared counter. Call setup before
 * it is attached, and call shutdown to release native GL state.
 */
public class GLView extends GLSurfaceView {

    public interface OffsetCallback {
        /** Offset to apply to the left of the smart screen view. */
        int getOffset();

        /** Offset to apply to the right side of the smart screen view. */
        int getRightOffset();

        /**
         * If true, don't show the 'thumbnail' video window.
         *
         * @return True if PIP should be hidden, false otherwise.
         */
        boolean getDisablePIP();

        boolean showContent();

        boolean getForceSelfOnly();

        boolean localVideoMuted();

        boolean getMirrorPIP();

        boolean getSwitchingCameras();

        /** @return dp pixel value passed to the renderer */
        double getDpPixels();
    }

    private static final String TAG = "GLView";

    private GLSurfaceHolder holder;

    private final GLRenderer renderer;

    /**
     * Starts at 1 and is incremented before use, so the first id handed out is 2.
     */
    private static AtomicLong counter = new AtomicLong(1L);

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        holder = new GLSurfaceHolder();
        getHolder().addCallback(holder);
        renderer = new GLRenderer(context, this, counter.incrementAndGet());
    }

    public static void resetSmartLayouts() {
        GLRenderer.resetSmartLayouts();
    }

    /**
     * Asks the native renderer which layout the given point falls on.
     *
     * @param x
     * @param y
     * @return the layout which would be chosen based on the point.
     */
    public static SLEnums.VM_PCOMMS_LAYOUT identifyPoint(double x, double y) {
        int layoutIndex = GLRenderer.identifyPoint(x, y);
        // Relies on native indices matching the enum's declaration order. An index out of range
        // throws ArrayIndexOutOfBoundsException.
        return SLEnums.VM_PCOMMS_LAYOUT.values()[layoutIndex];
    }

    public void setup() {
        // GLSurfaceView allows setRenderer only once per view, so setup must not be called twice.
        setRenderer(renderer);
    }

    public void shutdown() {
        Logger.get().log(3, TAG, "Shutting down...");
        holder.cleanup();
    }

    /**
     * Set a callback object that supplies the render parameters.
     *
     * @param callback
     */
    public void setOffsetCallback(final OffsetCallback callback) {
        renderer.setOffsetCallback(callback);
    }
}
