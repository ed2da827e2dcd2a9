package de.briritra.ardplayer.lib

import android.content.Context
import android.media.session.PlaybackState
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.coroutineScope
import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory
import de.briritra.ardplayer.lib.jsinterface.TrackingDelegates
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import kotlin.properties.ReadWriteProperty
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base FrameLayout for the player, generic over the view type V that createLocalPlaybackView
 * returns, and observing a lifecycle to drive its state collectors.
 */
abstract class AbstractArdPlayer<V : View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes),
    ArdPlayerPublicInterface, ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback, LifecycleEventObserver, DefaultLifecycleObserver {


    private inner class ArdPlayerMutableStateFlow {
        val isInitialised = MutableStateFlow(false)
        val isShowingError = MutableStateFlow(false)
        val isPlaying = MutableStateFlow(false)
        val isAtEnd = MutableStateFlow(false)
        val isBuffering = MutableStateFlow(false)
        val isLive = MutableStateFlow(false)
        val isAudio = MutableStateFlow(false)
        val isFullscreen = MutableStateFlow(false)
        val isRemotePlayback = MutableStateFlow(false)
        val currentTime = MutableStateFlow(0.0)
        val duration = MutableStateFlow(0.0)
        val mc = MutableStateFlow<MediaCollection?>(null)
        val pc = MutableStateFlow<PlayerConfig?>(null)
        val isConfigured = MutableStateFlow(false)
        val isCasting = MutableStateFlow(false)
        /**
         * The collector runs in the lifecycle coroutine scope, so it stops when that scope is
         * cancelled. The back-press handling follows every playlist change, and a null playlist
         * disables it.
         */
        val playlist = MutableStateFlow<Playlist?>(null).also { flow ->
            lifecycle.coroutineScope.launch {
                flow.collect { playlist ->
                    willHandleBackNav = playlist?.shouldWillHandleBackNav == true
                }
            }
        }
        val lightMode = MutableStateFlow(false).also { flow ->
            lifecycle.coroutineScope.launch {
                flow.collect {
                    // The JS call runs on jsExecutionScope, not on the collecting scope. Because a
                    // StateFlow replays its current value, the initial false also reaches the JS
                    // player once collection starts.
                    jsExecutionScope.launch {
                        jsPlayer.setLightModeFromNative(it)
                    }
                }
            }
        }
        val theme = MutableStateFlow<ArdPlayerThemeOverride?>(null).also { flow ->
            lifecycle.coroutineScope.launch {
                flow.collect {
                    jsExecutionScope.launch {
                        jsPlayer.setThemeFromNative(it?.toJsObject() ?: "")
                    }
                }
            }
        }

        // Derives the media session skip direction from the step between the old and new playlist index
        var lastPlaylistIndex: Int? = null
            set(value) {
                // The old index is compared before it is overwritten. For example, 3 to 4 gives
                // SKIPPING_TO_NEXT, 3 to 2 gives SKIPPING_TO_PREVIOUS, and 3 to 7 or 3 to 3 gives
                // SKIPPING_TO_QUEUE_ITEM. If either index is null, no change state is recorded.
                playlistChangeState = if(lastPlaylistIndex != null && value != null) {
                    when {
                        value - 1 == lastPlaylistIndex!! -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_NEXT
                        value + 1 == lastPlaylistIndex!! -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_PREVIOUS
                        else -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_QUEUE_ITEM
                    }
                } else null
                // This must stay after the comparison, or both sides would hold the new index.
                field = value
            }

        private var playlistChangeState: ArdPlayerMediaSessionImpl.State? = null

        var willHandleBackNav = false
            set(value) {
                field = value
                // The back-press callback is enabled only while the playlist asks for it.
                onBackPressedCallback.isEnabled = value
            }


        fun updateMediaSession(isPlayingChanged: Boolean) {
            // Branch order sets precedence: an error beats everything, and once initialised,
            // buffering beats end-of-media, which beats playing.
            val playbackState = when {
                isShowingError.value -> ArdPlayerMediaSessionImpl.State.ERROR
                isInitialised.value -> when {
                    isBuffering.value -> ArdPlayerMediaSessionImpl.State.BUFFERING
                    isAtEnd.value -> ArdPlayerMediaSessionImpl.State.STOPPED
                    isPlaying.value -> ArdPlayerMediaSessionImpl.State.PLAYING
                    else -> ArdPlayerMediaSessionImpl.State.PAUSED
                }
                // When configured but not yet initialised, a pending skip direction is reported
                // instead of plain buffering.
                isConfigured.value -> playlistChangeState ?: ArdPlayerMediaSessionImpl.State.BUFFERING
                else -> ArdPlayerMediaSessionImpl.State.NONE
            }

            // Seconds become milliseconds with truncation, so 12.3456 s gives 12345 ms.
            mediaSession.setDuration((duration.value * 1000).toLong())
            // The position is reported as unknown on error and before initialisation.
            val currentTimeMS = when {
                isShowingError.value -> PlaybackState.PLAYBACK_POSITION_UNKNOWN
                isInitialised.value -> (currentTime.value * 1000).toLong()
                else -> PlaybackState.PLAYBACK_POSITION_UNKNOWN
            }

            mediaSession.setState(
                playbackState,
                currentTimeMS,
                currentMediaElement?.playbackSpeed ?: 1f,
                isPlayingChanged
            )

        }
    }

    private val trackingDelegate = TrackingDelegates()
    /**
     * This must be assigned before any ArdPlayerStateFlow is created, because that class reads it
     * during construction.
     */
    private lateinit var state: ArdPlayerMutableStateFlow



    @Suppress("MemberVisibilityCanBePrivate")
    inner class ArdPlayerStateFlow : ArdPlayerViewModelInterface {
        override val isPlaying = state.isPlaying.asStateFlow()
        override val isLive = state.isLive.asStateFlow()
        override val isAudio = state.isAudio.asStateFlow()
        override val currentTime = state.currentTime.asStateFlow()
        override val duration = state.duration.asStateFlow()
        override val mc = state.mc.asStateFlow()
        override val pc = state.pc.asStateFlow()
        /**
         * isConfigured, playlist, lightMode and theme hand out the backing flows themselves rather
         * than asStateFlow views.
         */
        override val isConfigured = state.isConfigured
        override val isInitialised = state.isInitialised.asStateFlow()
        override val isShowingError = state.isShowingError.asStateFlow()
        override val isBuffering = state.isBuffering.asStateFlow()
        override val isAtEnd = state.isAtEnd.asStateFlow()
        override val isFullscreen = state.isFullscreen.asStateFlow()
        override val isCasting = state.isCasting.asStateFlow()
        override val isRemotePlayback = state.isRemotePlayback.asStateFlow()
        override val playlist = state.playlist
        override val lightMode = state.lightMode
        override val theme = state.theme
    }


    override fun openRadioEPGSheetForConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection) {
        // The script opens the radioShows bottom sheet. The shard is discarded when the dialog
        // closes or when the addon lookup fails.
        setShardConfig(playerConfig, mediaCollection, """
            (shard) => {
                shard._findAddon('AddonSprungmarken').then(addon => {
                    addon.bottomSheet.reveal(addon, 'radioShows')
                    shard.addEventListener('dialog_close', () => {
                        jsPlayer.withExecutionContext({type: 'other', initiator: 'native'}, () => {
                            jsPlayer._discardShard()
                        })
                    })
                }).catch(() => {
                    jsPlayer.withExecutionContext({type: 'other', initiator: 'native'}, () => {
                        jsPlayer._discardShard()
                    })
                })
            }
        """.trimIndent())
    }

    abstract fun finishDestroyCommunication()

    protected open fun finalizeLayout(context: Context, ) {}

    protected abstract fun createLocalPlaybackView(context: Context): V

    protected abstract fun handleJsPlayerEvent(event: ArdPlayerEvent)

    companion object


    internal abstract fun onStartImpl()
    internal abstract fun onStopImpl()

    /**
     * The tracker factories are stored in trackingDelegate, so reads always reflect the last
     * assignment there.
     */
    override var trackerFactoryATI: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>
        get() = trackingDelegate.atiDelegateFactory
        set(value) {
            trackingDelegate.atiDelegateFactory = value
        }

    override var trackerFactoryAGF: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>
        get() = trackingDelegate.agfDelegateFactory
        set(value) {
            trackingDelegate.agfDelegateFactory = value
        }

    override var trackerFactoryPiano: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>
        get() = trackingDelegate.pianoDelegateFactory
        set(value) {
            trackingDelegate.pianoDelegateFactory = value
        }


    override val playbackAnalyticsManager: PlaybackAnalyticsManager

    /**
     * Reading layoutController or audioContextMenu before its delegate is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layoutControllerDelegate: ReadWriteProperty<AbstractArdPlayer<V>, ArdPlayerLayoutController>
    override var layoutController: ArdPlayerLayoutController
        get(): ArdPlayerLayoutController = layoutControllerDelegate.getValue(this, ::layoutController)
        set(value) { layoutControllerDelegate.setValue(this, ::layoutController, value) }

    private lateinit var audioContextMenuDelegate: ReadWriteProperty<AbstractArdPlayer<V>, ContextMenu>
    override var audioContextMenu: ContextMenu
        get(): ContextMenu = audioContextMenuDelegate.getValue(this, ::audioContextMenu)
        set(value) { audioContextMenuDelegate.setValue(this, ::audioContextMenu, value) }

    private lateinit var viewModelDataDelegate: Lazy<ArdPlayerViewModelInterface>
    val viewModelData: ArdPlayerViewModelInterface
        get() = viewModelDataDelegate.value

}
