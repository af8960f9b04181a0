/*
 * Enumerates the device's cameras through the legacy android.hardware.Camera API and opens or
 * closes one camera at a time for native callers, reporting results through a native callback. The
 * JNI_ entry points first wait for the app to be visible, then post a request to a single
 * HandlerThread and block until its handler marks the request done. Only that handler touches
 * openCamera and runs scans, and it closes an open camera for the length of a scan and reopens it
 * afterwards. Scan results live in the static cameraDetails array guarded by cameraDetailsLock,
 * while scan bookkeeping flags are guarded by startupScanLock. init() must run before any request,
 * since it starts the worker and creates its Handler.
 */
package com.torretia.breeze2.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.uihelpers.AppVisibility;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Camera enumeration and open/close for Breeze.
 *
 * All camera work is done on a dedicated worker thread; callers block until the request has completed.
 */
public class AndroidCameraCapture {
   private static final String TAG = "CamCapt";
   public static final String CAMERA_NAME_FRONT = "Front-facing camera";
   public static final String CAMERA_NAME_REAR = "Rear-facing camera";

   /**
    * One listener instance is registered with both AppVisibility and StateTracker in initAndStart.
    * Each state update or foreground event re-runs the startup scan check, and foregrounding also
    * wakes threads blocked in waitForVisible.
    */
   private static StateVisibilityCallback stateVisibilityCallback = new StateVisibilityCallback();
   private static class StateVisibilityCallback implements StateListener, AppVisibility.AppInvisibleCallback {

      @Override
      public void updateState(StateDecorator state) {
         innerForceStartupScan();
      }

      @Override
      public void onForeground() {
         innerForceStartupScan();
         wakeWaitingOpen();
      }

      @Override
      public void onBackground() {

      }
   }

   /**
    * Record for one Android camera, stored at the index of its Android id. Entries are created
    * lazily and kept across scans, so an in-use camera can still be reported with resolution data
    * from an earlier scan.
    */
   private static class CameraDetail {
      private int androidID;
      private boolean available;		// True if available to enumerate.  False if not, or if never tried.
      private boolean inUse;			// True while the camera is marked as in use
      private boolean everAvailable;	// Clear if the camera has never been available
      private boolean isFront;
      private String cameraName;
      /**
       * Starts empty, so a camera whose parameters were never read reports no resolutions.
       */
      private CameraResolutionDetail[] resolutions = {};
      private int fps;

      static class CameraResolutionDetail {
         int width;
         int height;
      }
   }

   /**
    * wantStartupScan records a pending request. startedAnyScan is set by any JNI scan and
    * suppresses the startup one. doneStartupScan makes the startup refresh fire at most once. All
    * three are guarded by startupScanLock.
    */
   private static boolean wantStartupScan;
   private static boolean startedAnyScan;
   private static boolean doneStartupScan;

   private static final Object startupScanLock = new Object();

   /**
    * Guards cameraDetails and the inUse flags. A scan holds it for its whole loop, so cameraInUse,
    * cameraNotInUse and reportCameras block while a scan runs.
    */
   private static final Object cameraDetailsLock = new Object();
   private static CameraDetail[] cameraDetails = {};
   /**
    * Results of the most recent scan, written under startupScanLock at the end of
    * innerEnumerateCameras and read by the rescan helpers and isReallyNoCameras.
    */
   private static boolean lastScanFailed;
   private static int consecutiveScanFailures;
   private static boolean reallyNoCameras;

   /**
    * Camera currently opened for a native caller; it is read and written only inside the worker
    * thread's handler, which is what keeps opening to one camera at a time.
    */
   private static CameraWrapper openCamera;

   public static void init() {
      WorkerThread.get().initAndStart();
   }

   /**
    * camera_index is an Android id that must already have an entry from a previous scan. Marking
    * it in use makes later scans skip probing it and still report it.
    */
   static void cameraInUse(int camera_index) {
      synchronized (cameraDetailsLock) {
         cameraDetails[camera_index].inUse = true;
      }
   }

