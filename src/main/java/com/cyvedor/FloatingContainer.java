/*
 * Lets a dialog window be dragged to the left by a swipe, fading it as it moves and calling the
 * back callback once the drag goes far enough. The constructor anchors the window to the top-right
 * corner, pushed down by topOffset. It lets touches outside the window reach whatever is behind
 * it, and turns off dimming. A touch-down records the start point. Each later move turns the
 * leftward distance into the window's x offset and alpha. Lifting the finger, or a call to reset,
 * puts the window back and makes it opaque.
 */
package com.cyvedor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class FloatingContainer extends CoordinatorLayout implements View.OnTouchListener {
  private final Window mWindow;
  private final OnBackPressedCallback onBackPressedCallback;
  private int downX;
  private int downY;

  public FloatingContainer(Context context, Window window, OnBackPressedCallback onBackPressedCallback, int topOffset) {
    super(context);

    this.onBackPressedCallback = onBackPressedCallback;
    mWindow = window;
    // Without this flag the window would take every touch on the screen, even outside its bounds.
    mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    mWindow.setGravity(Gravity.TOP | Gravity.RIGHT);

    WindowManager.LayoutParams layoutParams = mWindow.getAttributes();
    // Because the gravity includes TOP, y is measured down from the top edge.
    layoutParams.y = topOffset;
    layoutParams.windowAnimations = android.R.style.Animation_Translucent;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Returns true only for a leftward, mostly horizontal drag, so children keep taps and vertical
    // gestures but lose the touch stream once a swipe is recognised.
    return onTouch(this, event);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int rawX = (int) event.getRawX();
    int rawY = (int) event.getRawY();
    WindowManager.LayoutParams layoutParams = mWindow.getAttributes();

    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        downX = rawX;
        downY = rawY;
        break;
      case MotionEvent.ACTION_UP:
        reset(layoutParams);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        break;
      case MotionEvent.ACTION_POINTER_UP:
        break;
      case MotionEvent.ACTION_MOVE:
        int dx = downX - rawX;
        // dx is positive when the finger has moved left. The drag must also be wider than it is
        // tall to count.
        if (Math.abs(dx) > Math.abs(downY - rawY) && dx > 0) {
          // Example: display width 1080 and view width 648 give (1080 - 648) * 0.9 = 388.8,
          // truncated to 388.
          int maxOffset = (int)((getDisplayWidth() - getWidth()) * 0.9);

          // swiping to the left moves the window and fades it out
          layoutParams.x = dx;
          // With RIGHT gravity a positive x is an offset from the right edge, so the window slides
          // left. Alpha falls in a straight line: with maxOffset 388 and dx 194, alpha = 1 -
          // 194/388 = 0.5.
          layoutParams.alpha = 1f +((-1f / maxOffset) * dx);
          mWindow.setAttributes(layoutParams);

          if (dx > maxOffset) {
            onBackPressedCallback.handleOnBackPressed();
          }

          return true;
        }
        break;
    }

    return false;
  }

  /**
   * Called on ACTION_UP and when the floating dialog stops, so the next show starts at the
   * anchored position.
   */
  void reset(WindowManager.LayoutParams layoutParams){
    this.downX = 0;
    layoutParams.x = 0;
    layoutParams.alpha = 1f;
    mWindow.setAttributes(layoutParams);
  }

  private int getDisplayWidth() {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    mWindow.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    return displaymetrics.widthPixels;
  }
}
