/*
 * Callback contract through which a player adapter reports playback, loading, bandwidth, video,
 * DRM and error events; a listener is attached to a player through
 * SandPlayerInterface.setAnalyticsListener. Every callback receives an EventTime snapshot of
 * timing and position taken for that event. Load callbacks also receive a LoadEventInfo describing
 * the request and a MediaLoadData describing the media, which in turn carries a Format. The nested
 * classes only hold data and have no behaviour of their own beyond EventTime's value equality.
 */
package de.fraunhofer.fokus.fame.sand;

import android.net.Uri;
import android.util.Size;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public interface SandAnalyticsListener {

    /**
     * Immutable snapshot attached to every callback; equals and hashCode are value-based, so two
     * snapshots with the same six numbers count as the same key in a map or set.
     */
    final class EventTime {

        public final long realtimeMs;

        /**
         * The window index and position the event refers to are stored apart from the player's
         * current window and position, so the two pairs may differ.
         */
        public final int windowIndex;

        public final long eventPlaybackPositionMs;

        public final int currentWindowIndex;

        public final long currentPlaybackPositionMs;

        public final long totalBufferedDurationMs;

        public EventTime(
                long realtimeMs,
                int windowIndex,
                long eventPlaybackPositionMs,
                int currentWindowIndex,
                long currentPlaybackPositionMs,
                long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.windowIndex = windowIndex;
            this.eventPlaybackPositionMs = eventPlaybackPositionMs;
            this.currentWindowIndex = currentWindowIndex;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }

        @Override
        public boolean equals(Object o) {
            // Identity shortcut before the field-by-field comparison.
            if (this == o) {
                return true;
            }
            // Comparing classes is equivalent to instanceof here because EventTime is final; a
            // null argument returns false.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            EventTime eventTime = (EventTime) o;
            // All six fields must match; for example, a single differing realtimeMs makes the
            // snapshots unequal.
            return realtimeMs == eventTime.realtimeMs
                    && windowIndex == eventTime.windowIndex
                    && eventPlaybackPositionMs == eventTime.eventPlaybackPositionMs
                    && currentWindowIndex == eventTime.currentWindowIndex
                    && currentPlaybackPositionMs == eventTime.currentPlaybackPositionMs
                    && totalBufferedDurationMs == eventTime.totalBufferedDurationMs;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields compared in equals, which keeps the equals/hashCode
            // contract; Objects.hash boxes each primitive into an array on every call.
            return Objects.hash(
                    realtimeMs,
                    windowIndex,
                    eventPlaybackPositionMs,
                    currentWindowIndex,
                    currentPlaybackPositionMs,
                    totalBufferedDurationMs);
        }
    }

    void onPositionDiscontinuity(
            EventTime eventTime,
            Sand.PositionInfo oldPosition,
            Sand.PositionInfo newPosition,
            Sand.DiscontinuityReason reason);

    void onPlaybackStateChanged(EventTime eventTime, Sand.PlaybackState state);

    void onIsPlayingChanged(EventTime eventTime, boolean isPlaying);

    void onIsLoadingChanged(EventTime eventTime, boolean isLoading);

    void onMediaItemTransition(
            EventTime eventTime,
            Sand.MediaItem mediaItem,
            Sand.MediaItemTransitionReason reason);

    void onPlayerError(EventTime eventTime, Sand.PlaybackException error);

    /**
     * totalLoadTimeMs is an int while the byte count and bitrate estimate are longs.
     */
    void onBandwidthEstimate(
            EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate);

    /**
     * Holds the description of a track format; every field is final except sampleMimeType, which
     * can be reassigned after construction.
     */
    class Format {

        /**
         * An identifier for the format.
         */
        public final String id;

        /**
         * The human readable label.
         */
        public final String label;

        /**
         * The language.
         */
        public final String language;
        // Bitrate.

        /**
         * The average bitrate in bits per second.
         */
        public final int averageBitrate;

        /**
         * The peak bitrate in bits per second.
         */
        public final int peakBitrate;

        /**
         * Number of significant bits per second.
         */
        public final int bitrate; // Bit per second

        /**
         * The mime type of the elementary stream (i.e. the individual samples).
         */
        public String sampleMimeType; // Tipo di sample

        /**
         * The codecs of the format.
         */
        public final String codecs;

        /**
         * The MIME type of the container.
         */
        public final String containerMimeType;

        /**
         * The maximum size of a buffer of data (typically one sample).
         */
        public final int maxInputSize;

        // Video-specific.

        /**
         * The width of the video in pixels.
         */
        public final int width;
        /**
         * The height of the video in pixels.
         */
        public final int height;
        /**
         * The frame rate in frames per second.
         */
        public final float frameRate;
        /**
         * The clockwise rotation that should be applied to the video for it to be rendered in the
         * correct orientation.
         */
        public final int rotationDegrees;
        /**
         * The width to height ratio of pixels in the video. Note that the capture aspect ratio of
         * the video is {@code width / height * pixelWidthHeightRatio}.
         */
        public final float pixelWidthHeightRatio;


        /**
         * Argument order differs from field order: codecs and containerMimeType come before
         * sampleMimeType, and lang is stored into language, so positional calls must follow this
         * signature.
         */
        public Format(String id, String label, String lang, int averageBitrate, int peakBitrate, int bitrate, String codecs, String containerMimeType, String sampleMimeType, int maxInputSize, int width, int height, float frameRate, int rotationDegrees, float pixelWidthHeightRatio) {
            this.id = id;
            this.label = label;
            this.language = lang;
            this.averageBitrate = averageBitrate;
            this.peakBitrate = peakBitrate;
            this.bitrate = bitrate;
            this.codecs = codecs;
            this.containerMimeType = containerMimeType;
            this.sampleMimeType = sampleMimeType;
            this.maxInputSize = maxInputSize;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.rotationDegrees = rotationDegrees;
            this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        }
    }

    /**
     * Describes one load request; responseHeaders maps each header name to its list of values.
     */
    class LoadEventInfo {
        public final Uri uri;
        public final Map<String,List<String>> responseHeaders;
        public final long loadDurationMs;
        public final long elapsedRealtimeMs;
        public final long loadTaskId;
        public final long bytesLoaded;

        /**
         * The header map is stored by reference, so later changes the caller makes to it remain
         * visible through this object.
         */
        public LoadEventInfo(Uri uri, Map<String,List<String>> responseHeaders, long loadDurationMs, long elapsedRealtimeMs, long loadTaskId, long bytesLoaded){
            this.uri = uri;
            this.responseHeaders = responseHeaders;
            this.loadDurationMs = loadDurationMs;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadTaskId = loadTaskId;
            this.bytesLoaded = bytesLoaded;
        }
    }

    /**
     * Represents a media load event.
     */
    class MediaLoadData {

        /**
         * The type of the corresponding data.
         */
        public final Sand.DataType dataType;

        /**
         * Format of the track the loaded data belongs to; it can be shared by several
         * MediaLoadData instances because Format holds no reference back.
         */
        public final Format trackFormat;

        /**
         * Media time span in milliseconds covered by the loaded data, as supplied by the reporting
         * player.
         */
        public final long mediaStartTimeMs;

        public final long mediaEndTimeMs;

        /**
         * Plain assignment; no argument is checked, so null fields are passed through as given.
         */
        public MediaLoadData(Sand.DataType dataType, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs) {
            this.dataType = dataType;
            this.trackFormat = trackFormat;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
        }
    }


    /**
     * Video size arrives as an android.util.Size, while the surface size below is passed as two
     * separate ints.
     */
    void onVideoSizeChanged(EventTime eventTime, Size videoSize);

    void onSurfaceSizeChanged(EventTime eventTime, int width, int height);

    void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs);

    void onDrmKeysLoaded(EventTime eventTime);

    /**
     * The DRM session state is a raw int, with no enum to constrain its values.
     */
    void onDrmSessionAcquired(EventTime eventTime, int state);

    /**
     * Receives a general Exception rather than Sand.PlaybackException, unlike onPlayerError.
     */
    void onDrmSessionManagerError(EventTime eventTime, Exception error);

    /**
     * The load callbacks share the same LoadEventInfo and MediaLoadData types, so one request can
     * be matched across them through loadTaskId.
     */
    void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo,
                       MediaLoadData mediaLoadData);

    void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo,
                       MediaLoadData mediaLoadData);

    void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo,
                         MediaLoadData mediaLoadData);

    /**
     * Beyond the shared arguments, the error callback receives the IOException and a flag telling
     * whether the load was canceled.
     */
    void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                         MediaLoadData mediaLoadData, IOException error, boolean wasCanceled);

    /**
     * Receives only media data and no LoadEventInfo, since it reports a format change rather than
     * a request.
     */
    void onDownstreamFormatChanged(EventTime eventTime,
                           MediaLoadData mediaLoadData);
}
