package de.briritra.ardplayer.lib

/**
 * Holds the playback-analytics collectors (e.g. the SAND collector) a host adds to a player.
 */
class PlaybackAnalyticsManager {

    /** A player's ExoPlayer instance as analytics collectors see it. */
    interface ExoPlayerAnalyticsDelegate

    /** Told when the player creates and destroys its ExoPlayer instances. */
    interface PlaybackAnalyticsCollector {
        fun onExoPlayerInstanceCreated(instance: ExoPlayerAnalyticsDelegate)
        fun onExoPlayerInstanceDestroyed(instance: ExoPlayerAnalyticsDelegate)
    }

    private val collectors = mutableListOf<PlaybackAnalyticsCollector>()

    fun addAnalyticsCollector(collector: PlaybackAnalyticsCollector) {
        if (collector !in collectors) collectors.add(collector)
    }

    fun removeAnalyticsCollector(collector: PlaybackAnalyticsCollector) {
        collectors.remove(collector)
    }
}