   static void cameraNotInUse(int camera_index) {
      synchronized (cameraDetailsLock) {
         cameraDetails[camera_index].inUse = false;
      }
   }

   /*
   Requests a one-off startup scan, done once the video adjunct is attached and the app is visible.
    */
   public static void forceStartupScan() {
      synchronized (startupScanLock) {
         wantStartupScan = true;
         innerForceStartupScan();
      }
   }

   /**
    * Checks each precondition in turn and returns quietly if one is unmet. The state and
    * foreground callbacks call it again later, so the refresh happens as soon as the last
    * condition holds. It fires at most once, because doneStartupScan stays set and wantStartupScan
    * is cleared.
    */
   private static void innerForceStartupScan() {
      synchronized (startupScanLock) {
         if (!wantStartupScan) {
            return;
         }

         if (startedAnyScan) {
            log(3, "CBreeze has already started a scan, not doing startup scan");
            // Already started a scan prior to calling forceStartupScan, don't need to do the initial one.
            return;
         }

         if (!StateTracker.get().getPhoneState().video.adjunct_attached) {
            log(3, "Waiting for video adjunct to be attached");
            return;
         }

         if (!AppVisibility.getInstance().isLifecycleStarted()) {
            log(3, "Waiting for app to be visible");
            return;
         }

         if (!doneStartupScan) {
            log(3, "Doing startup camera scan");
            ECAPICommands.get().actionDSRefreshVideo();
            doneStartupScan = true;
            wantStartupScan = false;
         }
      }
   }

   public static void enumerateCameras(long opaqueCallbackInfo) {
      JNI_enumerateCameras(opaqueCallbackInfo);
   }

   /**
    * Called from native code; blocks the calling thread up to CAMERA_WAIT_APP_VISIBLE_TIMEOUT for
    * visibility, then for the whole worker-thread scan.
    */
   public static void JNI_enumerateCameras(long opaqueCallbackInfo) {
      if (!waitForVisible()) {
         // Can't scan while the app isn't visible, so report the previously found cameras again.
         log(3, "App is not visible, reporting old camera list");
         reportCameras(opaqueCallbackInfo);
         return;
      }

      boolean result = false;

      // Marked before the request is posted, so a startup scan requested afterwards is skipped as
      // redundant.
      synchronized (startupScanLock) {
         startedAnyScan = true;
      }

      try {
         result = WorkerThread.get().callAndWait(false, true, opaqueCallbackInfo, 0, 0);
      } catch (InterruptedException e) {
         loge("scan failed with interrupted exception", e);
      }

      log(3, "Ran camera scan off-thread with opaque token " + opaqueCallbackInfo);

      // After an interruption or a false result, nothing is reported to the callback for this
      // token.
      if (!result) return;
      log(3, "Reporting cameras after successful scan");

      reportCameras(opaqueCallbackInfo);
   }

