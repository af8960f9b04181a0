package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.torretia.breeze2.service.Logger;

/**
 * Coordinator layout that reports every finished touch to a callback. A touch a child handles is
 * not consumed here, and events still reach children normally.
 */
public class ClickDetectCoordinatorLayout extends CoordinatorLayout {

  private Callback cb;

  public ClickDetectCoordinatorLayout(Context context)
  {
    super(context);
  }

  public ClickDetectCoordinatorLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ClickDetectCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public interface Callback
  {
    void onActionUp(Context context);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // With no callback set, nothing is logged or reported. Every event goes straight to the
    // default handling.
    if (this.cb != null)
    {
      switch (event.getAction())
      {
        case MotionEvent.ACTION_DOWN:
          log("Button down");
          break;

        case MotionEvent.ACTION_UP:
          log("Button up");
          // Fires on any release inside the layout, including the end of a drag or a tap on a
          // child, because interception sees touches before the children.
          cb.onActionUp(getContext());
          break;

        case MotionEvent.ACTION_MOVE:
          // Moves are not logged
          break;

        default:
          log("Event " + event);
      }
    }

    // Interception is left to the superclass, so observing events here never steals them from
    // child views.
    return super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Touches no child took come here instead of through interception
    boolean handled = super.onTouchEvent(event);
    if (this.cb != null)
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_UP)
      {
        log("Button up");
        cb.onActionUp(getContext());
      }
    }
    return handled;
  }

  public void setCallback(final Callback callbacks)
  {
    cb = callbacks;
  }


  private void log(String s)
  {
    Logger.get().log(Log.DEBUG, getClass().getName(), s);
  }
}
