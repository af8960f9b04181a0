/*
 * Feeds the native OpenGL renderer on each GL frame with timing and layout inputs. onDrawFrame
 * measures the time since the last drawn frame, keeps a rolling average of it, takes one snapshot
 * of the layout flags from an optional callback and passes all of it, with the surface size and
 * this renderer's id, to render. The 1280×768 defaults are used until onSurfaceChanged records the
 * real size and calls glsetup for the same id.
 */
package com.torretia.breeze2.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.RollingAverage;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Render mechanism involves 3 parts: GLView, GLRenderer, GLSurfaceHolder:
// - GLView sets up the surface view and the renderer.
// - GLRenderer is in the guts of it. Does drawing and timing calculation, receives setup calls from GL.
// - GLSurfaceHolder handles the surface lifecycle.
class GLRenderer implements GLSurfaceView.Renderer {
    int mScreenWidth = 1280;
    int mScreenHeight = 768;
    Context mContext;
    View mView;
    long mLastTime;
    RollingAverage drawFrameAvg;
    private volatile GLView.OffsetCallback callback;
    /**
     * Passed to every per-instance native call so native code can keep separate state for each
     * renderer.
     */
    final long id;

    static {
        // Loads the native library when the class initializes, before any native method here can
        // be called.
        System.loadLibrary("TorreTiaBreeze");
    }

    public void setOffsetCallback(GLView.OffsetCallback cb) {
        callback = cb;
    }

    public GLRenderer(Context context, View view, long id) {
        mContext = context;
        mView = view;
        // Starting 100 ms ahead makes onDrawFrame skip drawing for about the first 100 ms.
        mLastTime = System.currentTimeMillis() + 100;
        drawFrameAvg = new RollingAverage();
        this.id = id;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        long timeNow = System.currentTimeMillis();
        if (mLastTime > timeNow) {
            return;
        }
        // Skipped frames don't update mLastTime, so this is the gap since the last rendered frame.
        long frameTime = timeNow - mLastTime;
        drawFrameAvg.push(frameTime);
        int offset = 0;
        int rightOffset = 0;
        boolean localVideoMuted = false;
        boolean disablePIP = false;
        boolean forceSelfOnly = false;
        boolean showContent = false;
        boolean mirrorPIP = false;
        boolean switchingCameras = false;
        double dpPixels = 0;

        // Callback to set up some precalculated values.
        GLView.OffsetCallback callback = this.callback;
        // The volatile field was copied to a local so one callback serves the whole read even if
        // setOffsetCallback runs meanwhile; with no callback the defaults above, zero offsets and
        // all flags false, are sent.
        if (callback != null) {
            // Locking on the callback object lets its owner update the values under the same lock
            // so they are read as one consistent set.
            synchronized (callback) {
                offset = callback.getOffset();
                rightOffset = callback.getRightOffset();
                disablePIP = callback.getDisablePIP();
                forceSelfOnly = callback.getForceSelfOnly();
                showContent = callback.showContent();
                localVideoMuted = callback.localVideoMuted();
                mirrorPIP = callback.getMirrorPIP();
                switchingCameras = callback.getSwitchingCameras();
                dpPixels = callback.getDpPixels();
            }
        }
        render(mScreenWidth, mScreenHeight, frameTime, drawFrameAvg.getAverage(), rightOffset, offset, disablePIP, forceSelfOnly, showContent, localVideoMuted, id, mirrorPIP, switchingCameras, dpPixels);
        mLastTime = timeNow;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The stored size is used by every later render call.
        mScreenWidth = width;
        mScreenHeight = height;
        glsetup(id);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Logger.get().log(3, "GLView", "View size w " + mView.getWidth() + "   h " + mView.getHeight());
        GLES20.glClearColor(0.9f, 0.05f, 0.05f, 1.0f);
    }

    private native void glsetup(long id);

    private native void render(int width, int height, long frameTime, long averageDrawFrameTime, int rightOffset, int offset, boolean disablePIP, boolean forceSelfOnly, boolean showContent, boolean localVideoMuted, long id, boolean mirrorPIP, boolean switchingCameras, double dpPixels);

    static native int identifyPoint(double x, double y);

    static native void resetSmartLayouts();
}