   // This has to be run on the worker thread
   private static void innerEnumerateCameras(long opaqueCallbackInfo) {
      // failures is set when reading any camera's info, opening it or reading its parameters
      // fails. foundCamera is set when any camera is in use or yields at least one preview size.
      boolean failures = false;
      boolean foundCamera = false;

      synchronized (cameraDetailsLock) {
         int numCameras = Camera.getNumberOfCameras();
         log(3, "Enumerating " + numCameras + " cameras...");
         // The array only grows, so entries for cameras that later disappear keep their old data
         // and flags.
         if (numCameras > cameraDetails.length) {
            cameraDetails = Arrays.copyOf(cameraDetails, numCameras);
         }

         for (int index = 0; index < numCameras; index++) {
            CameraDetail detail = cameraDetails[index];

            if (detail == null) {
               detail = new CameraDetail();
               cameraDetails[index] = detail;
               detail.androidID = index;
               log(3, "New camera " + index);
            }

            // A camera in use is not opened for probing; its stored data from an earlier scan is
            // left as is, and it counts as found.
            if (detail.inUse) {
               log(3, "Camera " + index + " is in use");
               foundCamera = true;
               continue;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
               Camera.getCameraInfo(index, info);
            } catch (RuntimeException e) {
               log(3, "Could not get camera " + index + " info: " + e);
               failures = true;
               detail.available = false;
               continue;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
               detail.cameraName = CAMERA_NAME_FRONT;
               detail.isFront = true;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
               detail.cameraName = CAMERA_NAME_REAR;
               detail.isFront = false;
            } else {
               log(3, "Ignoring camera with unknown facing direction");
               // The detail's flags are left unchanged, so a new camera of unknown facing stays
               // never-available and is never reported.
               continue;
            }

            log(3, String.format("Camera %d: %s orientation %d opaque %x", index, detail.cameraName, info.orientation, opaqueCallbackInfo));

            Camera camera = null;
            try {
               // Each camera is opened briefly just to read its parameters; if this fails, the
               // camera is marked unavailable for this scan.
               camera = Camera.open(index);
            } catch (RuntimeException e) {
               log(3, "Camera " + index + " not available: " + e);
            }
            if (camera == null) {
               detail.available = false;
               failures = true;
               continue;
            }

            List<Camera.Size> supportedSizes;
            List<int[]> fpsRanges;
            List<Integer> previewFormats;
            try {
               Camera.Parameters parameters = camera.getParameters();
               supportedSizes = parameters.getSupportedPreviewSizes();
               fpsRanges = parameters.getSupportedPreviewFpsRange();
               previewFormats = parameters.getSupportedPreviewFormats();

               // A missing list of preview sizes counts as a failure to read the parameters.
               if (supportedSizes == null) {
                  throw new NullPointerException("No supported preview sizes");
               }
            }
            catch (RuntimeException e) {
               log(2, "Error getting camera parameters: " + e);
               detail.available = false;
               failures = true;
               continue;
            }
            finally {
               // Release the camera even when getting its parameters failed.
               camera.release();
            }

            detail.available = true;
            detail.everAvailable = true;

            // Only logged; every resolution is still reported to the callback as YV12.
            boolean supportsYV12 = false;
            for (int previewFormat : previewFormats) {
               if (previewFormat == ImageFormat.YV12) {
                  supportsYV12 = true;
               }
            }
            if (!supportsYV12) {
               log(2, "Camera does not support YV12! (yet the API docs says it must!)");
            }

            // The API gives fps ranges in thousandths of a frame per second, and the upper bound
            // of the last range is used. For example, a last range of {15000, 30000} gives 30.
            detail.fps = fpsRanges.get(fpsRanges.size() - 1)[1] / 1000;

            detail.resolutions = new CameraDetail.CameraResolutionDetail[supportedSizes.size()];

            int res_index = 0;
            for (Camera.Size size : supportedSizes) {
               detail.resolutions[res_index] = new CameraDetail.CameraResolutionDetail();
               detail.resolutions[res_index].width = size.width;
               detail.resolutions[res_index].height = size.height;
               foundCamera = true;

               res_index++;
            }
         }
      }
      // consecutiveScanFailures counts back-to-back scans with any failure and resets on a scan
      // with none. For example, fail, fail, clean gives 1, 2, 0.
      synchronized (startupScanLock) {
         lastScanFailed = failures;
         // True only when no camera was in use and none produced a preview size.
         reallyNoCameras = !foundCamera;
         if (failures) {
            consecutiveScanFailures++;
            if (consecutiveScanFailures > 1) {
               log(3, consecutiveScanFailures + " consecutive scans had some failures");
            }
         } else {
            consecutiveScanFailures = 0;
         }
      }
   }

