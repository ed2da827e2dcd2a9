package de.briritra.ardplayer.lib

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.SettingsStorage
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.encodeToString

abstract class AbstractArdPlayer<V : View>(context: Context) : FrameLayout(context), ArdPlayerPublicInterface, ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback, LifecycleEventObserver, DefaultLifecycleObserver {

    companion object {
        /**
         * Formats a colour int as "r, g, b"; opaque red gives "255, 0, 0".
         */
        private val rgbString = { c: Int -> "${Color.red(c)}, ${Color.green(c)}, ${Color.blue(c)}" }
    }

    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    private var commandBuffer: MutableList<Pair<String, String>>? = null
    private var foregroundService: ArdPlayerService? = null
    private var webViewReady = false
    private var isResumed = true

    private val state = ArdPlayerMutableStateFlow()

    /**
     * Commands run only once the WebView is ready and the player reports initialised. Before that
     * they are queued in commandBuffer in call order, and the list is created on first use. params
     * is pasted verbatim as the JS argument list, so callers must pass valid JS literals, such as
     * the quoted buttonId in setForceButtonHidden.
     */
    private fun runPlayerCommand(command: String, params: String = "") {
        if (this.webViewReady && this.state.isInitialised.value) {
            // The JS try/catch keeps a missing method or a throwing call from surfacing in Kotlin.
            // Failures only reach the console.
            this.webView.evaluateJavascript(
                "try { if (jsPlayer) jsPlayer.$command($params) } catch (e) { console.error(\"runPlayerCommand $command\", e)}",
                null
            )
        } else {
            if (this.commandBuffer != null) {
                this.commandBuffer!!.add(Pair(command, params))
            } else {
                this.commandBuffer = mutableListOf(Pair(command, params))
            }

            // Once webViewReady is true, the only remaining reason for buffering is that the
            // player is not yet initialised.
            Log.v(
                "[APlayer]",
                "${if (this.webViewReady) "not yet initialised" else "webview not ready"}, buffered player command $command($params) -> ${this.commandBuffer}"
            )
        }
    }

    internal fun sendPlayerEvent(eventPayload: String) {
        Log.v("[APlayer][SendEvent]", eventPayload)
        // Posted to the main looper so runPlayerCommand and its WebView access run on the UI
        // thread, whichever thread sends the event.
        this.uiHandler.post {
            runPlayerCommand(
                "sendEvent", eventPayload
            )
        }
    }

    override fun sendEvent(event: ExternalArdPlayerEvent) {
        this.sendPlayerEvent(event.encode())
    }

    internal fun sendEvent(event: InternalArdPlayerEvent) {
        this.sendPlayerEvent(event.encode())
    }

    protected fun dispatchVideoEvent(event: String, payload: String?) {
        Log.d("[APlayer]", "injecting event $event -> $payload")

        // Unlike player commands, video events are dropped rather than buffered while the WebView
        // is not ready. event is inserted unquoted, so it must already be a JS expression; a null
        // payload becomes JS null.
        if (this.webViewReady) {
            this.webView.evaluateJavascript(
                """try {
                    window.jsController.videoEventDispatcher($event, ${payload ?: "null"})
                } catch (e) {
                    window.console.error("inject event $event", e)
                }""".trimIndent(), null
            )
        }
    }

    internal val isShowingError
        get() = state.isShowingError.value

    override val isConfigured
        get() = state.isConfigured.value

    override val isInitialised
        get() = state.isInitialised.value

    override val isPlaying
        get() = state.isPlaying.value

    override val isAtEnd
        get() = state.isAtEnd.value

    override val isBuffering
        get() = state.isBuffering.value

    override val isAudio
        get() = state.isAudio.value

    override val isFullscreen
        get() = state.isFullscreen.value

    override val isRemotePlayback
        get() = state.isRemotePlayback.value

    override val currentTime
        get() = state.currentTime.value

    override val duration
        get() = state.duration.value

    override var playlist: Playlist?
        get() = state.playlist.value
        set(value) {
            state.playlist.value = value
        }

    override var lightMode: Boolean
        get() = state.lightMode.value
        set(value) {
            state.lightMode.value = value
        }

    override var theme: ArdPlayerThemeOverride?
        get() = state.theme.value
        set(value) {
            state.theme.value = value
        }

    override var isLive: Boolean
        get() = state.isLive.value
        internal set(value) {
            state.isLive.value = value
        }

    override var isCasting: Boolean
        get() = state.isCasting.value
        internal set(value) {
            state.isCasting.value = value
        }

