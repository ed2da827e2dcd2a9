/*
 * Provides an abstract Android view model that exposes one ExoArdPlayer instance. The player's
 * view-model data is delegated wholesale, properties forward through property references, and each
 * API call forwards to the same method on the player. It also owns a cast route manager, created
 * and destroyed by the useChromecast flag, and a layout sheet state that starts hidden. Subclasses
 * must implement onCleared and decide there whether the player is released.
 */
package de.briritra.ardplayer.lib

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.SettingsStorage
import de.briritra.ardplayer.lib.utils.SideEffectMutableStateFlow
import de.briritra.ardplayer.lib.utils.isTV

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The delegate for ArdPlayerViewModelInterface is read from playerInstance once, at construction,
 * so later replacing viewModelData on the player does not redirect these members.
 */
@UnstableArdPlayerAPI
abstract class ArdPlayerAbstractViewModel(
    application: Application,
    val playerInstance: ExoArdPlayer
) : AndroidViewModel(application),
    ArdPlayerLayoutControllerHolder,
    ArdPlayerViewModelInterface by playerInstance.viewModelData,
    ArdPlayerApiInterface,
    ArdPlayerTrackingInterface {

    /**
     * Null while casting is off; only the useChromecast side effect sets or clears it.
     */
    internal var mediaRouter: CastMenuMediaRouterManager? = null

    /**
     * Resolved on first access and cached, so the device check runs at most once per view model.
     */
    val isTV by lazy {
        application.isTV
    }

    /**
     * On true a cast manager is created only if none exists, so repeated true values reuse one
     * instance. On false it is destroyed and dropped, so a later true builds a fresh one. It runs
     * in the process lifecycle scope, which outlives this view model.
     */
    val useChromecast = SideEffectMutableStateFlow(false) { _, it ->
        if (it) {
            if (null == mediaRouter) {
                mediaRouter = CastMenuMediaRouterManager(
                    playerInstance,
                    ProcessLifecycleOwner.get().lifecycleScope,
                    application
                )
            }
        } else {
            mediaRouter?.destroy()
            mediaRouter = null
        }
    }

    /**
     * Layout sheet state, starting hidden and visible only inside the library.
     */
    internal val sheetState = MutableStateFlow(ArdPlayerLayoutState.HIDDEN)

    @UnstableArdPlayerAPI
    override fun destroy() {
        // Only the player is torn down here; mediaRouter is released separately, by setting
        // useChromecast to false.
        playerInstance.destroy()
    }

    @UnstableArdPlayerAPI
    override var audioContextMenu by playerInstance::audioContextMenu

    @UnstableArdPlayerAPI
    override val mediaSession: ArdPlayerMediaSession
        get() = playerInstance.mediaSession

    override var layoutController by playerInstance::layoutController

    @UnstableArdPlayerAPI
    override val playbackAnalyticsManager: PlaybackAnalyticsManager
        get() = playerInstance.playbackAnalyticsManager

    override var trackerFactoryAGF by playerInstance::trackerFactoryAGF
    override var trackerFactoryATI by playerInstance::trackerFactoryATI
    override var trackerFactoryPiano by playerInstance::trackerFactoryPiano

    override fun hideControls() {
        playerInstance.hideControls()
    }

    /**
     * Re-declared abstract so each subclass must state what clearing does; a subclass that shares
     * its player with a longer-lived owner can leave it empty.
     */
    abstract override fun onCleared()

    @UnstableArdPlayerAPI
    override fun openRadioEPGSheetForConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection) {
        playerInstance.openRadioEPGSheetForConfig(playerConfig, mediaCollection)
    }

    override fun pause() {
        playerInstance.pause()
    }

    override fun play() {
        playerInstance.play()
    }

    override fun requestViewFocus() {
        playerInstance.requestViewFocus()
    }

    @UnstableArdPlayerAPI
    override fun resume() {
        playerInstance.resume()
    }

    @UnstableArdPlayerAPI
    override fun seekByInterval(forward: Boolean) {
        playerInstance.seekByInterval(forward)
    }

    /**
     * Positions are seconds as Double, so fractional values pass to the player unchanged.
     */
    override fun seekTo(second: Double) {
        playerInstance.seekTo(second)
    }

    override fun seekToAndPlay(second: Double) {
        playerInstance.seekToAndPlay(second)
    }

    @UnstableArdPlayerAPI
    override fun seekToAndPlayClip(clipType: SeekableClipType) {
        playerInstance.seekToAndPlayClip(clipType)
    }

    @UnstableArdPlayerAPI
    override fun seekToLive() {
        playerInstance.seekToLive()
    }

    override fun sendEvent(event: ExternalArdPlayerEvent) {
        playerInstance.sendEvent(event)
    }

    @UnstableArdPlayerAPI
    override fun setConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection) {
        playerInstance.setConfig(playerConfig, mediaCollection)
    }

    @UnstableArdPlayerAPI
    override fun setForceButtonHidden(buttonId: String, flag: Boolean) {
        playerInstance.setForceButtonHidden(buttonId, flag)
    }

    @UnstableArdPlayerAPI
    override fun setForceControlsVisible(force: Boolean) {
        playerInstance.setForceControlsVisible(force)
    }

    @UnstableArdPlayerAPI
    override fun setForceUIHidden(flag: Boolean) {
        playerInstance.setForceUIHidden(flag)
    }

    override fun setFullscreen(fullscreen: Boolean) {
        playerInstance.setFullscreen(fullscreen)
    }

    @UnstableArdPlayerAPI
    override fun setIsPip(pipActive: Boolean) {
        playerInstance.setIsPip(pipActive)
    }

    @UnstableArdPlayerAPI
    override fun setMediaCollection(mediaCollection: MediaCollection) {
        playerInstance.setMediaCollection(mediaCollection)
    }

    override fun setPlaybackRate(rate: PlaybackRate) {
        playerInstance.setPlaybackRate(rate)
    }

    @UnstableArdPlayerAPI
    override fun setPlayerConfig(playerConfig: PlayerConfig) {
        playerInstance.setPlayerConfig(playerConfig)
    }

    override fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval) {
        playerInstance.setSeekIntervals(forward, backward)
    }

    @UnstableArdPlayerAPI
    override fun showControls() {
        playerInstance.showControls()
    }

    @UnstableArdPlayerAPI
    override fun stop() {
        playerInstance.stop()
    }

    @UnstableArdPlayerAPI
    override fun updateSettings(forMediaType: MediaType, data: SettingsStorage) {
        playerInstance.updateSettings(forMediaType, data)
    }
}
