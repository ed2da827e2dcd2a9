/*
 * Hosts the player inside a React view and switches it between inline, floating and fullscreen
 * presentation. The player and event handler are set from outside, and the config and media
 * collection strings are decoded as soon as they are set. setFullscreen and setFloating keep flags
 * that turn repeated requests into no-ops, create their overlay view once on the UI queue thread
 * with a back-press callback that returns to inline, and floating is refused while fullscreen is
 * on. tearDown dismisses both overlays, destroys the player and drops all state.
 */
package com.cyvedor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import de.briritra.ardplayer.lib.ArdPlayerPublicInterface;
import de.briritra.ardplayer.lib.model.MediaCollection;
import de.briritra.ardplayer.lib.model.PlayerConfig;

public class ArdplayerConstraintLayout extends ConstraintLayout {

    private PlayerEventHandler eventHandler;
    private ArdPlayerPublicInterface player;
    private MediaCollection mediaCollection;
    private String mediaCollectionString;
    private PlayerConfig playerConfig;
    private final ThemedReactContext mReactContext;
    private String playerConfigString;
    private Boolean isFullscreen = false;
    private Boolean isFloating = false;
    private FloatingPlayerView floatingPlayerView;
    private FullscreenPlayerView fullScreenPlayerView;
    /**
     * Read only when the floating view is first created, so later changes do not move an existing
     * floating view.
     */
    private int floatingPlayerVerticalOffset = 20;

    public ArdplayerConstraintLayout(Context context) {
        super(context);
        // The context must be a ThemedReactContext or the cast throws; it supplies the current
        // activity and the UI queue thread used below.
        mReactContext = (ThemedReactContext) context;
        setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Overlays are dismissed before the player is destroyed, and each flag is reset with its view
     * so later requests start from inline. The handler is torn down without a null check, so
     * setEventHandler must have been called first.
     */
    public void tearDown() {
        if (floatingPlayerView != null) {
            floatingPlayerView.dismiss();
            floatingPlayerView = null;
            isFloating = false;
        }
        if (fullScreenPlayerView != null) {
            fullScreenPlayerView.dismiss();
            fullScreenPlayerView = null;
            isFullscreen = false;
        }
        if (player != null) {
            player.destroy();
            player = null;
        }
        playerConfig = null;
        mediaCollection = null;
        eventHandler.tearDown();
        eventHandler = null;
    }

    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    public MediaCollection getMediaCollection() {
        return mediaCollection;
    }

    public PlayerEventHandler getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(PlayerEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public ArdPlayerPublicInterface getPlayer() {
        return player;
    }

    public void setPlayer(ArdPlayerPublicInterface player) {
        this.player = player;
    }

    public String getPlayerConfigString() {
        return playerConfigString;
    }

    public void setPlayerConfigString(String playerConfigString) {
        this.playerConfigString = playerConfigString;
        // Decoding on every set keeps the raw string and the decoded config in step.
        this.playerConfig = PlayerConfig.decodeFromString(playerConfigString);
    }

    public void setFloatingPlayerVerticalOffset(int floatingPlayerVerticalOffset) {
        this.floatingPlayerVerticalOffset = floatingPlayerVerticalOffset;
    }

    public int getFloatingPlayerVerticalOffset() {
        return floatingPlayerVerticalOffset;
    }

    public String getMediaCollectionString() {
        return mediaCollectionString;
    }

    public void setMediaCollectionString(String mediaCollectionString) {
        this.mediaCollectionString = mediaCollectionString;
        this.mediaCollection = MediaCollection.decodeFromString(mediaCollectionString);
    }

    public Boolean getFullscreen() {
        return isFullscreen;
    }

    public void setFullscreen(Boolean isFullscreen) {
        // Ignored until a player is set, or when the requested state equals the current one.
        if (player == null || isFullscreen == this.isFullscreen) {
            return;
        }
        // The flag is updated before the activity check; with no current activity the request is
        // recorded but no window change or player call follows.
        this.isFullscreen = isFullscreen;

        final Activity currentActivity = mReactContext.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        // The fullscreen view is created once and reused, and its back callback leaves fullscreen
        // through this same method.
        mReactContext.runOnUiQueueThread(() -> {
            if (fullScreenPlayerView == null) {
                fullScreenPlayerView = new FullscreenPlayerView(mReactContext, this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        setFullscreen(false);
                    }
                });
            }
            layout(currentActivity);
            // The player learns the new state only after the window has been laid out.
            player.setFullscreen(isFullscreen);
        });
    }

    public void setFloating(Boolean isFloating) {
        // Any floating request is ignored before a player is set or while fullscreen is on.
        if (player == null || isFullscreen) {
            return;
        }
        if (isFloating == this.isFloating) {
            return;
        }

        // don't start floating player while casting or if nothing is playing
        if (isFloating && (player.isCasting() || (!player.isPlaying() && !player.isBuffering()))) {
            return;
        }

        this.isFloating = isFloating;

        if (mReactContext.getCurrentActivity() == null) {
            return;
        }

        mReactContext.runOnUiQueueThread(() -> {
            if (floatingPlayerView == null) {
                floatingPlayerView =
                        new FloatingPlayerView(
                                mReactContext,
                                this,
                                new OnBackPressedCallback(true) {
                                    @Override
                                    public void handleOnBackPressed() {
                                        // Back from the floating view pauses local playback but
                                        // leaves a casting session running, then returns to
                                        // inline.
                                        if (!player.isCasting()) {
                                            player.pause();
                                        }
                                        setFloating(false);
                                    }
                                },
                                floatingPlayerVerticalOffset);
            }
            // Uses the argument captured by the lambda, so show or dismiss follows this call's
            // request.
            if (isFloating) {
                floatingPlayerView.show();
            } else {
                floatingPlayerView.dismiss();
            }
        });
    }

    /**
     * Applies the fullscreen or normal window state and shows or dismisses the fullscreen view.
     */
    private void layout(Activity activity) {
        // Entering fullscreen needs fullScreenPlayerView to exist, which setFullscreen ensures by
        // creating it first.
        Window window = activity.getWindow();
        if (isFullscreen) {
            try {
                // getActionBar returns null when the activity has no platform action bar; the
                // resulting NullPointerException is caught so that case is skipped.
                activity.getActionBar().hide();
            } catch (NullPointerException e) {
                // pass
            }
            // API 30 and later hide the status bar through WindowInsetsController; older versions
            // use the FLAG_FULLSCREEN window flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            } else {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Applied on every API level: immersive sticky keeps status and navigation bars
            // hidden, letting them reappear only transiently after a swipe.
            window.getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            fullScreenPlayerView.show();
        } else {
            try {
                activity.getActionBar().show();
            } catch (NullPointerException e) {
                // pass
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.statusBars());
                }
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Clearing all system UI flags undoes the immersive flags set on entry.
            window.getDecorView().setSystemUiVisibility(0);
            if (fullScreenPlayerView != null) {
                fullScreenPlayerView.dismiss();
            }
        }
    }
}