    override fun updateSettings(forMediaType: MediaType, data: SettingsStorage) {
        // Settings updates are dropped, not buffered, while the WebView is not ready.
        if (this.webViewReady) {
            // Posted to the UI thread so settings updates reach the WebView one after another.
            this.uiHandler.post {
                webView.evaluateJavascript("try { ardplayer.SettingsStorageSync.updateSettings('${format.encodeToString(forMediaType)}', ${format.encodeToString(data)}) } catch (e) { console.error(\"updateSettings\", e)}", null)
            }
        }
    }

    override fun play() {
        this.runPlayerCommand("play")
    }

    override fun pause() {
        this.runPlayerCommand("pause")
    }

    override fun stop() {
        this.runPlayerCommand("stop")
        // stopForeground runs immediately, even when the stop command itself is still buffered.
        this.stopForeground()
    }

    override fun resume() {
        this.runPlayerCommand("resume")
    }

    override fun setFullscreen(fullscreen: Boolean) {
        this.runPlayerCommand("setFullscreen", fullscreen.toString())
    }

    override fun setIsPip(pipActive: Boolean) {
        this.runPlayerCommand("setIsPip", pipActive.toString())
    }

    override fun showControls() {
        this.runPlayerCommand("viewCtrl.setOver")
    }

    override fun hideControls() {
        this.runPlayerCommand("viewCtrl.setOut")
    }

    override fun setForceUIHidden(flag: Boolean) {
        this.runPlayerCommand("setForceUIHidden", flag.toString())
    }

    override fun setForceButtonHidden(buttonId: String, flag: Boolean) {
        this.runPlayerCommand("setForceButtonHidden", "\"$buttonId\", $flag")
    }

    /**
     * Set playback rate
     */
    override fun setPlaybackRate(rate: PlaybackRate) {
        this.runPlayerCommand("setPlaybackRate", rate.rate.toString())
    }

