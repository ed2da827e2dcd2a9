/*
 * Hosts program against this contract. Read-only flags report the player's current state, mutable
 * properties carry configuration, playlist, theme and menus, and the methods send commands or
 * register the separate handlers. Through its parent interfaces it also exposes the tracking
 * factories and the layout controller.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.SettingsStorage

/**
 * The player's public API as hosts (React Native view, fragment, compose) use it; implemented by
 * AbstractArdPlayer. Commands are sent to the web player and buffered until it is initialised.
 */
interface ArdPlayerPublicInterface : ArdPlayerTrackingInterface, ArdPlayerLayoutControllerHolder {
    /**
     * The session that mirrors this player to the system's media controls and notification.
     */
    val mediaSession: ArdPlayerMediaSession

    var pc: PlayerConfig?
    var mc: MediaCollection?

    val isConfigured: Boolean
    val isInitialised: Boolean
    val isPlaying: Boolean
    val isAtEnd: Boolean
    val isBuffering: Boolean
    val isAudio: Boolean
    val isFullscreen: Boolean
    val isRemotePlayback: Boolean
    val isLive: Boolean
    val isCasting: Boolean
    val currentTime: Double
    val duration: Double

    /**
     * The media session skips entries by assigning a copy of this playlist with a new
     * currentIndex.
     */
    var playlist: Playlist?
    var lightMode: Boolean
    var theme: ArdPlayerThemeOverride?

    var audioContextMenu: ContextMenu?

    @Deprecated("Use the exploded separate event handlers!", level = DeprecationLevel.ERROR)
    val playerEventHandler: ArdPlayerEventHandler?

    fun setPlayerEventHandler(value: ArdPlayerEventHandler?)
    /**
     * These separate handlers replace playerEventHandler; its ERROR-level deprecation turns any
     * use of it into a compile error.
     */
    fun setPlayerCallbackHandler(handler: ARDPlayerCallbackHandler?)
    fun setPlayerContentCallbackHandler(handler: ARDPlayerContentCallbackHandler?)
    fun setPlayerContextHandler(handler: ARDPlayerContextHandler?)
    fun setPlayerPlaylistHandler(handler: ARDPlayerPlaylistHandler?)
    fun setPlayerSettingsHandler(handler: ARDPlayerSettingsHandler?)

    fun setConfig(playerConfig: PlayerConfig?, mediaCollection: MediaCollection?)
    fun setPlayerConfig(playerConfig: PlayerConfig?)
    fun setMediaCollection(mediaCollection: MediaCollection?)
    fun openRadioEPGSheetForConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection)

    /**
     * The media session's transport controls call play, pause, stop and seekTo directly.
     */
    fun play()
    fun pause()
    fun stop()
    fun resume()
    /**
     * Takes seconds, which is why the media session divides its millisecond positions by 1000
     * before calling it.
     */
    fun seekTo(second: Double)
    fun seekToAndPlay(second: Double)
    fun seekByInterval(forward: Boolean)
    fun seekToAndPlayClip(clipType: SeekableClipType)
    fun seekToLive()
    fun setPlaybackRate(rate: PlaybackRate)
    fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval)
    fun setFullscreen(fullscreen: Boolean)
    fun setIsPip(pipActive: Boolean)
    fun showControls()
    fun hideControls()
    fun setForceUIHidden(flag: Boolean)
    fun setForceButtonHidden(buttonId: String, flag: Boolean)
    fun setForceControlsVisible(showControlsWithoutPlay: Boolean)
    fun updateSettings(forMediaType: MediaType, data: SettingsStorage)
    fun sendEvent(event: ExternalArdPlayerEvent)
    fun requestViewFocus()
    fun destroy()
}
