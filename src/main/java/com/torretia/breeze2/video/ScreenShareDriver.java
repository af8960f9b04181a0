/*
 * Wraps one MediaProjection in a VirtualDisplay that mirrors the default display into an
 * ImageReader, and copies the latest RGBA frame plus a small int header into caller-supplied
 * buffers. The static projection, driver and shutdownASAP are shared across threads and guarded by
 * the class lock. setup creates them; capture pulls one frame per call and rebuilds the driver
 * when the display size or rotation changes; shutdown releases them. A main-thread stop only sets
 * a flag, so the release happens on the next capture call, while worker-thread start and stop
 * report back to ScreenShare through callbacks it posts to the main looper.
 */
package com.torretia.breeze2.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.service.Logger;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

class ScreenShareDriver {

  // ---------------------------------------------------------------------------
  // Platform abstraction
  // ---------------------------------------------------------------------------
  // Manages a MediaProjection and controls screen capture.
  // All access to this class is gated by locking at the static level.

  private static MediaProjection projection;
  private static ScreenShareDriver driver;

  /**
   * Set by stopNowFromMainThread and consumed by capture, so the main thread never touches the
   * projection objects itself; setup clears it, so a stop request left over from an earlier
   * session cannot tear down a new one.
   */
  private static AtomicBoolean shutdownASAP = new AtomicBoolean();

  private final WindowManager windowManager;
  private final PowerManager powerManager;

  // The logical (after scaling etc.) width and height of the screen being captured.
  private final int width;
  private final int height;

  /**
   * Display size and rotation at construction, compared on every frame to detect a change that
   * needs a new driver.
   */
  private final int origWidth;
  private final int origHeight;
  private final int origRotation;

  // The Android classes that do the platform-dependent work here.
  private final ImageReader imageReader;
  private final VirtualDisplay virtualDisplay;

  /**
   * counter numbers the copied frames and is written as the last header int; skipped counts calls
   * where no image was ready. Both are logged by stopInner.
   */
  private int counter = 0;
  private int skipped = 0;

  ScreenShareDriver(Context context, MediaProjection projection) {

    windowManager = context.getSystemService(WindowManager.class);
    powerManager = context.getSystemService(PowerManager.class);

    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    int realWidth = metrics.widthPixels;
    int realHeight = metrics.heightPixels;

    origWidth = realWidth;
    origHeight = realHeight;
    origRotation = display.getRotation();
    log("Starting: Rotation is " + origRotation + " display is " + origWidth + "x" + origHeight);

    int dpi = metrics.densityDpi;
    int safeWidth = 1920;
    int safeHeight = 1080;
    // Heights up to 1088 pass unscaled. Larger screens are divided by the larger of the two ratios
    // to fit 1920x1080 while keeping aspect, then clamped and rounded up to even. Example:
    // 3840x2160 gives 1920x1080; portrait 2160x3840 has ratios 1.125 and 3.56, giving 607x1080,
    // rounded to 608x1080.
    if (realWidth > safeWidth || realHeight > (safeHeight + 8)) {
      log("Screen resolution is " + realWidth + "x" + realHeight);
      double widthRatio = (double) realWidth / (double) safeWidth;
      double heightRatio = (double) realHeight / (double) safeHeight;
      double scaleRatio = Math.max(widthRatio, heightRatio);
      realWidth = (int) ((double) realWidth / scaleRatio);
      realHeight = (int) ((double) realHeight / scaleRatio);

      if (realWidth > safeWidth) realWidth = safeWidth;
      if (realHeight > safeHeight) realHeight = safeHeight;
      if ((realWidth & 0x1) != 0) realWidth++;
      if ((realHeight & 0x1) != 0) realHeight++;
    }
    log("Capturing screen at " + realWidth + "x" + realHeight + " dpi = " + dpi);

    // Now record width and height for later use.
    width = realWidth;
    height = realHeight;

    // Two images can be buffered; acquireLatestImage in captureInner drops any older one.
    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
    // AUTO_MIRROR makes the virtual display mirror the default display into the reader's surface
    // at the scaled size and the real density.
    virtualDisplay = projection.createVirtualDisplay("TorreTia screen sharing",
      width, height, dpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      imageReader.getSurface(),
      null,
      null);

    log("Set up screen capture...");
  }

