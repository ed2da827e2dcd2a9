/*
 * Defines the control surface of the player: teardown, playback and seeking, configuration, UI
 * visibility, settings and event dispatch. The whole interface is marked unstable, and several
 * members carry the marker again individually.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.SettingsStorage

@UnstableArdPlayerAPI
interface ArdPlayerApiInterface {

    /**
     * ArdPlayerAbstractViewModel implements this by forwarding to its player instance's destroy.
     */
    fun destroy()

    /**
     * Read-write and nullable, so implementers must accept the menu being replaced or cleared.
     */
    var audioContextMenu: ContextMenu?
    val mediaSession: ArdPlayerMediaSession
    fun hideControls()

    @UnstableArdPlayerAPI
    fun openRadioEPGSheetForConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection)
    fun pause()
    fun play()
    fun requestViewFocus()

    @UnstableArdPlayerAPI
    fun resume()

    @UnstableArdPlayerAPI
    fun seekByInterval(forward: Boolean)

    /**
     * Targets are in seconds as Double; seekToAndPlay takes the same unit.
     */
    fun seekTo(second: Double)
    fun seekToAndPlay(second: Double)

    @UnstableArdPlayerAPI
    fun seekToAndPlayClip(clipType: SeekableClipType)

    @UnstableArdPlayerAPI
    fun seekToLive()

    /**
     * Accepts events from outside the player; ArdPlayerAbstractViewModel passes them unchanged to
     * the player.
     */
    fun sendEvent(event: ExternalArdPlayerEvent)

    @UnstableArdPlayerAPI
    fun setConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection)

    @UnstableArdPlayerAPI
    fun setForceButtonHidden(buttonId: String, flag: Boolean)

    @UnstableArdPlayerAPI
    fun setForceControlsVisible(force: Boolean)

    @UnstableArdPlayerAPI
    fun setForceUIHidden(flag: Boolean)

    fun setFullscreen(fullscreen: Boolean)
    fun setIsPip(pipActive: Boolean)

    @UnstableArdPlayerAPI
    fun setMediaCollection(mediaCollection: MediaCollection)

    fun setPlaybackRate(rate: PlaybackRate)

    @UnstableArdPlayerAPI
    fun setPlayerConfig(playerConfig: PlayerConfig)

    /**
     * Forward and backward steps are set independently of each other.
     */
    fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval)

    @UnstableArdPlayerAPI
    fun showControls()

    @UnstableArdPlayerAPI
    fun stop()

    @UnstableArdPlayerAPI
    fun updateSettings(forMediaType: MediaType, data: SettingsStorage)
}
