package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.video.GLView;

/**
 * Detects clicks on the video, self view and content PIPs and on the background,
 * and reports them to a callback.
 */
public class PIPClickView extends View {

  /**
   * Each PIP handler returns true to consume the click; false falls through to the background
   * click.
   */
  public interface Callback {
    /**
     * Called if click on video PIP occurred
     *
     * @return false to perform click, true to consume
     */
    boolean onClickVideoPIP();
    /**
     * Called if click on self PIP occurred
     *
     * @return false to perform click, true to consume
     */
    boolean onClickSelfPIP();

    /**
     * Called if click on content PIP occurred
     *
     * @return false to perform click, true to consume
     */
    boolean onClickContentPIP();
    void onClickBackground();
  }

  private Callback callback;

  public PIPClickView(Context context) {
    super(context);
  }

  public PIPClickView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCallback(Callback cb) {
    // Only one owner at a time; setting the same callback again is allowed.
    if(callback != null && callback != cb) {
      throw new IllegalStateException("Already set a different callback");
    }
    callback = cb;
  }

  /**
   * Remove the callback.
   *
   * @param cb reference kept by fragment that originally set the callback
   */
  public void clearCallback(Callback cb) {
    // Only the owner that set the callback may remove it; any mismatch throws.
    if(callback == cb) {
      callback = null;
    }
    else if(callback == null) {
      throw  new IllegalStateException("No callback set");
    }
    else {
      throw  new IllegalStateException("Different callback set already: " + callback + " expected " + cb);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    // With no callback the view ignores touches so they pass through.
    if(callback == null) { return false; }
    switch(event.getAction()) {
    // Down and move are consumed so the up event is delivered here.
    case MotionEvent.ACTION_DOWN:
      log("Down at " + event.getX() + "," + event.getY());
      return true;
    case MotionEvent.ACTION_MOVE:
      log("Moved to " + event.getX() + "," + event.getY());
      return true;
    case MotionEvent.ACTION_UP:
      log("Up at " + event.getX() + "," + event.getY());
      playSoundEffect(SoundEffectConstants.CLICK);
      performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
      onClickBackground(event);
      return true;
    }
    return false;
  }

  private void onClickBackground(MotionEvent event) {
    // It's in terms of the screen coords range from bottom left (-1, -1) to top right (1, 1)
    double x = (event.getX() / getWidth()) * 2.0 - 1.0;
    // Y is flipped because screen pixels grow downward; a tap at the top edge gives 1.
    double y = (1.0 - (event.getY() / getHeight())) * 2.0 - 1.0;
    SLEnums.VM_PCOMMS_LAYOUT feed = GLView.identifyPoint(x, y);
    log("Clicked " + feed);
    switch (feed) {
    case VIDEOMONITOR_LAYOUT_SELF_VIEW:
      log("Clicked on self view");
      if(callback.onClickSelfPIP()) { return; }
      break;
    case VIDEOMONITOR_LAYOUT_VIDEO:
      log("Clicked on video");
      if(callback.onClickVideoPIP()) { return; }
      break;
    case VIDEOMONITOR_LAYOUT_SHARED_PC:
      log("Clicked on content");
      if(callback.onClickContentPIP()) { return; }
      break;
    case VIDEOMONITOR_LAYOUT_OFF:
      log("Clicked on background");
      break;
    default:
      throw new IllegalStateException("Unknown feed " + feed);
    }
    // If we get here, perform the click
    performClick();
  }

  /**
   * Always notifies the background callback, so it must only be reached with a callback set.
   */
  @Override public boolean performClick() {
    super.performClick();
    callback.onClickBackground();
    return true;
  }

  private static void log(String message) {
    Logger.get().log(Log.DEBUG, PIPClickView.class.getSimpleName(), message);
  }
}
