/*
 * Shows the player view in a fullscreen dialog with no title bar. onStart records the player's
 * current parent, detaches the player and adds it to a FrameLayout that fills the dialog. onStop
 * moves it back into that parent and asks for a new layout. Back presses go to the supplied
 * callback instead of closing the dialog.
 */
package com.cyvedor;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.facebook.react.uimanager.ThemedReactContext;

public class FullscreenPlayerView extends Dialog {
  private final ArdplayerConstraintLayout ardplayerConstraintLayout;
  private final OnBackPressedCallback onBackPressedCallback;
  private final FrameLayout containerView;
  private ViewGroup parent;

  public FullscreenPlayerView(ThemedReactContext themedReactContext, ArdplayerConstraintLayout ardplayerView, OnBackPressedCallback onBackPressedCallback){
    super(themedReactContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

    this.ardplayerConstraintLayout = ardplayerView;
    this.onBackPressedCallback = onBackPressedCallback;

    this.containerView = new FrameLayout(themedReactContext);
    this.setContentView(containerView, this.generateDefaultLayoutParams());
  }

  @Override
  public void onBackPressed() {
    this.onBackPressedCallback.handleOnBackPressed();
  }

  @Override
  protected void onStart() {
    this.parent = getParent();
    if (this.parent != null) {
      // A view that still has a parent cannot be added to another ViewGroup, so it is detached
      // first.
      this.parent.removeView(this.ardplayerConstraintLayout);
    }
    this.containerView.addView(this.ardplayerConstraintLayout, this.generateDefaultLayoutParams());
    super.onStart();
  }

  @Override
  protected void onStop() {
    ViewGroup current = getParent();
    if (current != null) {
      current.removeView(this.ardplayerConstraintLayout);
    }
    if (this.parent != null) {
      // The player goes back with fresh MATCH_PARENT params, not with the params it had before, so
      // it fills the old parent on return.
      this.parent.addView(this.ardplayerConstraintLayout, this.generateDefaultLayoutParams());
      this.parent.requestLayout();
    }
    // Cleared so the next onStart records the parent the player has then.
    this.parent = null;
    super.onStop();
  }

  private ViewGroup getParent() {
    return (ViewGroup) (this.ardplayerConstraintLayout.getParent());
  }

  private FrameLayout.LayoutParams generateDefaultLayoutParams() {
    // Fills the container in both directions with no margins. The same params are used for the
    // dialog content and for the player inside it.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
    params.setMargins(0, 0, 0, 0);
    return params;
  }
}