   /**
    * Maps Android cameras to Breeze indices. At most one front and one rear camera are reported,
    * in Android id order, and breezeIndex counts only reported cameras. For example, ids 0 rear, 1
    * front and 2 rear give Breeze indices 0 and 1, and id 2 is ignored. The callback runs once per
    * resolution.
    */
   private static void reportCameras(long opaqueCallbackInfo) {
      synchronized (cameraDetailsLock) {
         int breezeIndex = -1;
         boolean foundFront = false;
         boolean foundRear = false;
         for (CameraDetail detail : cameraDetails) {
            if (!detail.everAvailable) {
               log(3, "Skipping camera " + detail.androidID + " which has never been available");
               continue;
            }

            // A camera whose last probe failed is still reported if it is marked in use.
            if (!detail.available && !detail.inUse) {
               log(3, "Skipping camera " + detail.androidID + " which is currently not available");
               continue;
            }

            if (!detail.available && detail.inUse) {
               log(3, "Adding in-use camera " + detail.androidID + " with old resolution data");
            }

            if (detail.isFront) {
               if (foundFront) {
                  log(3, "Ignoring additional front camera " + detail.androidID);
                  continue;
               }
               foundFront = true;
            } else {
               if (foundRear) {
                  log(3, "Ignoring additional rear camera " + detail.androidID);
                  continue;
               }
               foundRear = true;
            }

            breezeIndex++;
            log(3, "Adding camera " + detail.androidID + ":" + breezeIndex + " (" + detail.cameraName + ")");

            for (int res_index = 0; res_index < detail.resolutions.length; res_index++) {
               enumerateCameraCallback(opaqueCallbackInfo,
                       breezeIndex,
                       detail.androidID,
                       detail.cameraName,
                       res_index,
                       detail.resolutions[res_index].width,
                       detail.resolutions[res_index].height,
                       detail.fps,
                       ImageFormat.YV12);
            }
         }
      }
   }

   /**
    * Returns true only when the worker opened the camera. It returns false on a visibility
    * timeout, an interruption, a camera already open or a failed open.
    */
   public static boolean JNI_cameraOpen(long opaqueCallbackInfo, int camera_index, long selector) throws IOException {
      log(3, "Opening camera " + camera_index + " with opaque token " + opaqueCallbackInfo);

      if (!waitForVisible()) {
         return false;
      }

      boolean result = false;
      try {
         result = WorkerThread.get().callAndWait(false, false, opaqueCallbackInfo, camera_index, selector);
      } catch (InterruptedException e) {
         loge("camera open failer! opaque " + opaqueCallbackInfo + " camera index " + camera_index + " selector " + selector , e);
      }
      if (result) {
         log(3, "Opened camera " + camera_index + " with opaque token " + opaqueCallbackInfo);
         // A successful open after a scan that had failures may trigger a fresh scan.
         maybeForceRescanOnSuccess();
      } else {
         log(3, "Failed to open camera " + camera_index + " with opaque token " + opaqueCallbackInfo);
      }
      return result;
   }

   /**
    * Milliseconds.
    */
   static final int CAMERA_WAIT_APP_VISIBLE_TIMEOUT = 10000;

   // Waits up to CAMERA_WAIT_APP_VISIBLE_TIMEOUT ms for the app to become visible; returns false if it doesn't.
   private static synchronized boolean waitForVisible() {
      long start_millis = SystemClock.uptimeMillis();
      long current_millis = start_millis;
      boolean waited = false;

      while (!AppVisibility.getInstance().isLifecycleStarted()) {
         long finish_millis = start_millis + CAMERA_WAIT_APP_VISIBLE_TIMEOUT;
         long wait_millis = finish_millis - current_millis;
         if (wait_millis <= 0) {
            log(2, "App did not become visible while trying to open camera, failing...");
            return false;
         }
         log(3, "Waiting up to " + wait_millis + "ms for app to become visible prior to opening camera...");
         try {
            AndroidCameraCapture.class.wait((int) wait_millis);
         } catch (InterruptedException e) {
            return false;
         }
         current_millis = SystemClock.uptimeMillis();
         waited = true;
      }
      if (waited) {
         log(3, "App is visible after " + (SystemClock.uptimeMillis() - start_millis) + "ms, opening camera...");
      }

      return true;
   }

