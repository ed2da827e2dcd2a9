/*
 * Keeps a list of analytics collectors without duplicates and maps each live ExoPlayer to one
 * read-only delegate. When the player reports a new ExoPlayer, the delegate is created or reused
 * and every collector receives it. When the player reports a release, the delegate is removed and
 * the collectors get that same object, so they can pair the two calls. A collector added later
 * hears nothing about instances that already exist.
 */
package de.briritra.ardplayer.lib

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * Holds the playback-analytics collectors (e.g. the SAND collector) a host adds to a player. The
 * player tells each of them when it creates and releases an ExoPlayer instance.
 */
class PlaybackAnalyticsManager {

    /** A player's ExoPlayer instance as analytics collectors see it. */
    interface ExoPlayerAnalyticsDelegate {
        /**
         * Each getter returns the ExoPlayer's value at the moment of the call; times are in
         * milliseconds, as ExoPlayer reports them.
         */
        fun getCurrentPosition(): Long
        fun getBufferedPosition(): Long
        fun getContentPosition(): Long
        fun getContentDuration(): Long
        fun getTotalBufferedDuration(): Long
        fun getCurrentLiveOffset(): Long
        fun isCurrentMediaItemDynamic(): Boolean
        fun isCurrentWindowDynamic(): Boolean
        fun isCurrentMediaItemLive(): Boolean
        fun isLoading(): Boolean
        fun isPlaying(): Boolean
        fun getPlayWhenReady(): Boolean
        fun getCurrentMediaItemIndex(): Int
        /**
         * One of ExoPlayer's Player.STATE_* constants.
         */
        fun getPlaybackState(): Int
        fun getPlaybackSuppressionReason(): Int
        fun getVideoSize(): VideoSize
        fun getVideoFormat(): Format?
        fun getPlaybackParameters(): PlaybackParameters
        fun getCurrentMediaItem(): MediaItem?
        fun getPlayerError(): PlaybackException?
        fun addAnalyticsListener(listener: AnalyticsListener)
        /**
         * Lets collectors subscribe to the ExoPlayer's detailed analytics events; removing a
         * subscription takes the same listener object.
         */
        fun removeAnalyticsListener(listener: AnalyticsListener)
    }

    /** Told when the player creates and destroys its ExoPlayer instances. */
    interface PlaybackAnalyticsCollector {
        /**
         * Both calls receive the identical delegate object for a given ExoPlayer, so collectors
         * can key their own state on it.
         */
        fun onExoPlayerInstanceCreated(instance: ExoPlayerAnalyticsDelegate)
        fun onExoPlayerInstanceDestroyed(instance: ExoPlayerAnalyticsDelegate)
    }

    /** The delegate over one ExoPlayer instance. */
    @OptIn(UnstableApi::class)
    @Suppress("DEPRECATION")
    private class ExoPlayerDelegate(private val player: ExoPlayer) : ExoPlayerAnalyticsDelegate {
        /**
         * Every getter reads the live ExoPlayer and caches nothing, so two calls can return
         * different values.
         */
        override fun getCurrentPosition() = player.currentPosition
        override fun getBufferedPosition() = player.bufferedPosition
        override fun getContentPosition() = player.contentPosition
        override fun getContentDuration() = player.contentDuration
        override fun getTotalBufferedDuration() = player.totalBufferedDuration
        /**
         * ExoPlayer returns C.TIME_UNSET here when the current item is not live.
         */
        override fun getCurrentLiveOffset() = player.currentLiveOffset
        override fun isCurrentMediaItemDynamic() = player.isCurrentMediaItemDynamic
        /**
         * The window-based getter is deprecated in Media3, hence the suppression on the class.
         */
        override fun isCurrentWindowDynamic() = player.isCurrentWindowDynamic
        override fun isCurrentMediaItemLive() = player.isCurrentMediaItemLive
        override fun isLoading() = player.isLoading
        override fun isPlaying() = player.isPlaying
        override fun getPlayWhenReady() = player.playWhenReady
        override fun getCurrentMediaItemIndex() = player.currentMediaItemIndex
        override fun getPlaybackState() = player.playbackState
        override fun getPlaybackSuppressionReason() = player.playbackSuppressionReason
        override fun getVideoSize() = player.videoSize
        override fun getVideoFormat() = player.videoFormat
        override fun getPlaybackParameters() = player.playbackParameters
        override fun getCurrentMediaItem() = player.currentMediaItem
        override fun getPlayerError() = player.playerError
        override fun addAnalyticsListener(listener: AnalyticsListener) = player.addAnalyticsListener(listener)
        override fun removeAnalyticsListener(listener: AnalyticsListener) = player.removeAnalyticsListener(listener)
    }

    /**
     * Duplicates are refused on add, so each collector is notified once per event.
     */
    private val collectors = mutableListOf<PlaybackAnalyticsCollector>()
    /**
     * Holds a delegate for each ExoPlayer reported as created and not yet reported as destroyed.
     */
    private val instances = mutableMapOf<ExoPlayer, ExoPlayerAnalyticsDelegate>()

    fun addAnalyticsCollector(collector: PlaybackAnalyticsCollector) {
        // Adding a collector does not replay instances that already exist; it only sees later
        // ones.
        if (collector !in collectors) collectors.add(collector)
    }

    fun removeAnalyticsCollector(collector: PlaybackAnalyticsCollector) {
        // A removed collector gets no destroyed call for the instances it saw created.
        collectors.remove(collector)
    }

    /** The player built this ExoPlayer: each collector gets its delegate. */
    internal fun onExoPlayerInstanceCreated(player: ExoPlayer) {
        // getOrPut reuses the existing delegate when the same ExoPlayer is reported twice, but the
        // collectors are notified again.
        val delegate = instances.getOrPut(player) { ExoPlayerDelegate(player) }
        // Iterating over a copy lets a collector add or remove collectors inside its callback
        // without a ConcurrentModificationException.
        collectors.toList().forEach { it.onExoPlayerInstanceCreated(delegate) }
    }

    /** The player is about to release this ExoPlayer. */
    internal fun onExoPlayerInstanceDestroyed(player: ExoPlayer) {
        // An unknown or already removed instance is ignored, so a second destroy call notifies
        // nobody.
        val delegate = instances.remove(player) ?: return
        // Uses the same copy-before-iterating as on creation.
        collectors.toList().forEach { it.onExoPlayerInstanceDestroyed(delegate) }
    }
}
