package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.SettingsStorage

/**
 * Control surface for callers, marked with the opt-in annotation. The view models here implement
 * it by forwarding each call to ExoArdPlayer.
 */
@UnstableArdPlayerAPI
interface ArdPlayerApiInterface {

    fun destroy()

    var audioContextMenu: ContextMenu?
    val mediaSession: ArdPlayerMediaSession
    /**
     * These members have no body, so they are abstract despite `open` and every implementer must
     * supply them.
     */
    open fun hideControls()

    @UnstableArdPlayerAPI
    open fun openRadioEPGSheetForConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection)
    open fun pause()
    open fun play()
    open fun requestViewFocus()

    @UnstableArdPlayerAPI
    open fun resume()

    @UnstableArdPlayerAPI
    open fun seekByInterval(forward: Boolean)

    /**
     * Position is given in seconds as a Double, so fractional seconds are allowed.
     */
    open fun seekTo(second: Double)
    open fun seekToAndPlay(second: Double)

    @UnstableArdPlayerAPI
    open fun seekToAndPlayClip(clipType: SeekableClipType)

    @UnstableArdPlayerAPI
    open fun seekToLive()

    open fun sendEvent(event: ExternalArdPlayerEvent)

    @UnstableArdPlayerAPI
    open fun setConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection)

    @UnstableArdPlayerAPI
    open fun setForceButtonHidden(buttonId: String, flag: Boolean)

    @UnstableArdPlayerAPI
    open fun setForceControlsVisible(force: Boolean)

    @UnstableArdPlayerAPI
    open fun setForceUIHidden(flag: Boolean)

    open fun setFullscreen(fullscreen: Boolean)
    open fun setIsPip(pipActive: Boolean)

    @UnstableArdPlayerAPI
    open fun setMediaCollection(mediaCollection: MediaCollection)

    open fun setPlaybackRate(rate: PlaybackRate)

    @UnstableArdPlayerAPI
    open fun setPlayerConfig(playerConfig: PlayerConfig)

    open fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval)

    @UnstableArdPlayerAPI
    open fun showControls()

    @UnstableArdPlayerAPI
    open fun stop()

    @UnstableArdPlayerAPI
    open fun updateSettings(forMediaType: MediaType, data: SettingsStorage)
}