   /**
    * Takes the same class monitor that waitForVisible waits on; it is called when the app comes to
    * the foreground.
    */
   static synchronized void wakeWaitingOpen() {
      AndroidCameraCapture.class.notifyAll();
   }

   /**
    * The worker closes the camera only if this token matches the open camera's. The result is
    * ignored, and no visibility wait is done.
    */
   public static void JNI_cameraClose(long opaqueCallbackInfo) throws IOException {
      try {
         WorkerThread.get().callAndWait(true, false, opaqueCallbackInfo, 0, 0);
      } catch (InterruptedException e) {
         loge("camera close failed! opaque " + opaqueCallbackInfo, e);
      }
   }

   public void GetCameraCapture(long opaqueCallbackInfo) {

   }

   /**
    * Implemented in native code; called once per resolution of each reported camera, with the
    * caller's opaque token.
    */
   private static native void enumerateCameraCallback(long opaqueCallbackInfo,
                                                      int breeze_index,
                                                      int android_index,
                                                      String cameraName,
                                                      int res_index,
                                                      int width,
                                                      int height,
                                                      int fps,
                                                      int format);

   /**
    * Single background Looper thread that runs all camera operations in order. The instance is
    * created eagerly but is not started until initAndStart.
    */
   static class WorkerThread extends HandlerThread {
      private static WorkerThread instance = new WorkerThread();
      private Handler mHandler;

      enum WorkerState {
         THREAD_NOT_STARTED,
         READY,
         WORKING
      }

      WorkerThread() {
         super("Camera worker thread");
      }

      static WorkerThread get() {
         return instance;
      }