    /**
     * Set seek intervals
     */
    override fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval) {
        this.runPlayerCommand(
            "setSeekIntervals",
            "${forward.interval}, ${backward.interval}"
        )
    }

    override fun seekTo(second: Double) {
        this.runPlayerCommand("seekTo", second.toString())
    }

    override fun seekToAndPlay(second: Double) {
        this.runPlayerCommand("seekToAndPlay", second.toString())
    }

    override fun seekByInterval(forward: Boolean) {
        this.runPlayerCommand("seekByInterval", forward.toString())
    }

    override fun seekToAndPlayClip(clipType: SeekableClipType) {
        // Looks up the jump-mark addon to play the clip, falling back to plain play if it is not available.
        Log.i("[APlayer]", "seekToAndPlay $clipType")
        this.runPlayerCommand(
            "withExecutionContext",
            """{type: 'api', initiator: 'seekToAndPlayClip(${clipType.serialName})'},
         () => {
            jsPlayer._findAddon('AddonSprungmarken').then(addon => {
                addon.seekToAndPlayClip('${clipType.serialName}')
            }).catch(() => {
                jsPlayer.play()
            })
        }""".trimIndent()
        )
    }

    override fun seekToLive() {
        this.runPlayerCommand("seekToLive")
    }

    internal fun setPlaybackRate(rate: Double) {
        this.runPlayerCommand("setPlaybackRate", rate.toString())
    }

    // Back presses are only forwarded to the core player when it will handle the back navigation itself.
    val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            this@AbstractArdPlayer.navigateBack()
        }
    }

    /**
     * Returns true only when the back press was sent to the player as an event.
     */
    fun navigateBack() : Boolean {
        return if (this@AbstractArdPlayer.state.willHandleBackNav) {
            this@AbstractArdPlayer.sendPlayerEvent("{type: 'NavControl.backPressed'}")
            true
        } else {
            false
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Switches on targetState, so ON_PAUSE (target STARTED) already counts as background. Only
        // RESUMED turns the redirect off.
        when (event.targetState) {
            Lifecycle.State.RESUMED -> {
                // webView is lateinit, and lifecycle events can arrive before it is assigned.
                if (this::webView.isInitialized) {
                    this.uiHandler.post {
                        this.webView.evaluateJavascript("window.NativeTimeouts.useRedirect = false") {
                            Log.i("[APlayer]", "lifecycle: foreground")
                        }
                    }
                }
            }
            Lifecycle.State.STARTED,
            Lifecycle.State.CREATED,
            Lifecycle.State.INITIALIZED,
            Lifecycle.State.DESTROYED -> {
                if (this::webView.isInitialized) {
                    this.uiHandler.post {
                        this.webView.evaluateJavascript("window.NativeTimeouts.useRedirect = true") {
                            Log.i("[APlayer]", "lifecycle: background")
                        }
                    }
                }
            }
        }
    }

    fun onStop() {
        // isResumed makes a repeated onStop a no-op until the next onStart.
        if (!this.isResumed || !this::webView.isInitialized) {
            Log.i("[APlayer]", "ignoring onStop - not currently active")
        } else {
            // Cast sessions and an active foreground service keep playing, so pausing, media
            // session deactivation and WebView suspension are all skipped.
            if (this.isRemotePlayback || this.foregroundService?.isActive == true) {
                Log.i("[APlayer]", "ignoring onStop - active service or cast session")
            } else {
                Log.i("[APlayer]", "onStop")
                // The pause command is issued before the JS timers and the WebView are paused.
                this.pause()
                this.uiHandler.post {
                    this.mediaSession.deactivate()
                }

                this.onStopImpl()
                this.webView.evaluateJavascript(
                    "try { ardplayer.Player.pauseTimers() } catch (e) {console.error(e) }",
                    null
                )
                this.webView.onPause()
            }
        }

        // Cleared even when the stop was ignored, so the next onStop stays ignored until onStart
        // runs.
        this.isResumed = false
    }

    fun onStart() {
        if (this::webView.isInitialized) {
            Log.i("[APlayer]", "onStart")
            // The WebView is resumed before the JS timer resume is evaluated in it.
            this.webView.onResume()
            this.webView.evaluateJavascript(
                "try { ardplayer.Player.resumeTimers() } catch (e) {console.error(e) }",
                null
            )

            this.onStartImpl()
        }

        // Set even without a WebView, so an onStop after this call is treated as active.
        this.isResumed = true
    }

    override fun setMediaCollection(mediaCollection: MediaCollection?) {
        Log.v("[APlayer]", "setMediaCollection - non-null? ${mediaCollection != null}")
        if (this.state.mc.value == mediaCollection) return  // skip if nothing changed
        this.state.mc.value = mediaCollection

        // Configured means both the media collection and the player config are non-null.
        this.state.isConfigured.value = !(this.state.mc.value == null || this.state.pc.value == null)
        this.applyPlayerConfig()
    }

    override fun setPlayerConfig(playerConfig: PlayerConfig?) {
        Log.v("[APlayer]", "setPlayerConfig - non-null? ${playerConfig != null}")
        if (this.state.pc.value == playerConfig) return  // skip if nothing changed
        this.state.pc.value = playerConfig

        this.state.isConfigured.value = !(this.state.mc.value == null || this.state.pc.value == null)
        this.applyPlayerConfig()
    }

    // Sets both values at once so the configuration is applied only a single time.
    override fun setConfig(playerConfig: PlayerConfig?, mediaCollection: MediaCollection?) {
        Log.v(
            "[APlayer]",
            "setConfig - non-null? pc: ${playerConfig != null}, mc: ${mediaCollection != null}"
        )
        // Returns only when both values are unchanged; if either differs, both are written and the
        // config is applied once.
        if (this.state.mc.value == mediaCollection && this.state.pc.value == playerConfig) return  // skip if nothing changed

        this.state.pc.value = playerConfig
        this.state.mc.value = mediaCollection

        this.state.isConfigured.value = !(this.state.mc.value == null || this.state.pc.value == null)
        this.applyPlayerConfig()
    }

    private var shardPC: PlayerConfig? = null
    private var shardMC: MediaCollection? = null

    private fun setShardConfig(
        playerConfig: PlayerConfig, mediaCollection: MediaCollection, thenPerform: String
    ) {
        Log.v("[APlayer]", "setShardConfig")
        // Without a base config, the current pc and mc are kept where present, falling back to the
        // shard values. Stopping afterwards ensures the base config is not left playing. stop also
        // ends the foreground service.
        if (!this.isConfigured) {
            Log.v("[APlayer]", "setShardConfig => set base config")
            this.setConfig(this.pc ?: playerConfig, this.mc ?: mediaCollection)
            this.stop()
        }

        // The shard values are kept separately, so the base config set above is not overwritten.
        this.shardPC = playerConfig
        this.shardMC = mediaCollection

        this.uiHandler.post {
            // thenPerform is inserted as raw JS. The command goes through runPlayerCommand, so it
            // waits in the buffer until the player is initialised.
            runPlayerCommand(
                "withExecutionContext",
                "{type: 'other', initiator: 'native-shard'}, () => { jsPlayer._shardWithConfig(${
                    format.encodeToString(
                        playerConfig
                    )
                }, ${format.encodeToString(mediaCollection)}, $thenPerform)}"
            )
        }
    }
}
