/*
 * Builds a media item from the uri, mime type, title and the wrapper's pending subtitles, hands it
 * to ExoPlayer, and then reports the player's current video and surface sizes through the wrapper.
 * A positive startTime means a seek offset for on-demand media but an absolute wall-clock start
 * for live media, which is carried in the metadata extras. Afterwards the wrapper stores the item
 * and empties its subtitle list, and the semaphore is released in finally.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import de.briritra.ardplayer.lib.ExoplayerConfig
import de.briritra.ardplayer.lib.Log
import java.util.concurrent.Semaphore

internal open class SetMediaItemRunnable(private val exoplayer: ExoPlayer, private val semaphore: Semaphore, private val uri: String, private val mimetype: String, private val wrapper: JSExoplayerWrapper, private val startTime: Double, private val isLive: Boolean, private val title: String) : Runnable {
    override fun run() {
        try {
            Log.v("[JSExoWrapper][MEDIA]", "impl set media uri $uri - $mimetype (${wrapper.subtitles.size} subtitles, start at $startTime, live: $isLive)")
            wrapper.owner.isLive = isLive
            wrapper.loadedMetadata = false
            wrapper.isReconfiguring = false
            val m3u8 = mimetype == "application/vnd.apple.mpegurl"
            // Either HLS signal selects the M3U8 type; for example, mimetype "video/mp4" with a
            // uri ending in ".m3u8" still becomes HLS.
            val newMimeType = if (m3u8 || uri.endsWith(".m3u8")) MimeTypes.APPLICATION_M3U8 else mimetype
            wrapper.owner.mediaSession.setImage(wrapper.images.values.firstOrNull())
            val mapperMediaItem = ExoplayerConfig.mediaItemMapper?.invoke(uri)
            // The elvis operator binds more loosely than the calls after it, so setUri,
            // setMimeType and setSubtitleConfigurations apply only to the fresh builder. An item
            // returned by the mapper keeps its own uri, type and subtitles.
            val mediaItemBuilder = mapperMediaItem?.buildUpon() ?: MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(newMimeType)
                    .setSubtitleConfigurations(wrapper.subtitles)
            val mediaMetadata = MediaMetadata.Builder().setTitle(title)
            if (isLive && startTime > 0) {
                mediaMetadata.setExtras(Bundle().apply {
                    // For example, a startTime of 12.5 becomes 12500 under the key that
                    // LiveStartPointMediaSourceFactory defines.
                    this.putLong(LiveStartPointMediaSourceFactory.START_TIME_UNIX_EPOCH_MS, (startTime * 1000).toLong()) //startTime: seconds since unix epoch
                })
            }
            val mediaItem = mediaItemBuilder.setMediaMetadata(mediaMetadata.build()).build()
            if (!isLive && startTime > 0) {
                exoplayer.setMediaItem(mediaItem, (startTime * 1000).toLong()) // Start time: milliseconds
            } else {
                // Used for live media or when there is no positive startTime; true resets the
                // position to the default start.
                exoplayer.setMediaItem(mediaItem, true)
            }
            // These are the sizes the player reports at this moment, read right after the new item
            // is set.
            exoplayer.videoSize.apply {
                wrapper.dispatch(ExoPlayerEvents.VIDEO_SIZE_CHANGE, "{width: $width, height: $height}")
            }
            exoplayer.surfaceSize.apply {
                wrapper.dispatch(ExoPlayerEvents.SURFACE_SIZE_CHANGE, "{width: $width, height: $height}")
            }
            wrapper.currentMedia = mediaItem
            // Cleared so that subtitles added for this item do not carry over to the next one.
            wrapper.subtitles.clear()
        } finally {
            semaphore.release()
        }
    }
}