      void initAndStart() {
         log(3, "Init starting camera capture Java thread");

         AppVisibility.getInstance().addCallback(stateVisibilityCallback);
         StateTracker.get().registerSystem(stateVisibilityCallback);

         // start() must come before getLooper(), which waits for the thread's looper; the Handler
         // then runs handleMessage on this thread.
         start();
         mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
               boolean result = false;
               // A request is a close (acted on only for a matching token), a scan, or an open
               // when neither flag is set.
               MessageParams params = (MessageParams) msg.obj;
               try {
                  if (params.close) {
                     if (openCamera != null && openCamera.opaqueCallbackInfo == params.opaque) {
                        log(3, "Closing camera " + openCamera.camera_index + " (" + params.opaque + ") on worker thread");
                        openCamera.close(false);
                        openCamera = null;
                        log(3, "Closed camera on worker thread");
                        result = true;
                     } else if (openCamera == null) {
                        log(2, "No camera to close!");
                     } else
                     {
                        log(2, "Camera " + openCamera.camera_index + " (" + openCamera.opaqueCallbackInfo + ") is open but asked to close " + params.camera_index + " (" + params.opaque + ")");
                     }
                  }
                  else if (params.scan) {
                     log(3, "Enumerating cameras on worker thread");
                     // The open camera is closed for the scan and reopened afterwards. If
                     // reopening fails, its owner is told through disconnected and openCamera is
                     // cleared.
                     if (openCamera != null) {
                        log(3, "Closing camera " + openCamera.camera_index + " (" + openCamera.opaqueCallbackInfo + ") for scan");
                        openCamera.close(true);
                     }
                     innerEnumerateCameras(params.opaque);
                     if (openCamera != null) {
                        if (!openCamera.open()) {
                           log(2, "Failed to reopen camera " + openCamera.camera_index + " (" + openCamera.opaqueCallbackInfo + ") after scan");
                           openCamera.disconnected(openCamera.opaqueCallbackInfo);
                           openCamera = null;
                        }
                     }
                     log(3, "Enumerated cameras on worker thread");
                     result = true;
                  } else {
                     if (openCamera != null) {
                        log(2, "Asked to open camera " + params.camera_index + " (" + params.opaque + ") but already have camera open " + openCamera.camera_index + " (" + openCamera.opaqueCallbackInfo + ")");

                     } else {
                        log(3, "Opening camera " + params.camera_index + " (" + params.opaque + ") on worker thread");
                        openCamera = new CameraWrapper(params.opaque, params.camera_index, params.selector);
                        result = openCamera.open();
                        log(3, "Opened camera " + params.camera_index + " on worker thread with result " + result);
                     }
                  }
               } catch (IOException e) {
                  loge("can't execute command  " + params, e);
                  // A failed open clears openCamera so later opens are not refused; a failed close
                  // or scan keeps it.
                  if (params.isRequestToOpen()) openCamera = null;
               } finally {
                  // Runs even when the handler throws, so the thread blocked in callAndWait always
                  // wakes.
                  synchronized (lock) {
                     params.result = result;
                     params.done = true;
                     lock.notifyAll();
                  }
               }
            }
         };
      }

      /**
       * Monitor shared by callAndWait and the handler for the done and result handshake.
       */
      final Object lock = new Object();

      class MessageParams {
         boolean close;
         boolean scan;
         long opaque;
         int camera_index;
         long selector;
         boolean result;
         boolean done;

         MessageParams(boolean close, boolean scan, long opaque, int camera_index, long selector) {
            this.close = close;
            this.scan = scan;
            this.opaque = opaque;
            this.camera_index = camera_index;
            this.selector = selector;
         }

         public String toString() {
            return "close " + close + ", opaque" + opaque + ", camera_index " + camera_index + ", selector " + selector;
         }

         public boolean isRequestToOpen () {
            return !close && ! scan;
         }
      }

      /**
       * mHandler exists only after initAndStart. Posting while holding lock works because wait()
       * releases it before the handler's finally needs it. The loop re-waits on spurious wakeups
       * and on notifyAll from other requests. A call from the worker thread itself would never
       * return, since its handler could not run.
       */
      public boolean callAndWait(boolean close, boolean scan, long opaque, int camera_index, long selector) throws InterruptedException {
         synchronized (lock) {
            MessageParams params = new MessageParams(close, scan, opaque, camera_index, selector);

            mHandler.obtainMessage(0, params).sendToTarget();
            while (!params.done) {
               lock.wait();
            }
            return params.result;
         }
      }
   }

   private static void log(int level, String msg) {
      Logger.get().log(level, TAG, msg);
   }

   private static void loge(String msg, Exception e) {
      Logger.get().log(TAG, msg, e);
   }

   /**
    * Reflects the latest completed scan and is false before any scan.
    */
   public static boolean isReallyNoCameras() {
      synchronized (startupScanLock) {
         return reallyNoCameras;
      }
   }

   /**
    * Asks for a refresh only when the latest scan had failures.
    */
   public static void maybeForceRescanOnVisible() {
      synchronized (startupScanLock) {
         if (lastScanFailed) {
            ECAPICommands.get().actionDSRefreshVideo();
         }
      }
   }

   private static void maybeForceRescanOnSuccess() {
      synchronized (startupScanLock) {
         if (!lastScanFailed) {
            return;
         }

         // After more than two consecutive failing scans, a successful open no longer triggers a
         // rescan. Counts of 1 and 2 still trigger one; a count of 3 does not.
         if (consecutiveScanFailures > 2) {
            return;
         }

         log(2, "Rescanning after successful open after " + consecutiveScanFailures + " scan failures...");

         ECAPICommands.get().actionDSRefreshVideo();
      }
   }
}
