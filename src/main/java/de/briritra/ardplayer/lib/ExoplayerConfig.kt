/*
 * A single process-wide object whose fields hold ExoPlayer settings for the player to read.
 */
package de.briritra.ardplayer.lib

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.MediaSource

import de.briritra.ardplayer.lib.utils.weakReference

/**
 * Holder of a global Exoplayer configuration for the ARD  player.
 */
object ExoplayerConfig {
    /**
     * Tunneling defaults to off, and handleAudioFocus defaults to on.
     */
    var tunnelingEnabled = false
    /**
     * This field and the other delegated fields below start null and are stored through the
     * weakReference delegate.
     */
    var renderersFactory: FactoryProvider<RenderersFactory>? by weakReference()
    var mediaSourceFactory: FactoryProvider<MediaSource.Factory>? by weakReference()
    var loadControl: LoadControl? by weakReference()
    var audioAttributes: AudioAttributes? by weakReference()
    var handleAudioFocus = true
    var mediaItemMapper: ((id: String) -> MediaItem)? by weakReference()
    var assetLoader: ARDPlayerAssetLoader? by weakReference()
}
