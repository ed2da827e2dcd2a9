package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C.TIME_UNSET
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.ForwardingTimeline
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Media source factory wrapper that changes the initial start position for live streams if configured in media metadata.
 * If the metadata `extras` contain [START_TIME_UNIX_EPOCH_MS] (milliseconds since Unix epoch), the
 * [default position][Timeline.Window.defaultPositionUs] of live windows is moved to that point
 * whenever [ForwardingTimeline.getWindow] is called.
 */
@UnstableApi
internal class LiveStartPointMediaSourceFactory(
    val defaultMediaSourceFactory: MediaSource.Factory
) : MediaSource.Factory {

    companion object {
        const val START_TIME_UNIX_EPOCH_MS = "startTimeSinceUnixEpochMs"
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val media = defaultMediaSourceFactory.createMediaSource(mediaItem)
        // A missing extras bundle or key gives -1. Any value not above 0 leaves the source
        // unwrapped.
        val startTime = mediaItem.mediaMetadata.extras?.getLong(START_TIME_UNIX_EPOCH_MS, -1) ?: -1
        return if(startTime > 0) {
            object : WrappingMediaSource(media) {
                override fun onChildSourceInfoRefreshed(newTimeline: Timeline) {
                    refreshSourceInfo(object : ForwardingTimeline(newTimeline) {
                        // Runs on every window query, so each timeline refresh re-applies the
                        // start point.
                        override fun getWindow(windowIndex: Int, window: Timeline.Window, defaultPositionProjectionUs: Long): Timeline.Window {
                            super.getWindow(windowIndex, window, defaultPositionProjectionUs)
                            // Only live windows with a known wall-clock start can be offset.
                            if(window.isLive && window.windowStartTimeMs != TIME_UNSET) {
                                // Converts ms to µs, e.g. startTime = windowStartTimeMs + 90_000
                                // gives 90_000_000 µs. A start before the window start clamps to
                                // 0.
                                window.defaultPositionUs = 0L.coerceAtLeast(1000*(startTime-window.windowStartTimeMs))
                            }
                            return window
                        }
                    })
                }
            }
        }
        else media
    }

    override fun getSupportedTypes(): IntArray = defaultMediaSourceFactory.supportedTypes

    /**
     * Configuration goes to the wrapped factory, which creates the child sources; this factory is
     * returned, so chained calls keep the wrapping.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory =
        apply { defaultMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider) }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory =
        apply { defaultMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy) }
}
