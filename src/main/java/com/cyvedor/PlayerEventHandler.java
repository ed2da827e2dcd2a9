/*
 * Connects the player library's callbacks to React Native events addressed to the native view with
 * id viewId. Fullscreen changes, play, pause and stop, every player event, and multi-stream
 * selection are each sent to JavaScript under their own event name. The player-event path also
 * hands the layout to the view manager when playback starts. Most other hooks return null or
 * false, or do nothing. The current activity is read once, in the constructor. tearDown drops the
 * manager and layout references.
 */
package com.cyvedor;

import android.app.PendingIntent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import de.briritra.ardplayer.lib.ARDPlayerErrorEvent;
import de.briritra.ardplayer.lib.ArdPlayerEvent;
import de.briritra.ardplayer.lib.ArdPlayerEventHandler;
import de.briritra.ardplayer.lib.ArdPlayerEvents;
import de.briritra.ardplayer.lib.BottomSheet;
import de.briritra.ardplayer.lib.PiPHandler;
import de.briritra.ardplayer.lib.RecommendationHandler;
import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl;
import de.briritra.ardplayer.lib.model.Playlist;
import de.briritra.ardplayer.lib.model.PlaylistItem;

public class PlayerEventHandler implements ArdPlayerEventHandler {

    public static final String TAG_NAME = "[ARDP_RN]";
    private final ReactApplicationContext mReactContext;
    private final FragmentActivity mCurrentActivity;
    private ArdplayerViewManager viewManager;
    private ArdplayerConstraintLayout playerLayout;
    private final int viewId;

    public PlayerEventHandler(final ArdplayerViewManager viewManager, final int viewId, ArdplayerConstraintLayout playerLayout) {
        this.viewManager = viewManager;
        this.mReactContext = viewManager.reactContext;
        // The activity is read only here, so a later activity change is not seen. The cast fails
        // if the activity is not a FragmentActivity.
        this.mCurrentActivity = (FragmentActivity) mReactContext.getCurrentActivity();
        this.playerLayout = playerLayout;
        this.viewId = viewId;
    }

    @Override
    @Deprecated
    public BottomSheet getBottomSheet() {
        // Always null. Bottom sheets come from createBottomSheet instead.
        return null;
    }

    @Override
    public PendingIntent getPendingIntent() {
        return null;
    }

    @Override
    public RecommendationHandler getRecommendationHandler() {
        return null;
    }

    @Override
    public PiPHandler getPipHandler() {
        return null;
    }

    @Override
    public FragmentManager provideFragmentManager() {
        // Returns null when no activity was available at construction.
        if (mCurrentActivity != null) {
            return mCurrentActivity.getSupportFragmentManager();
        } else {
            return null;
        }
    }

    @Override
    public void onFullscreenChange(boolean isFullscreen) {
        // The layout is switched before JavaScript is told, so listeners see the fullscreen state
        // already applied.
        playerLayout.setFullscreen(isFullscreen);
        final WritableMap event = Arguments.createMap();
        event.putBoolean("isFullscreen", isFullscreen);
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, "fullscreenChange", event);
    }

    @Override
    public void onStateChange(String mediaData) {
    }

    @Override
    public void onPlaylistChanged(Playlist playlist) {
    }

    @Override
    public void onPlaylistItemSelected(PlaylistItem playlistItem, int index, boolean next, boolean close) {
    }

    @Override
    public void onPlaylistCurrentIndexChanged(int i) {
    }

    @Override
    public boolean onShare(String shareText, String shareLink, String shareImagePath, String senderTitle, String eventName) {
        return false;
    }

    @Override
    public void onRecommendationSelected(int i, String title, boolean reload, String logLabel) {}

    @Override
    public void onVariantSelected(final String variantShort, final String mediaId, final String variantLabel) {
    }

    @Override
    public void onEvent(final ArdPlayerEvent event) {

        ArdPlayerEvents eventType = event.getType();

        // Stream-time and playhead updates skip the logging and the playback-state check, but they
        // still reach JavaScript as playerEvent below.
        if (eventType != ArdPlayerEvents.UPDATE_STREAM_TIME && eventType != ArdPlayerEvents.SUPER_PLAYHEAD_POSITION) {
            Log.v(TAG_NAME, "PlayerEvent" + viewId + "; " + event.getTypeString());

            // PLAY_STREAM sends isPlaying true. PAUSE_STREAM and STOP_STREAM both send false.
            if (eventType == ArdPlayerEvents.PLAY_STREAM || eventType == ArdPlayerEvents.PAUSE_STREAM || eventType == ArdPlayerEvents.STOP_STREAM) {
                if (eventType == ArdPlayerEvents.PLAY_STREAM) {
                    // set player on play stream event
                    viewManager.setPlayer(playerLayout);
                }

                final WritableMap stateEvent = Arguments.createMap();
                stateEvent.putBoolean("isPlaying", eventType == ArdPlayerEvents.PLAY_STREAM);
                mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, "playbackStateChange", stateEvent);
            }
        }

        // Sent for every event, time updates included, with the type string and the raw payload
        // string.
        final WritableMap eventMap = Arguments.createMap();
        eventMap.putString("type", event.getTypeString());
        eventMap.putString("payload", event.getPayload());
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, "playerEvent", eventMap);

    }

    @Override
    public BottomSheet createBottomSheet() {
        if (mCurrentActivity != null) {
            // Each call builds a new bottom sheet on the activity's support fragment manager. It
            // returns null if no activity was captured.
            return new BottomSheetBaseImpl(mCurrentActivity.getSupportFragmentManager());
        } else {
            return null;
        }
    }

    @Override
    public void onError(ARDPlayerErrorEvent ardPlayerErrorEvent) {
        // Errors are only logged. No event is sent to JavaScript.
        Log.e(TAG_NAME, ardPlayerErrorEvent.getMessage());
    }

    @Override
    public void onMultiStreamSelected(String feed, String currentTitle, String primaryTopicClip, String primaryTopic, String currentPlaylistId) {
        // Only the feed and the title are forwarded. The topic and playlist arguments are not
        // used.
        final WritableMap event = Arguments.createMap();
        event.putString("streamId", feed);
        event.putString("title", currentTitle);
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, "multiStreamSelected", event);
    }

    /**
     * Fullscreen changes and PLAY_STREAM events use these fields, so such callbacks must not
     * arrive after this call.
     */
    public void tearDown() {
        viewManager = null;
        playerLayout = null;
    }
}
