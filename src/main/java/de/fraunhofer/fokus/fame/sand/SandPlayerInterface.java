/*
 * Query side of a player adapter. Callers read playback state, positions, durations, live status,
 * the current media item, the network type and the video format through these getters, and receive
 * events by registering a SandAnalyticsListener. Most getters return boxed types, so an
 * implementation is free to return null where a value is not available.
 */
package de.fraunhofer.fokus.fame.sand;

import android.net.Uri;
import android.util.Size;

public interface SandPlayerInterface {

    void setAnalyticsListener(SandAnalyticsListener listener);

    Sand.PlaybackState getPlaybackState();

    Boolean getPlayWhenReady();

    Integer getPlaybackSuppressionReason();

    Sand.PlaybackException getPlayerError();

    Float getPlaybackSpeed();

    Long getTotalBufferedDuration();

    Long getCurrentPosition();

    Long getBufferedPosition();

    Long getContentPosition();

    Long getContentDuration();

    Boolean isPlaying();

    String getPlayerVersion();

    String getPlayerName();

    Boolean getIsLive();

    Long getLiveLatency();

    Boolean isLoading();

    /**
     * This is the only query that takes an argument; the stream type is derived from the given
     * stream Uri rather than from the player's state.
     */
    Sand.StreamType getStreamType(Uri uriStream);

    Boolean isCurrentMediaItemLive();

    Boolean isCurrentMediaItemDynamic();

    Boolean isCurrentWindowDynamic();

    Integer getCurrentMediaItemIndex();

    Integer getCurrentWindowIndex();

    Sand.NetworkConnectionType getNetworkConnectionType();

    Sand.MediaItem getCurrentMediaItem();

    Size getVideoSize();

    SandAnalyticsListener.Format getVideoFormat();

}
