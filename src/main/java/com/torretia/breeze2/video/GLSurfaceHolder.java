package com.torretia.breeze2.video;

import android.view.SurfaceHolder;

import com.torretia.breeze2.service.Logger;

/**
 * Makes sure glclean runs once per live period, whether teardown comes from surfaceDestroyed or
 * from cleanup.
 */
class GLSurfaceHolder implements SurfaceHolder.Callback {

    private static final String TAG = "GLSurfaceHolder";

    /** Live surfaces. Manipulate while syncing on this Class. */
    private static int countLive;
    private boolean live = false;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.get().log(3, TAG, "Surface changed format [" + format + "]  w,h [" + width + ", " + height + "] (" + this + ")");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Don't call in again if already live.
        Logger.get().log(3, TAG, "Surface created (" + this + ")");
        // Checking and flipping the live flag under the class lock makes created and destroyed
        // calls idempotent. It also keeps the countLive logging balanced.
        synchronized (GLSurfaceHolder.class) {
            if (live) {
                return;
            }
            live = true;
        }
        incrementCountRunning();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Don't call in again if already destroyed.
        Logger.get().log(3, TAG, "Surface destroyed (" + this + ")");
        synchronized (GLSurfaceHolder.class) {
            if (!live) {
                return;
            }
            live = false;
        }

        decrementCountRunning(false);
        glclean();
    }

    /**
     * Explicit teardown for when surfaceDestroyed does not arrive. If the surface is already down
     * it does nothing.
     */
    protected void cleanup() {
        // Don't call in again if already destroyed.
        synchronized (GLSurfaceHolder.class) {
            if (!live) {
                return;
            }
            live = false;
        }

        decrementCountRunning(true);
        // surfaceDestroyed() was not called so we should clean up here.
        Logger.get().log(3, TAG, "Cleaning up as surfaceDestroyed() not called...");

        glclean();
    }

    private static synchronized void incrementCountRunning() {
        countLive++;
        Logger.get().log(3, TAG, "Surfaces live: " + countLive + " (after creating)");
    }

    private static synchronized void decrementCountRunning(boolean cleanup) {
        countLive--;
        Logger.get().log(3, TAG, "Surfaces live: " + countLive + " (after " + (cleanup ? "cleanup" : "destroying") + ")");
    }

    // Will be called from cleanup() or surfaceDestroyed() to tear down.
    private native void glclean();
}
