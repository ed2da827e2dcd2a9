/*
 * Shows the player view in a floating, swipe-to-dismiss dialog in the top-right corner. onStart
 * records the player's current parent and layout params, detaches the player and adds it to a
 * FloatingContainer. onStop takes it out again, puts it back in the recorded parent with its
 * original params, and resets the window's swipe offset and alpha. Back presses and cancel both go
 * to the supplied callback, so the dialog never dismisses itself here.
 */
package com.cyvedor;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.react.uimanager.ThemedReactContext;

public class FloatingPlayerView extends Dialog {
  private final ArdplayerConstraintLayout ardplayerConstraintLayout;
  private final OnBackPressedCallback onBackPressedCallback;
  private final FloatingContainer containerView;
  private ViewGroup parent;
  private ViewGroup.LayoutParams parentLayoutParams;

  public FloatingPlayerView(ThemedReactContext themedReactContext, ArdplayerConstraintLayout ardplayerView, OnBackPressedCallback onBackPressedCallback, int topOffset) {
    super(themedReactContext, android.R.style.Theme_Material_Dialog_NoActionBar);

    this.ardplayerConstraintLayout = ardplayerView;
    this.onBackPressedCallback = onBackPressedCallback;

    Window window = this.getWindow();
    this.containerView = new FloatingContainer(themedReactContext, window, onBackPressedCallback, topOffset);
    // The container listens to its own touches, so touches that no child consumes still reach the
    // swipe logic.
    this.containerView.setOnTouchListener(containerView);

    this.setContentView(containerView, this.layoutParams());
  }

  @Override
  public void onBackPressed() {
    this.onBackPressedCallback.handleOnBackPressed();
  }

  @Override
  protected void onStart() {
    // Both values are captured before removal, because removeView clears the parent and the player
    // must later return with its original sizing.
    this.parent = getParent();
    this.parentLayoutParams = this.ardplayerConstraintLayout.getLayoutParams();
    if (this.parent != null) {
      // A view that still has a parent cannot be added to another ViewGroup, so this removal must
      // come first.
      this.parent.removeView(this.ardplayerConstraintLayout);
    }
    this.containerView.addView(this.ardplayerConstraintLayout, this.layoutParams());
    super.onStart();
  }

  @Override
  protected void onStop() {
    // While the dialog is shown, this is the floating container.
    ViewGroup current = getParent();
    if (current != null) {
      current.removeView(this.ardplayerConstraintLayout);
    }
    if (this.parent != null) {
      this.parent.addView(this.ardplayerConstraintLayout, this.parentLayoutParams);
    }

    this.containerView.reset(getWindow().getAttributes());

    if (this.parent != null) {
      this.parent.requestLayout();
    }
    // Cleared so the next onStart records whichever parent the player has then.
    this.parent = null;
    super.onStop();
  }

  @Override
  public void cancel() {
    // Overriding cancel sends outside touches and cancel calls to the callback instead of
    // dismissing the dialog.
    this.onBackPressedCallback.handleOnBackPressed();
  }

  private ViewGroup getParent() {
    return (ViewGroup) (this.ardplayerConstraintLayout.getParent());
  }

  private CoordinatorLayout.LayoutParams layoutParams() {
    DisplayMetrics displaymetrics = new DisplayMetrics();

    getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int width = (int)(displaymetrics.widthPixels * 0.6);

    // Height is 9/16 of width, computed by integer division first. Example: display width 1080
    // gives width 648, and 648 / 16 = 40, so the height is 360.
    return new CoordinatorLayout.LayoutParams(width, width / 16 * 9);
  }
}
