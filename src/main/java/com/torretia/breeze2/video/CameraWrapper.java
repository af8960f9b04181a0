/*
 * Wraps one legacy android.hardware.Camera device and streams its preview frames to native code.
 * open() marks the camera index in use, offers each preview size and format pair to a native mode
 * selector, applies the chosen mode, queues four callback buffers and starts the preview.
 * onPreviewFrame then hands each frame, with an orientation corrected for the display rotation, to
 * frameCallback and gives its buffer back to the camera. close() undoes that setup and clears the
 * in-use mark, and onError calls it before telling native code the device is gone.
 */
package com.torretia.breeze2.video;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Process;
import android.view.Surface;
import android.view.WindowManager;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.service.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CameraWrapper implements Camera.PreviewCallback, Camera.ErrorCallback {
    /**
     * Handle passed unchanged to frameCallback and disconnected so native code can match these
     * calls to its own camera record.
     */
    final long opaqueCallbackInfo;
    final int camera_index;
    /**
     * Handle for the native mode selector, used only while open() chooses a mode.
     */
    private final long selector;
    private static final String TAG = "CamWrap";
    private Camera camera;
    private InternalCameraMode camera_mode;
    /**
     * Display rotation in degrees when the orientation was last logged; starting at -1 makes the
     * first frame log.
     */
    private int lastRotation = -1;

    public CameraWrapper(long info, int index, long selector) {
        this.opaqueCallbackInfo = info;
        this.camera_index = index;
        this.selector = selector;
    }

    /**
     * One candidate preview mode; native_modes keeps these at the same index the native selector
     * was given.
     */
    private class InternalCameraMode {
        public int width;
        public int height;
        public int fps;
        public Integer format;

        public InternalCameraMode(int w, int h, int f, Integer fmt) {
            width = w;
            width = w;
            height = h;
            fps = f;
            format = fmt;
        }
    }

    @Override
    public void onError(int error, Camera c) {
        if (error == android.hardware.Camera.CAMERA_ERROR_EVICTED) {
            log(3, "Camera access was evicted by another app");
        } else {
            log(2, "Camera error: " + error);
        }

        // Closing tolerantly means a failing release is only logged, so the callback still reaches
        // disconnected, which tells native code, and the refresh command that asks for video to be
        // set up again.
        try {
            close(true);
        } catch (IOException e) {
            Logger.get().log(TAG, "Failed to close camera in error callback", e);
        }
        disconnected(opaqueCallbackInfo);
        ECAPICommands.get().actionDSRefreshVideo();
    }

    public boolean open() throws IOException {
        // The index is marked in use before opening; close() clears the mark.
        AndroidCameraCapture.cameraInUse(camera_index);
        try {
            this.camera = Camera.open(camera_index);
        } catch (RuntimeException e) {
            // Camera.open reports failure with a RuntimeException, rethrown here as IOException so
            // callers handle one exception type.
            throw new IOException(e);
        }
        if (this.camera == null) {
            throw new IOException();
        }
        // The preview needs a surface texture. We use a newly created one so there's no chance of the input and output fighting over the outcome.
        // We don't have an OpenGL context here to create a real texture id so we just pull a number out from the air
        try {
            dummySurfaceTexture = new SurfaceTexture(42);
            if (dummySurfaceTexture == null) {
                throw new IOException("Texture surface was null!");
            }
            camera.setPreviewTexture(dummySurfaceTexture);
            Camera.Parameters params = camera.getParameters();
            List<Size> sizes = params.getSupportedPreviewSizes();
            List<int[]> rates = params.getSupportedPreviewFpsRange();
            List<Integer> formats = params.getSupportedPreviewFormats();
            // Pick the highest framerate
            int max_fps = rates.get(rates.size() - 1)[1] / 1000;
            // max_fps is the upper bound of the last fps range divided by 1000, since the ranges
            // are scaled by 1000; a last range of [15000, 30000] gives 30 fps for every mode.
            ArrayList<InternalCameraMode> native_modes = new ArrayList<InternalCameraMode>();
            // Every size is paired with every format and reported under its list index, so 2 sizes
            // and 3 formats give indices 0 to 5; modeSelectorDone is called only after all of them
            // and returns the index to use.
            for (Size s : sizes) {
                for (Integer format : formats) {
                    InternalCameraMode new_mode = new InternalCameraMode(s.width, s.height, max_fps, format);
                    native_modes.add(new_mode);
                    modeSelectorCallback(selector, native_modes.size() - 1, new_mode.width, new_mode.height, new_mode.fps, new_mode.format);
                }
            }
            int mode_index = modeSelectorDone(selector);
            camera_mode = native_modes.get(mode_index);
            params.setPreviewSize(camera_mode.width, camera_mode.height);
            params.setPreviewFormat(camera_mode.format);
            this.camera.setParameters(params);
            int FUDGE_FACTOR = 32 * 1024; // Must be large enough to accomodate any extra data per buffer that Android adds
            int frame_size = 0;
            // The buffer size is width × height × bits per pixel, then the pad is added; a 640×480
            // mode at 12 bits per pixel gives 3,686,400 + 32,768 = 3,719,168.
            frame_size += camera_mode.width * camera_mode.height * ImageFormat.getBitsPerPixel(camera_mode.format);
            frame_size = frame_size + FUDGE_FACTOR; // some extra padding... just in case!
            // Four buffers circulate: the camera fills one per frame and onPreviewFrame hands it
            // back once native code has it.
            for (int i = 0; i < 4; i++) {
                this.camera.addCallbackBuffer(new byte[frame_size]);
            }
            this.camera.setPreviewCallbackWithBuffer(this);
            this.camera.setErrorCallback(this);
            this.camera.startPreview();
            return true;
        } catch (RuntimeException e) {
            Logger.get().log(TAG, "open() failed: " + e, e);
            close(true);
            throw new IOException("Broken camera driver: " + e);
        } catch (IOException e) {
            Logger.get().log(TAG, "open() failed: " + e, e);
            close(true);
            throw e;
        }
    }

    /**
     * Returns at once when no camera is held, so repeated calls and calls after a failed open do
     * nothing.
     */
    public void close(boolean tolerant) throws IOException {
        if (this.camera == null) {
            return;
        }
        // Each teardown step has its own catch, so a failure in one still lets the later steps and
        // the release run.
        try {
            camera.stopPreview();
        } catch (RuntimeException ex) {
            // undocumented exception
            log(3, "stopPreview failed in close: " + ex);
        }
        try {
            camera.setPreviewTexture(null);
        } catch (RuntimeException | IOException ex) {
            // undocumented exception
            log(3, "setPreviewTexture failed in close: " + ex);
        }
        try {
            camera.setPreviewCallbackWithBuffer(null);
        } catch (RuntimeException ex) {
            // undocumented exception
            log(3, "setPreviewCallbackWithBuffer failed in close: " + ex);
        }
        // With tolerant true a failing release is only logged; otherwise its RuntimeException
        // propagates and the in-use mark and the camera field are left as they were.
        if (tolerant) {
            try {
                this.camera.release();
            } catch (RuntimeException ex) {
                Logger.get().log("Camera", "Closing camera failed (but expected): " + ex, ex);
            }
        } else {
            this.camera.release();
        }
        AndroidCameraCapture.cameraNotInUse(camera_index);
        this.camera = null;
    }

    private SurfaceTexture dummySurfaceTexture;

    private boolean warningLogged = false;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Sensor orientation and facing are read from CameraInfo for every frame.
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(camera_index, info);
        int orientation = info.orientation;
        WindowManager wm = ApplicationBreeze2.getCurrentWindowManager();
        if (wm != null) {
            if (warningLogged) {
                Logger.get().log(3, "Camera", "Java Camera is now working working again, wm:" + wm);
                warningLogged = false;
            }
            int rotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            // Front cameras add the display rotation and back cameras subtract it; a back camera
            // at 90° with the display at 270° gives (90 − 270 + 360) % 360 = 180, and a front
            // camera at 270° with the display at 90° gives 0.
            int result;
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                result = (orientation + degrees) % 360;
            } else {
                result = (orientation - degrees + 360) % 360;
            }
            if (lastRotation != degrees) {
                log(3, String.format("Camera facing %s cam orientation %d degrees %d  final orientation %d", info.facing == CameraInfo.CAMERA_FACING_FRONT ? "front" : "back", info.orientation, degrees, result));
                lastRotation = degrees;
                orientation = result;
            } else if (result < 0 || result > 360) {
                log(3, "Impossible orientation: " + info.orientation + " -> " + result);
                orientation = 0;
            } else {
                orientation = result;
            }
        } else {
            if (!warningLogged) {
                Logger.get().log(2, "Camera", "Java Camera is not working due to Window Manager object!");
                warningLogged = true;
            }
        }

        // Native code receives the frame before the buffer goes back to the camera; without
        // addCallbackBuffer the four buffers would run out and no more frames would arrive.
        frameCallback(opaqueCallbackInfo,
                camera_mode.width, camera_mode.height,
                camera_mode.format, orientation, data);
        camera.addCallbackBuffer(data);
    }

    private static void log(int prio, String msg) {
        // Process, thread and Java thread ids are appended so log lines from camera callbacks on
        // different threads can be told apart.
        Logger.get().log(prio, TAG, msg + " on " + Process.myPid() + ":" + Process.myTid() + ":" + Thread.currentThread().getId());
    }

    native void disconnected(long opaqueCameraInfo);

    private native void frameCallback(long opaqueCameraInfo, int width,
                                      int height, int pixelformat,
                                      int out_orientation,
                                      byte[] data);

    private native void modeSelectorCallback(long selector, int mode_index,
                                             int mode_width, int mode_height, int mode_fps, int mode_format);

    /**
     * Returns an index into native_modes, chosen from the modes reported by modeSelectorCallback.
     */
    private native int modeSelectorDone(long selector);

}