  /**
   * Returns true only when the display size or rotation differs from construction, telling capture
   * to rebuild the driver; returns false when no frame was ready, when sharing was stopped, and
   * after a normal copy.
   */
  boolean captureInner(ByteBuffer out_frame, ByteBuffer out_meta) {
    Image image = imageReader.acquireLatestImage();
    if (image == null) {
      skipped++;
      return false;
    }

    // The display size or rotation may change while capturing. If it does, tell the caller that
    // the capture must be recreated.
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    int currentWidth = metrics.widthPixels;
    int currentHeight = metrics.heightPixels;
    int currentRotation = display.getRotation();
    if ((currentWidth != origWidth || currentHeight != origHeight) || origRotation != currentRotation) {
      log("Possible orientation change: " + origWidth + "x" + origHeight + "(" + origRotation + ") -> " + currentWidth + "x" + currentHeight + "(" + currentRotation + ")");
      image.close();
      return true;
    }

    // Stop screen sharing if the screen is no longer interactive.
    if (!powerManager.isInteractive()) {
      log("Screen turned off or locked in callback, ending screen sharing");
      ECAPICommands.get().actionSharePC(false);
      image.close();
      stopNowFromWorkerThread();
      return false;
    }

    image.getCropRect();
    Image.Plane[] planes = image.getPlanes();
    planes[0].getBuffer();
    planes[0].getPixelStride();

    int format = 1;
    int rowStride = planes[0].getRowStride();

    // The header holds five ints: format, image width, image height, row stride and frame counter.
    // The frame is the raw plane, so rows may be padded out to rowStride, and out_frame must hold
    // the whole plane or put throws BufferOverflowException.
    out_frame.clear();
    out_meta.clear();
    // Resets the plane buffer's position so put copies it from its start.
    planes[0].getBuffer().clear();
    IntBuffer meta = out_meta.asIntBuffer();
    meta.put(format);
    meta.put(image.getWidth());
    meta.put(image.getHeight());
    meta.put(rowStride);
    meta.put(counter++);

    out_frame.put(planes[0].getBuffer());

    image.close();
    return false;
  }

  void stopInner() {
    imageReader.close();
    virtualDisplay.release();
    log("Stopped screen capture, captured " + counter + " and skipped " + skipped + " frames");
  }

  // ---------------------------------------------------------------------------
  // Logging
  // ---------------------------------------------------------------------------

  private static void log(int prio, String msg) {
    Logger.get().log(prio, ScreenShareDriver.class.getSimpleName(), msg);
  }

  private static void log(String msg) {
    log(Log.DEBUG, msg);
  }

  /**
   * While a projection exists this returns true and ignores the new result; clearing shutdownASAP
   * drops any pending main-thread stop.
   */
  static synchronized boolean setup(Context context, int resultCode, Intent resultData) {
    shutdownASAP.set(false);
    MediaProjectionManager manager = context.getSystemService(MediaProjectionManager.class);
    if (projection != null) {
      // Already running.
      log("Already projecting");
      return true;
    }
    projection = manager.getMediaProjection(resultCode, resultData);
    if (projection == null) {
      log("Creating media projection failed");
      return false;
    }
    driver = new ScreenShareDriver(context, projection);
    shutdownASAP.set(false);
    return true;
  }

  /**
   * Called once per frame from the worker thread. A pending main-thread stop is applied first, and
   * no frame is written on that call.
   */
  public static synchronized void capture(ByteBuffer out_frame, ByteBuffer out_meta) {
    if (shutdownASAP.getAndSet(false)) {
      log("Shutting down screen sharing");
      shutdown();
      return;
    }
    if (driver == null) {
      // Stopped.
      log("Screen sharing not active!");
      return;
    }
    // Call the inner capture method. If it returns true then the screen orientation has changed and
    // the capture must be restarted.
    if (driver.captureInner(out_frame, out_meta)) {
      log("Recreating screen capture for new resolution");
      driver.stopInner();
      // The replacement reuses the same projection; the result of its first capture attempt is
      // ignored.
      driver = new ScreenShareDriver(ApplicationBreeze2.getCurrentContext(), projection);
      driver.captureInner(out_frame, out_meta);
    }
  }

  /**
   * Returns whether anything was released; the reader and display are closed before the projection
   * is stopped.
   */
  private static synchronized boolean shutdown() {
    if (driver != null) {
      driver.stopInner();
      projection.stop();
      driver = null;
      projection = null;
      return true;
    }
    return false;
  }

  static synchronized void startNowFromWorkerThread(Context context, int resultCode, Intent resultData) {
    if (!setup(context, resultCode, resultData)) {
      // No capture driver exists, so the cloud is asked to stop sharing instead of it being
      // reported as started; its LOCAL -> NONE update then returns the state to NONE.
      ECAPICommands.get().actionSharePC(false);
      ScreenShare.getInstance().onStopSharingOffThread();
      return;
    }
    // Reported as started only when setup() succeeds; onStartSharingHard then moves the state to
    // RUNNING.
    ScreenShare.getInstance().onStartSharingHardOffThread();
  }

  /**
   * After releasing, ScreenShare moves any active state to STOPPING_HARD on the main thread.
   */
  static synchronized void stopNowFromWorkerThread() {
    shutdown();
    ScreenShare.getInstance().onStopSharingOffThread();
  }

  /**
   * Not synchronized, so it never waits for a capture in progress; the flag takes effect on the
   * next capture call.
   */
  static void stopNowFromMainThread() {
    log("Will stop ASAP");
    shutdownASAP.set(true);
  }
}
