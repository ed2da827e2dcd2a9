/*
 * Embeds a web-based media player in a native view: a WebView loads a bundled player page chosen
 * by the installed WebView's Chrome major version, while a subclass supplies the native playback
 * view and the media elements the page drives. Native calls become scripts run through
 * evaluateJavascript, and they are buffered until the page reports isInitialised. The page answers
 * through the "controller" interface with state flags, events and lock releases. Create,
 * reconfigure and dispose rounds are serialized by two semaphores that are taken on worker threads
 * and released by the page scripts. Page state fills ArdPlayerMutableStateFlow, which feeds the
 * media session, back handling, theme and the weakly held host handlers.
 */
package de.briritra.ardplayer.lib

import android.app.Activity
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Color
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.os.postDelayed
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.coroutineScope
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.ArdPlayerColors.*
import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.compose.displayListStyleAudio
import de.briritra.ardplayer.lib.compose.displayListStyleVideo
import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory
import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.jsinterface.TrackingDelegates
import de.briritra.ardplayer.lib.model.ContentEvent
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.EPGData
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.SettingsStorage
import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate
import de.briritra.ardplayer.lib.model.encodeEvent
import de.briritra.ardplayer.lib.model.format
import de.briritra.ardplayer.lib.utils.ArdPlayerToast
import de.briritra.ardplayer.lib.utils.Haptics
import de.briritra.ardplayer.lib.utils.ardPlayerToast
import de.briritra.ardplayer.lib.utils.changeRequiresPlayerReset
import de.briritra.ardplayer.lib.utils.currentMediaVolume
import de.briritra.ardplayer.lib.utils.isCoreSupportedMediaKey
import de.briritra.ardplayer.lib.utils.isLazyInitialized
import de.briritra.ardplayer.lib.utils.isTV
import de.briritra.ardplayer.lib.utils.lazyOnUIThread
import de.briritra.ardplayer.lib.utils.pxDpInt
import de.briritra.ardplayer.lib.utils.removeRequiresPlaybackStop
import de.briritra.ardplayer.lib.utils.setMediaVolume
import de.briritra.ardplayer.lib.utils.weakReference
import java.io.IOException
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Abstract player view whose type V is the subclass's native playback view.
 * createLocalPlaybackView creates it, and it is kept behind the WebView at child index 0. The
 * class observes the process lifecycle through both observer interfaces and receives the sticky
 * audio sheet's slide progress through onSlide.
 */
@Suppress("LeakingThis", "ClickableViewAccessibility")
abstract class AbstractArdPlayer<V : View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes),
    ArdPlayerPublicInterface, ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback, LifecycleEventObserver, DefaultLifecycleObserver {

    companion object {
        private const val TAG = "APlayer"
        private const val LOG_TAG = "[APlayer]"

        /**
         * Formats a color int as "r, g, b" and drops the alpha. For example, 0xFF336699 gives "51,
         * 102, 153", which is the form passed to setDynamicColors by publishPlayerTheme.
         */
        private val rgbString = { c: Int -> "${Color.red(c)}, ${Color.green(c)}, ${Color.blue(c)}" }
    }

    /**
     * Cached sheet built lazily by the bottomSheet getter. It is cleared when the player event
     * handler changes in certain cases and in clearSheetResources; destroy only conceals it and
     * keeps the reference.
     */
    private var _bottomSheet: BottomSheet? = null
    /**
     * Activity context used for toasts, theme colors, TV focus checks and the share chooser. When
     * it is null, the share dialog is skipped, and toasts and colors fall back to the view or
     * WebView context.
     */
    private var activityContext: Context? = null

    fun setActivityContext(context: Context?) {
        this.activityContext = context
    }

    /**
     * Commands queued by runPlayerCommand while the page is not ready or not initialised, stored
     * as (method path, raw argument script) pairs in call order. It is null when nothing is
     * queued, and it is replayed and cleared when the page reports isInitialised true.
     */
    private var commandBuffer: MutableList<Pair<String, String>>? = null
    /**
     * Last element returned by createMediaElement. It is replaced, and the old one disposed,
     * whenever a different instance or null comes back.
     */
    internal var currentMediaElement: ArdPlayerMediaElement<*>? = null
    internal var foregroundService: ArdPlayerService? = null
    private var hdmiBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Remembered so that a newly created page player gets setForceControlsVisible(true) in the
     * create script.
     */
    private var isControlsForcedVisible = false
    /**
     * Set once finishDestroy has run, which turns every later finishDestroy call into a log line
     * only.
     */
    private var isDisposed = false
    /**
     * Set by destroy. instanceDisposed from the page only finishes teardown while this is true.
     */
    private var isDisposing = false
    internal var mediaRouterManager: CastMenuMediaRouterManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var playbackView: V? = null
    /**
     * Latest insets passed to applySafeInsets. The webViewReady setter applies and clears them
     * when the page first becomes ready, and a newly assigned layoutController also receives them
     * if they are still set.
     */
    private var safeInsets: Insets? = null
    /**
     * Stored sizes that getNativeViewDimensions reports to the page as "<w>x<h>" after pxDpInt.
     */
    private var shadowHeight: Int = 0
    private var shadowWidth: Int = 0
    /**
     * Configuration staged by setShardConfig. It is promoted to pc/mc on Player.SHARD_JOINED, and
     * dropped on Player.SHARD_DISCARDED or when applyPlayerConfig applies a complete
     * configuration.
     */
    private var shardMC: MediaCollection? = null
    private var shardPC: PlayerConfig? = null
    /**
     * Ensures the WebView is added only once across resetViewHierarchy calls, since that method
     * removes every other child but leaves the WebView in place.
     */
    private var webViewAdded = false
    /**
     * Read when the create script is built; false hides the fullscreen button there.
     * setAllowFullscreen changes it.
     */
    private var allowFullscreen = false

    /**
     * Becomes true from pageLoaded. Only a false-to-true change replays the stored insets and
     * applies the pending config, so setting true a second time does nothing extra.
     */
    protected var webViewReady: Boolean = false
        private set(v) {
            if (v) {
                Log.v(LOG_TAG, "webview ready")
            }
            val isReadyChanged = field != v
            field = v
            if (isReadyChanged && v) {
                safeInsets?.let { applySafeInsets(it) }
                safeInsets = null
                applyPlayerConfig()
            }
        }

    /**
     * Process-wide lifecycle, so foreground and background here follow the whole app rather than
     * one activity. Its coroutine scope also hosts every flow collector started by this class.
     */
    internal val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle
    /**
     * Starts true. onStop clears it and onStart sets it again, so the pausing work in onStop
     * happens at most once per start.
     */
    private var isResumed = true

    private val trackingDelegate = TrackingDelegates()

    /**
     * Consulted in registration order for events that have no dedicated branch in emitEvent; the
     * first interceptor returning true stops all further handling of that event.
     */
    private val eventInterceptor = mutableListOf<EventInterceptor>()

    internal fun addInterceptor(interceptor: EventInterceptor) {
        eventInterceptor.add(interceptor)
    }

    internal fun removeInterceptor(interceptor: EventInterceptor) {
        // Removes every registration equal to the interceptor, including one added more than once.
        eventInterceptor.removeAll { it == interceptor }
    }

    // Media element factories, keyed by controller name
    internal val mediaElementFactories = mutableMapOf<String, ARDPlayerMediaElementFactory>()

    /**
     * Weakly held external volume source. While it is unset, getVolume, setVolume and the initial
     * volume update fall back to the media stream of the AudioManager.
     */
    private var volumeDelegate by weakReference<ARDPlayerAudioVolumeDelegate>(null) { old, new ->
        if(old != new) {
            // The delegate stores the new value only after this listener returns, so the update
            // is sent once it is stored; otherwise the sender check below drops it.
            val volume = new?.currentMediaVolume ?: this.audioManager.currentMediaVolume
            uiHandler.post { sendVolumeUpdate(volume, new) }
        }
    }

    internal fun setVolumeDelegate(it: ARDPlayerAudioVolumeDelegate) {
        this.volumeDelegate = it
    }

    internal fun removeVolumeDelegate(it: ARDPlayerAudioVolumeDelegate) {
        // Only clears when the given delegate is the current one, so a stale delegate detaching
        // late does not remove a newer replacement.
        if(this.volumeDelegate == it) {
            this.volumeDelegate = null;
        }
    }

    /**
     * Drops updates from any delegate other than the current one; with no delegate set, only calls
     * passing null get through. A volume of exactly 0 is reported as muted, so 0.0 gives muted:
     * true and 0.4 gives muted: false.
     */
    internal fun sendVolumeUpdate(volume: Float, fromDelegate: ARDPlayerAudioVolumeDelegate?) {
        if(this.volumeDelegate == fromDelegate) {
            Log.v("[APlayer]", "send volume update $volume")
            sendPlayerEvent("{ type: 'Player.EXTERNAL_VOLUME_UPDATE', volume: $volume, muted: ${volume == 0f}, track: true }")
        }
    }

    /**
     * Created on first use on the UI thread. destroy only disposes it if it was already created,
     * so teardown never builds one just to dispose it.
     */
    override val mediaSession by lazyOnUIThread {
        ArdPlayerMediaSessionImpl(this)
    }

    /**
     * Main-thread handler. Work coming from JS bridge threads, worker threads and flow collectors
     * is posted here before it touches views, the WebView or the media session.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Started at construction. destroy quits it safely and finishDestroy quits it again.
     */
    private val backgroundThread = HandlerThread("ARDPlayerAsync").apply { start() }
    /**
     * The bridge's page events and state updates are posted here. It is bound to the main looper,
     * so work posted here runs on the main thread, in the same queue as uiHandler.
     */
    val bridgeEventHandler = Handler(Looper.getMainLooper())

    /**
     * When the handler is cleared or replaced, the cached bottom sheet must follow the new
     * fragment manager. A BottomSheetBaseImpl gets the new manager, or keeps a null manager while
     * showing, or is otherwise concealed and dropped. Any other sheet implementation is dropped
     * outright.
     */
    private var _playerEventHandler by weakReference<ArdPlayerEventHandler>(null) { old, new ->
        Log.d("[APlayer]", "replacing playerEventHandler - $new")
        if(new == null || old != new) {
            when(val bottomSheet = _bottomSheet) {
                is BottomSheetBaseImpl -> {
                    val fm = new?.provideFragmentManager()
                    if(fm != null) {
                        bottomSheet.fragmentManager = fm
                    }
                    else if(bottomSheet.isShowing) {
                        Log.v("[APlayer]", "bottom sheet showing, handler/fragment manager null - assuming recreation")
                        bottomSheet.fragmentManager = null
                    }
                    else {
                        Log.w("[APlayer]", "could not reset fragment manager for existing bottomSheet - clearing instance")
                        bottomSheet.conceal {}
                        this._bottomSheet = null
                    }
                }
                null -> { /* nothing to do, _bottomSheet has not been instantiated */ }
                else -> {
                    Log.w("[APlayer]", "external bottom sheet impl may be holding critical resources - clearing instance")
                    this._bottomSheet = null
                }
            }
        }
    }

    /**
     * Each handler falls back to the player event handler while none of its own is set.
     */
    @set:JvmName("playerCallbackHandlerRef")
    private var playerCallbackHandler by weakReference<ARDPlayerCallbackHandler?>(null, { _playerEventHandler }, null)
    @set:JvmName("playerContentCallbackHandlerRef")
    private var playerContentCallbackHandler by weakReference<ARDPlayerContentCallbackHandler?>(null, { _playerEventHandler }, null)
    @set:JvmName("playerContextHandlerRef")
    private var playerContextHandler by weakReference<ARDPlayerContextHandler?>(null, { _playerEventHandler }, null)
    @set:JvmName("playerPlaylistHandlerRef")
    private var playerPlaylistHandler by weakReference<ARDPlayerPlaylistHandler?>(null, { _playerEventHandler }, null)
    @set:JvmName("playerSettingsHandlerRef")
    private var playerSettingsHandler by weakReference<ARDPlayerSettingsHandler?>(null, { _playerEventHandler }, null)

    override fun setPlayerCallbackHandler(handler: ARDPlayerCallbackHandler?) {
        this.playerCallbackHandler = handler
    }

    override fun setPlayerContentCallbackHandler(handler: ARDPlayerContentCallbackHandler?) {
        this.playerContentCallbackHandler = handler
    }

    override fun setPlayerContextHandler(handler: ARDPlayerContextHandler?) {
        this.playerContextHandler = handler
    }

    override fun setPlayerPlaylistHandler(handler: ARDPlayerPlaylistHandler?) {
        this.playerPlaylistHandler = handler
    }

    override fun setPlayerSettingsHandler(handler: ARDPlayerSettingsHandler?) {
        this.playerSettingsHandler = handler
    }

    @Deprecated(
        "Use the exploded separate event handlers!",
        level = DeprecationLevel.ERROR
    )
    /**
     * Kept only to satisfy the interface. The ERROR deprecation level makes any Kotlin use of it
     * fail to compile; the separate handler setters replace it.
     */
    override val playerEventHandler: ArdPlayerEventHandler?
        get() = _playerEventHandler

    /**
     * Each lock has a single permit, so it is not reentrant. Acquiring it twice on one thread
     * blocks. Both are released from the webview script, not from Kotlin, so the script must
     * always end by calling the matching unlock.
     */
    private val recreateLock = Semaphore(1)
    /**
     * recreateLock guards each evaluated create or dispose script and the view swap in
     * resetViewHierarchy. reconfigureLock spans a whole reconfigure or dispose round, so the next
     * round waits until the page has finished the previous one.
     */
    private val reconfigureLock = Semaphore(1)

    // Built before state: the playlist collector started by state sets its enabled flag.
    // Back presses are only forwarded to the core player when it will handle the back navigation itself.
    val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            this@AbstractArdPlayer.navigateBack()
        }
    }

    /**
     * Single holder of all player state flows; the public getters further down read its current
     * values.
     */
    private val state = ArdPlayerMutableStateFlow()

    /**
     * Writes the flow directly. Unlike setPlayerConfig, this neither recomputes isConfigured nor
     * applies the config to the page. Player.SHARD_JOINED relies on this to swap in the shard's
     * config without recreating the page player; mc below behaves the same.
     */
    override var pc: PlayerConfig?
        get() = state.pc.value
        set(value) {
            state.pc.value = value
        }
    override var mc: MediaCollection?
        get() = state.mc.value
        set(value) {
            state.mc.value = value
        }

    /**
     * Lazy because it needs the context, and it is read both by the scale detector initializer and
     * by the WebView setup.
     */
    private val isTV by lazy { context.isTV }

    override fun setPlayerEventHandler(value: ArdPlayerEventHandler?) {
        this._playerEventHandler = value
    }

    // scale gesture handling
    private val scaleDetector: ScaleGestureDetector? = if(isTV) {
        null
    }
    else {
        ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (detector.currentSpan > detector.previousSpan) {
                    runPlayerCommand("setVideoScaleInternal", "'COVER'")
                } else if (detector.currentSpan < detector.previousSpan) {
                    runPlayerCommand("setVideoScaleInternal", "'CONTAIN'")
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {}
        }, uiHandler);
    }

    /**
     * Never assigned in edit mode, which is why lifecycle and start/stop code checks isInitialized
     * before using it.
     */
    protected lateinit var webView: WebView
        private set
    /**
     * Registered in init and unregistered in destroy; kept only for that unregistration.
     */
    private var audioContentObserver: ContentObserver? = null
    internal var audioManager: AudioManager? = null
    private var audioCallback: AudioDeviceCallback? = null

    override val playbackAnalyticsManager = PlaybackAnalyticsManager()

    /**
     * A newly set controller is told right away whether the player is unusable, that is not
     * initialised. If insets are still stored, it receives them as well.
     */
    override var layoutController by weakReference<ArdPlayerLayoutController>(null) { _, new ->
        new?.setPlayerUnavailable(!isInitialised);
        safeInsets?.also { new?.applySafeInsets(it) }
    }

    /**
     * Every change of this menu is pushed to the page as an event; encodeEvent is called on the
     * possibly null new value.
     */
    override var audioContextMenu by weakReference<ContextMenu?>(null) { old, new ->
        this.sendPlayerEvent(new.encodeEvent());
    }

    /**
     * Read-only flow view for UI layers, built on first access over the same state instance.
     */
    internal val viewModelData: ArdPlayerViewModelInterface by lazy { ArdPlayerStateFlow() };


    /**
     * The flow collectors start before any WebView exists. In edit mode only a placeholder image
     * is shown, and no WebView, audio observer or device callback is created.
     */
    init {
        // Keeps the last laid-out size in pixels for getNativeViewDimensions, which reports 0x0
        // until the first layout.
        addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            shadowWidth = right - left
            shadowHeight = bottom - top
        }

        // The host's playlist goes to the page and the media session; the theme is published again
        // on each change while the app is in the foreground.
        lifecycle.coroutineScope.launch { collectPlaylist(state.playlist, state, this@AbstractArdPlayer) }
        lifecycle.coroutineScope.launch { lifecycle.collectThemeWhenResumed(this@AbstractArdPlayer, state.theme) }

        if (this.isInEditMode) {
            this.addView(ImageView(context).apply { setImageResource(R.drawable.ic_playbig) })
        } else {
            // setup view
            webView = createWebView(context)
            webView.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE; // the webview/player view should not send accessibility events
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE;
            // With isConstructor true, no playback view is made. The first applyPlayerConfig
            // creates it because playbackView is still null.
            resetViewHierarchy(true)

            // content observers
            this.audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)?.also {
                // Any change under Settings.System, volume settings included, rebuilds the audio
                // context menu, and the menu's setter pushes it to the page. The observer's
                // callbacks run on uiHandler.
                val audioContentObserver = object : ContentObserver(uiHandler) {
                    override fun onChange(selfChange: Boolean) {
                        audioContextMenu = AudioManagerContextMenu(it, context);
                    }
                }
                context.applicationContext.contentResolver.registerContentObserver(
                    Settings.System.CONTENT_URI,
                    true,
                    audioContentObserver
                )
                this.audioContentObserver = audioContentObserver
            }

            // The callback is registered with a null handler, so the platform delivers it on the
            // main looper.
            audioManager?.apply {
                audioCallback = object : AudioDeviceCallback() {
                    // registerAudioDeviceCallback immediately reports the devices already
                    // connected through onAudioDevicesAdded. This flag skips that first report so
                    // that existing devices cause no reset.
                    var isSetupCall = true;

                    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                        if (isSetupCall) {
                            Log.i("[AudioDevice]", "ignoring initial audio device list")
                            isSetupCall = false
                            return
                        }

                        // changeRequiresPlayerReset is checked before removeRequiresPlaybackStop,
                        // so a batch matching both resets the playback layer rather than only
                        // notifying.
                        val didAddOutput = addedDevices?.firstOrNull {
                            it.changeRequiresPlayerReset
                        }

                        val didAddStop = addedDevices?.firstOrNull {
                            it.removeRequiresPlaybackStop
                        }

                        if (didAddOutput != null) {
                            Log.i("[AudioDevice]", "Added ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "${didAddOutput.address}: " } else { " " }}${didAddOutput.type} ${didAddOutput.productName}, resetting playback layer and stopping player")
                            // A reset is onStopImpl followed by onStartImpl, letting the subclass
                            // rebuild its output for the new route. Spatial audio support is then
                            // re-announced on API 32 and above.
                            onStopImpl()
                            onStartImpl()

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                                sendPlayerEvent("{type: \"Player.SPATIAL_AUDIO_SUPPORT_CHANGED\"}")
                            }
                        } else if(didAddStop != null) {
                            // An added device of the stop kind only triggers the spatial audio
                            // notice; playback is left as it is.
                            Log.i("[AudioDevice]", "Added ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "${didAddStop.address}: " } else { " " }}${didAddStop.type} ${didAddStop.productName}, notifying player")

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                                sendPlayerEvent("{type: \"Player.SPATIAL_AUDIO_SUPPORT_CHANGED\"}")
                            }
                        } else {
                            Log.i("[AudioDevice]", "Added audio devices, none concern us")
                        }
                    }

                    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                        val didRemoveOutput = removedDevices?.firstOrNull {
                            it.changeRequiresPlayerReset
                        }

                        val didRemoveStop = removedDevices?.firstOrNull {
                            it.removeRequiresPlaybackStop
                        }

                        if (didRemoveOutput != null) {
                            Log.i("[AudioDevice]", "Removed ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "${didRemoveOutput.address}: " } else { " " }} ${didRemoveOutput.type} ${didRemoveOutput.productName}, resetting playback layer and stopping player")
                            onStopImpl()
                            onStartImpl()

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                                sendPlayerEvent("{type: \"Player.SPATIAL_AUDIO_SUPPORT_CHANGED\"}")
                            }
                        } else if(didRemoveStop != null) {
                            Log.i("[AudioDevice]", "Removed ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "${didRemoveStop.address}: " } else { " " }} ${didRemoveStop.type} ${didRemoveStop.productName}, stopping playback")
                            // Losing such a device pauses only if the page reports playing. Unlike
                            // a reset-type device, it does not rebuild the playback layer.
                            if(isPlaying) {
                                pause()
                            }

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                                sendPlayerEvent("{type: \"Player.SPATIAL_AUDIO_SUPPORT_CHANGED\"}")
                            }
                        } else {
                            Log.i("[AudioDevice]", "Removed audio devices, none concern us")
                        }
                    }
                }

                registerAudioDeviceCallback(audioCallback, null)
            }
        }
    }

    /**
     * These DefaultLifecycleObserver overrides only forward to the defaults; foreground and
     * background handling lives in onStateChanged.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    /**
     * The detector only observes touches. The result of super is returned, so touches still reach
     * the WebView while pinches are recognized.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        scaleDetector?.onTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Creates the media element for the given controller and disposes the previous
     * one if a different instance was returned.
     */
    @Throws(InterruptedException::class)
    internal fun createMediaElement(forController: String): ThreadSafeMediaElementWrapper<*>? =
        mediaElementFactories[forController]?.createMediaElement(
            this, Looper.getMainLooper().thread
        ) { type, data ->
            dispatchVideoEvent(type, data)
        }.also {
            // When no factory is registered for the controller, the value here is null as well, so
            // the previous element is disposed and currentMediaElement is cleared. Element events
            // reach the page through dispatchVideoEvent.
            if (currentMediaElement != it) {
                Log.v(
                    LOG_TAG,
                    "createMediaElement($forController) got new instance, dispose previous instance"
                )
                currentMediaElement?.dispose()
                currentMediaElement = it
            } else {
                Log.v(
                    LOG_TAG,
                    "createMediaElement($forController) got identical instance, skipped dispose"
                )
            }
        }

    /**
     * Does nothing until a foreground service is attached. The default arguments are passed
     * through unchanged.
     */
    internal fun startForeground(notificationId: Int = -1, notification: Notification? = null) {
        Log.v(LOG_TAG, "startForeground $foregroundService with $notificationId: $notification")
        foregroundService?.startForegroundPlayback(notificationId, notification)
    }

    /**
     * The media session deactivation is posted so it runs on the main thread, whichever thread
     * calls this: destroy, stop or an unconfigured config change.
     */
    internal fun stopForeground() {
        Log.v(LOG_TAG, "stop Foreground $foregroundService")
        foregroundService?.stopForegroundPlayback()
        uiHandler.post {
            mediaSession.deactivate()
        }
    }

    /**
     * Returns the cached sheet, or asks the context handler to create one and caches the result
     * even when it is null. The audio or video list style is fixed from isAudio at creation time
     * only.
     */
    private val bottomSheet: BottomSheet?
        get() = _bottomSheet?.also {
            Log.v(LOG_TAG, "Get existing BottomSheet")
        } ?: playerContextHandler?.createBottomSheet().also {
            Log.v(LOG_TAG, "Create new BottomSheet")
            _bottomSheet = it
            if (it is BottomSheetBaseImpl) {
                it.style = if (state.isAudio.value) displayListStyleAudio else displayListStyleVideo
            }
        }

    internal fun clearSheetResources() {
        _bottomSheet?.conceal { }
        _bottomSheet = null
    }

    /**
     * A complete config refreshes the cast route manager on the main thread; an incomplete one
     * ends foreground playback.
     */
    private fun onPlayerConfigChanged() {
        if (isConfigured) {
            uiHandler.post {
                mediaRouterManager?.onPlayerConfigChanged()
            }
        } else {
            stopForeground()
        }
    }

    /**
     * Runs once; later calls only log. The WebView is destroyed on the main thread after the
     * subclass's finishDestroyCommunication, while the background thread is quit right away.
     */
    internal fun finishDestroy() {
        Log.v(LOG_TAG, "finishDestroy - ${!isDisposed}")
        if (!isDisposed) {
            isDisposed = true
            uiHandler.post {
                finishDestroyCommunication()
                webView.destroy()
            }
            backgroundThread.quit()
        }
    }

    /**
     * Teardown order is as follows. Mark disposing, then detach the lifecycle observer and media
     * session on the main thread, drop the network callback and stop foreground playback. Next,
     * dispose the page player if one exists, and finally release the device callback, receiver,
     * observer, sheet and child views. finishDestroy is reached from the page's instanceDisposed,
     * an interrupted lock wait or the timeout below, whichever comes first.
     */
    override fun destroy() {
        isDisposing = true

        uiHandler.post {
            lifecycle.removeObserver(this)
            // only dispose if initialized
            if (this::mediaSession.isLazyInitialized()) {
                mediaSession.dispose()
            }
        }

        networkCallback?.let {
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(it)
            networkCallback = null
        }

        stopForeground()
        backgroundThread.quitSafely()
        if (state.isInitialised.value == true) {
            Log.v(LOG_TAG, "destroy - dispose player")
            // The wait for reconfigureLock happens on a worker thread, so an in-flight create or
            // dispose script can finish without the main thread blocking.
            val thread = thread {
                try {
                    reconfigureLock.acquire()
                } catch (ex: InterruptedException) {
                    finishDestroy()
                    return@thread
                }
                uiHandler.post {
                    Log.v(LOG_TAG, "destroy - dispose player => handler runnable")

                    // The dispose script releases both locks itself and reports isInitialised
                    // false after disposeInstance has run.
                    evalJsWithLock(
                        "dispose", """
                            try {
                                disposeInstance();
                            }catch (e) {
                                console.error(e);
                            }
                            setTimeout(() => {
                                controller.updateStateBool('isInitialised', false);
                                controller.unlockRecreateLock('destroy');
                                controller.unlockReconfigureLock('destroy');
                            });
                        """.trimIndent()
                    )
                }
            }
            // Fallback in case the dispose handshake does not complete in time
            uiHandler.postDelayed(2000L) {
                // This fires even after a completed handshake, and isDisposed turns the second
                // finishDestroy into a no-op. interrupt ends a worker that is still waiting on
                // reconfigureLock.
                thread.interrupt()
                finishDestroy()
            }
        } else {
            // Without an initialised page player there is nothing to dispose, so teardown finishes
            // at once.
            finishDestroy()
        }

        audioCallback?.let {
            audioManager?.unregisterAudioDeviceCallback(it)
        }
        audioManager = null
        audioCallback = null

        hdmiBroadcastReceiver?.let {
            context.unregisterReceiver(it)
        }
        hdmiBroadcastReceiver = null

        audioContentObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        audioContentObserver = null
        playbackView = null

        // Concealed but the reference is kept.
        _bottomSheet?.conceal { }

        removeAllViews()
    }

    /**
     * Removes every child except the WebView. Outside the constructor it then puts a fresh
     * playback view at index 0, behind the WebView and hidden until applyPlayerConfig shows it.
     * The transparent background is set only on construction or while unconfigured; otherwise the
     * audio/video background chosen in updateStateBool stays.
     */
    private fun resetViewHierarchy(isConstructor: Boolean = false) {
        Log.v(LOG_TAG, "resetVideoView (isConstructor: $isConstructor)")
        if (isConstructor || !isConfigured) {
            setBackgroundColor(Color.TRANSPARENT)
        }
        children.filter { it != webView }.forEach(this::removeView)
        if (!isConstructor) {
            // Holding recreateLock while swapping the view keeps this from overlapping a create or
            // dispose script that has not yet unlocked. It blocks the main thread until that
            // script has unlocked.
            recreateLock.acquire()
            playbackView = createLocalPlaybackView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                visibility = View.GONE
                addView(this, 0)
                // Copies the params that addView assigned and changes only the gravity, to
                // vertically centered and horizontally filling.
                layoutParams = FrameLayout.LayoutParams(layoutParams).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL
                }
            }
            recreateLock.release()
        }
        if (!webViewAdded) {
            addView(webView)
            webViewAdded = true
        }
        // Subclass hook, run after the WebView is in place on every reset.
        finalizeLayout(context)
    }

    /**
     * Forwards every non-back key that is a core-supported media key or a non-system key to the
     * WebView, and reports it handled regardless of the WebView's result. Back and other system
     * keys return false, so the host handles them; KEYCODE_BACK, for example, is never forwarded
     * from here.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Log.d("[APlayer][KEYCODE]", "dispatch in player $event")
        return if (event != null && event.keyCode != KeyEvent.KEYCODE_BACK && (event.isCoreSupportedMediaKey() || event.isSystem.not())) {
            webView.dispatchKeyEvent(event)
            true
        } else {
            false
        }
    }

    /**
     * runPlayerCommand wraps params in jsPlayer.console.log(...). The argument text closes that
     * call and appends window.enableReactNativeQuirksMode(, whose closing parenthesis comes from
     * the wrapper, so both calls end up in one try block. Like any command, it is buffered until
     * the player is initialised.
     */
    fun enableReactNativeQuirksMode() {
        runPlayerCommand("console.log", """'enabling react native quirks mode'); window.enableReactNativeQuirksMode(""")
    }

    /**
     * Creates the WebView that backs the player and loads the player page.
     */
    private fun createWebView(context: Context): WebView {
        Log.v("[APlayer]", "createWebView")

        return WebView(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            overScrollMode = View.OVER_SCROLL_NEVER

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true

                // Media may start without a user gesture, so play commands sent from native code
                // can start playback in the page.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                setNeedInitialFocus(false)
                useWideViewPort = true
                loadWithOverviewMode = false

                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

                // Every request of the page carries the user agent from Networking.
                userAgentString = Networking.userAgent

                setOffscreenPreRaster(true)
            }

            webChromeClient = object : WebChromeClient() {
                // Any file input in the page is answered at once with no selection, so the page
                // never receives files.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    filePathCallback?.onReceiveValue(null)

                    return true
                }
            }
            // The player page is served from the app's assets under the loader's default domain
            // (https://appassets.androidplatform.net/assets/...); a host's asset loader goes first.
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                .build()
            webViewClient = object : WebViewClient() {
                // A host asset loader set in ExoplayerConfig is asked first; only when it returns
                // null does the bundled assets handler serve the request.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    return ExoplayerConfig.assetLoader?.shouldInterceptRequest(request.url)
                        ?: assetLoader.shouldInterceptRequest(request.url)
                }

                // https loads stay in the WebView. Any other scheme, http included, is handed to
                // an ACTION_VIEW intent and is always blocked in the WebView, even when no app can
                // open it. A null request or URL returns false.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    return request?.url?.let { uri ->
                        when (uri.scheme) {
                            "https" -> false

                            else -> {
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    true
                                } catch (e: Throwable) {
                                    Log.e(
                                        "[APlayer]",
                                        "No app is registered that is able to handle url scheme '${uri.scheme}'"
                                    )
                                    true
                                }
                            }
                        }
                    } ?: false
                }
            }

            // Exposed to the page as window.controller. @JavascriptInterface methods are called on
            // a WebView background thread, so anything touching views, the WebView or handlers is
            // posted to the main thread.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun setPreventNativeScroll(prevented: Boolean, reason: String) {
                    Log.i("[APlayer]", "native scroll disabled: $reason $prevented")
                    layoutController?.setLayoutGesturesDisabled(prevented, reason)
                }

                @JavascriptInterface
                fun getNativeViewDimensions(): String {
                    return "${shadowWidth.pxDpInt}x${shadowHeight.pxDpInt}"
                }

                // Reads the delegate's volume when a delegate is set, otherwise the media stream
                // volume; setVolume below writes to the same target.
                @JavascriptInterface
                fun getVolume(): Float {
                    Log.v("[APlayer]", "getVolume")
                    return volumeDelegate?.currentMediaVolume ?: audioManager.currentMediaVolume
                }

                @JavascriptInterface
                @Throws(IOException::class)
                fun setVolume(volume: Float) {
                    Log.v("[APlayer]", "setVolume $volume")
                    volumeDelegate?.setMediaVolume(volume) ?: audioManager.setMediaVolume(volume)
                }

                // Order on the main thread: mark the page ready, which applies stored insets and
                // the config, then start lifecycle observation, then hook up the tracking
                // interfaces, then push the theme. addObserver delivers the current lifecycle
                // state at once, so the timer redirect flag is set right after load.
                @JavascriptInterface
                fun pageLoaded() {
                    uiHandler.post {
                        webViewReady = true
                        lifecycle.addObserver(this@AbstractArdPlayer)

                        trackingDelegate.registerJavascriptInterfaceAfterPageload(this@apply)
                        publishPlayerTheme()
                    }
                }

                // Only completes teardown while destroy is in progress; otherwise the call is
                // ignored.
                @JavascriptInterface
                fun instanceDisposed() {
                    if (isDisposing) {
                        finishDestroy()
                    }
                }

                @JavascriptInterface
                @Suppress("UNUSED_PARAMETER")
                fun unlockRecreateLock(tag: String) {
                    Log.d(
                        "[APlayer]",
                        "release recreate lock ($tag) from ${Thread.currentThread().id}: ${Thread.currentThread().name}"
                    )
                    recreateLock.release()
                }

                @JavascriptInterface
                @Suppress("UNUSED_PARAMETER")
                fun unlockReconfigureLock(tag: String) {
                    Log.d(
                        "[APlayer]",
                        "release dispose lock ($tag) from ${Thread.currentThread().id}: ${Thread.currentThread().name}"
                    )
                    reconfigureLock.release()
                }

                @JavascriptInterface
                fun getPlatformKey(): String {
                    return "android"
                }

                private var weakInstanceHardReference : ArdPlayerMediaElement<*>? = null

                @JavascriptInterface
                @Throws(InterruptedException::class)
                fun getVideoView(controller: String): ArdPlayerMediaElement<*>? {
                    // keep a hard reference, otherwise the element may be collected once this call returns
                    val mediaElement = createMediaElement(controller)
                    weakInstanceHardReference = mediaElement?.weakDelegatingReference
                    return weakInstanceHardReference
                }

                // Any media type other than "video" is treated as audio. A payload that fails to
                // decode is logged and not forwarded.
                @JavascriptInterface
                fun onSettingsChanged(mediaType: String, data: String) {
                    try {
                        playerSettingsHandler?.onSettingsChanged(
                            if (mediaType == "video") MediaType.VIDEO else MediaType.AUDIO,
                            format.decodeFromString<SettingsStorage>(data)
                        )
                    } catch (e: Exception) {
                        Log.e("[APlayer]", "could not notify changed settings: $mediaType $data", e)
                    }
                }

                // The pattern must match a Haptics.Pattern constant name exactly; unknown names
                // throw in valueOf and are logged.
                @JavascriptInterface
                fun performHaptics(pattern: String) {
                    try {
                        Haptics.perform(Haptics.Pattern.valueOf(pattern), this@AbstractArdPlayer)
                    } catch (e: Exception) {
                        Log.e("[APlayer]", "could not perform haptics: $pattern", e)
                    }
                }

                // Events are handled in arrival order on the main thread. The outer runCatching
                // logs any exception from a branch, so one bad payload does not stop later events
                // from being handled.
                @JavascriptInterface
                fun emitEvent(type: String, payload: String) {
                    bridgeEventHandler.post {
                        kotlin.runCatching {
                            // handle specific events that are not handled via normal ArdPlayerEvent mapping
                            when (type) {
                                "BSNative.setList" -> {
                                    Log.v("[APlayer][BSNative]", "setList $payload")
                                    kotlin.runCatching {
                                        DisplayList.decodeFromString(payload, this@AbstractArdPlayer)
                                            ?.let { list ->  bottomSheet?.setDisplayList(list) }
                                    }.onFailure { Log.e("[APlayer]", "could not render BottomSheet.displayList", it) }
                                }
                                "Playlist.updated" -> {
                                    // toPlaylist receives the current playlist's moreOfTitle so
                                    // that the title survives the update. A payload that fails to
                                    // decode, or a null result, leaves both the playlist and the
                                    // handler untouched.
                                    val update = Playlist.Update.decodeFromStringOrNull(payload)

                                    if (update != null) {
                                        val newPlaylist = update.toPlaylist(playlist?.moreOfTitle)

                                        if (newPlaylist != null) {
                                            playlist = newPlaylist
                                            this@AbstractArdPlayer.playerPlaylistHandler?.onPlaylistChanged(
                                                newPlaylist
                                            )
                                        }
                                    }
                                }
                                "Playlist.currentIndexChanged" -> {
                                    // A missing or non-integer currentIndex ends handling. The
                                    // copy is marked known to the core. With no current playlist
                                    // it stays null, but the handler and lastPlaylistIndex are
                                    // still updated, and lastPlaylistIndex derives the media
                                    // session's skip direction.
                                    val index =
                                        Json.Default.parseToJsonElement(payload).jsonObject["currentIndex"]?.jsonPrimitive?.intOrNull
                                            ?: return@post

                                    val newPlaylist = playlist?.copy(currentIndex = index)
                                    newPlaylist?.isKnownToCore = true
                                    playlist = newPlaylist

                                    this@AbstractArdPlayer.playerPlaylistHandler?.onPlaylistCurrentIndexChanged(index)
                                    this@AbstractArdPlayer.state.lastPlaylistIndex = index
                                }
                                "Playlist.itemSelected" -> {
                                    val selected = Playlist.ItemSelected.decodeFromStringOrNull(payload)

                                    if (selected != null) {
                                        this@AbstractArdPlayer.playerPlaylistHandler?.onPlaylistItemSelected(
                                            selected.item,
                                            selected.index,
                                            selected.autoplay,
                                            selected.afterDivider
                                        )
                                    }
                                }
                                "Player.RELOAD_CONFIG" -> {
                                    // update player config AND seek to latest position
                                    Log.e("[APlayer]", payload)

                                    // An unparsable payload defaults to paused at 0.0. After
                                    // applyPlayerConfig, either the page is not ready or
                                    // isInitialised is false, so the seek below is buffered and
                                    // replayed once the player reports isInitialised. For example,
                                    // {playing: true, position: 42.5} ends in seekToAndPlay(42.5).
                                    val payloadJson = kotlin.runCatching {
                                        Json.Default.parseToJsonElement(payload)
                                    }.getOrNull()

                                    val emittedVideoIsPlaying = payloadJson?.jsonObject?.get("playing")?.jsonPrimitive?.booleanOrNull ?: false
                                    val emittedVideoTime = payloadJson?.jsonObject?.get("position")?.jsonPrimitive?.doubleOrNull ?: 0.0

                                    this@AbstractArdPlayer.applyPlayerConfig()

                                    if (emittedVideoIsPlaying) {
                                        this@AbstractArdPlayer.seekToAndPlay(emittedVideoTime)
                                    }
                                    else {
                                        seekTo(emittedVideoTime)
                                    }
                                }

                                "BSNative.BTM.reveal" -> {
                                    Log.v("[APlayer][BSNative]", "reveal")
                                    // The page is told once the native sheet has finished
                                    // revealing, and the conceal branch below reports its
                                    // completion the same way.
                                    this@AbstractArdPlayer.bottomSheet?.reveal { ->
                                        Log.v("[APlayer][BSNative]", "reveal done")
                                        sendPlayerEvent("{type: 'BSNative.DisplayList.revealed'}")
                                    }
                                }
                                "BSNative.BTM.conceal" -> {
                                    Log.v("[APlayer][BSNative]", "conceal")
                                    this@AbstractArdPlayer.bottomSheet?.conceal { ->
                                        Log.v("[APlayer][BSNative]", "conceal done")
                                        sendPlayerEvent("{type: 'BSNative.DisplayList.concealed'}")
                                    }
                                }
                                "DynamicMenu.itemClicked" -> {
                                    // A missing id falls back to the fixed placeholder string.
                                    // Only an audio context menu entry whose id equals the result
                                    // has its callback run.
                                    val id = Json.Default
                                        .parseToJsonElement(payload).jsonObject["id"]?.jsonPrimitive
                                        ?.contentOrNull ?: "invalid-uuid"
                                    Log.e("DynamicMenu", "clicked id $id")
                                    this@AbstractArdPlayer.audioContextMenu?.entries?.firstOrNull { it.id == id }
                                        ?.callback?.invoke()
                                }

                                "BSNative.updateNode" -> {
                                    Log.v("[APlayer][BSNative]", "updateNode $payload")
                                    kotlin.runCatching {
                                        DisplayNodeUpdate.decodeFromString(payload)
                                            ?.let { update -> bottomSheet?.applyUpdate(update) }
                                    }.onFailure { Log.e("[APlayer]", "could not update BottomSheet.displayList", it) }
                                }
                                "BSNative.deltaUpdateNodeChildren" -> {
                                    Log.v("[APlayer][BSNative]", "deltaUpdateNodeChildren $payload")
                                    kotlin.runCatching {
                                        DisplayNodeChildDeltaUpdate.decodeFromString(payload)
                                            ?.let { delta -> bottomSheet?.applyChildDeltaUpdate(delta) }
                                    }.onFailure { Log.e("[APlayer]", "could not delta update BottomSheet.displayList children", it) }
                                }
                                "BSNative.deltaUpdateNode" -> {
                                    Log.v("[APlayer][BSNative]", "deltaUpdateNode $payload")
                                    kotlin.runCatching {
                                        DisplayNodeDeltaUpdate.decodeFromString(payload)
                                            ?.let { delta -> bottomSheet?.applyDeltaUpdate(delta) }
                                    }.onFailure { Log.e("[APlayer]", "could not delta update BottomSheet.displayList", it) }
                                }

                                "Notify.toast" -> {
                                    // Decoding runs on the main thread; an undecodable toast
                                    // payload throws and is logged by the outer handler.
                                    val toastContext = activityContext ?: context

                                    ardPlayerToast(
                                        toastContext,
                                        format.decodeFromString<ArdPlayerToast>(payload),
                                        lightMode,
                                        isAudio,
                                        theme,
                                    )
                                }

                                "Player.MINIMIZE_BUTTON_PRESSED" -> uiHandler.post {
                                    // Although this already runs on the main thread, the layout
                                    // change is posted again, so it runs after other queued work;
                                    // the mini-player branch below behaves the same.
                                    this@AbstractArdPlayer.layoutController?.setLayoutState(
                                        ArdPlayerLayoutState.COLLAPSED
                                    )
                                }

                                "Player.MINI_PLAYER_PRESSED" -> uiHandler.post {
                                    this@AbstractArdPlayer.layoutController?.setLayoutState(
                                        ArdPlayerLayoutState.EXPANDED
                                    )
                                }

                                "Player.EPG_DATA_CHANGED" -> {
                                    // EPG updates that arrive while seeking are ignored by both
                                    // the media session and the callback handler. Payloads that
                                    // fail to decode are dropped silently.
                                    EPGData.decodeFromStringOrNull(payload)?.let {
                                        if (!it.isSeeking) {
                                            mediaSession.setEpgData(it)
                                            playerCallbackHandler?.onEpgDataChange(it)
                                        }
                                    }
                                }

                                "NativePip.pipStateRequest" -> {
                                    // A missing or non-boolean flag counts as a request to leave
                                    // PiP.
                                    val active = Json.Default
                                        .parseToJsonElement(payload).jsonObject["active"]?.jsonPrimitive
                                        ?.booleanOrNull ?: false
                                    Log.v("[APlayer][PiP]", "state requested - active: $active")

                                    playerContextHandler?.getPipHandler()?.handlePiPRequest(active)
                                }

                                "super_fullscreen_activation" -> {
                                    playerContextHandler?.onFullscreenChange(true)
                                }

                                "super_fullscreen_deactivation" -> {
                                    playerContextHandler?.onFullscreenChange(false)
                                }

                                "MultiStream.select" -> {
                                    // Every value must be a JSON string, or decoding fails and the
                                    // event is only logged. Missing id, title, image and startTime
                                    // become empty strings, while a missing endTime stays null.
                                    val parsed = Json.Default.decodeFromString<Map<String, String>>(payload)

                                    playerContentCallbackHandler?.onMultiStreamSelected(
                                        parsed["id"] ?: "",
                                        parsed["title"] ?: "",
                                        parsed["image"] ?: "",
                                        parsed["startTime"] ?: "",
                                        parsed["endTime"],
                                    )
                                }

                                "VariantSelector.select" -> {
                                    // Same decoding rules as MultiStream.select; only the optional
                                    // payload may reach the handler as null.
                                    val parsed = Json.Default.decodeFromString<Map<String, String>>(payload)

                                    playerContentCallbackHandler?.onVariantSelected(
                                        parsed["id"] ?: "",
                                        parsed["title"] ?: "",
                                        parsed["payload"],
                                    )
                                }

                                "Jumpmarks.ContentEventAction" -> {
                                    // Payloads that fail to decode are ignored without a log
                                    // entry.
                                    val action = ContentEvent.ActionEvent.decodeFromStringOrNull(payload)

                                    if (action != null) {
                                        playerContentCallbackHandler?.onContentEventAction(
                                            id = action.mediaId,
                                            action = action.action,
                                        )
                                    }
                                }

                                "AddonNativeSharing.share" -> {
                                    val parsed = Json.Default.decodeFromString<Map<String, String>>(payload)

                                    // Only a true result counts as handled. false, or no content
                                    // handler at all, shows the default chooser instead, and
                                    // preview is passed to the callback only.
                                    if (playerContentCallbackHandler?.onShare(
                                            parsed["link"] ?: "",
                                            parsed["title"] ?: "",
                                            parsed["subject"] ?: "",
                                            parsed["body"] ?: "",
                                            parsed["preview"] ?: "",
                                    ) != true) {
                                        // no dialog was shown by callback implementation -> show default dialog
                                        defaultShareDialog(
                                            parsed["link"] ?: "",
                                            parsed["title"] ?: "",
                                            parsed["subject"] ?: "",
                                            parsed["body"] ?: "",
                                        )
                                    }
                                }

                                "AddonRecommendations.EVENT_TEASER_SELECT" -> {
                                    // Defaults are index -1 and an empty id, and byTimer is true
                                    // only for an explicit true. payload is passed as its JSON
                                    // text and must be an object when present; jsonObject throws
                                    // for other kinds, and the outer handler then drops the event.
                                    val parsed = Json.Default.parseToJsonElement(payload).jsonObject

                                    playerContentCallbackHandler?.onRecommendationSelected(
                                        index = parsed["index"]?.jsonPrimitive?.intOrNull ?: -1,
                                        id = parsed["id"]?.jsonPrimitive?.contentOrNull ?: "",
                                        byTimer = parsed["timer"]?.jsonPrimitive?.booleanOrNull == true,
                                        recommendationPayload = parsed["payload"]?.jsonObject?.toString() ?: "",
                                    )
                                }

                                "AddonRecommendations.SHOW_NATIVE_UI" -> {
                                    // Any reason other than "user", including a missing one, is
                                    // reported as the clip having ended. useTimer defaults to
                                    // false.
                                    val parsed = Json.Default.parseToJsonElement(payload).jsonObject

                                    playerContextHandler?.getRecommendationHandler()?.showRecommendations(
                                        reason = when(parsed["reason"]?.jsonPrimitive?.content) {
                                            "user" -> NativeRecommendationReason.USER_INTERACTION
                                            else -> NativeRecommendationReason.CLIP_ENDED
                                        },
                                        useTimer = parsed["useTimer"]?.jsonPrimitive?.booleanOrNull ?: false,
                                    )
                                }

                                "Player.RECONFIGURE" -> {
                                    // A reconfiguration clears the EPG data shown in the media
                                    // session.
                                    mediaSession.setEpgData(null)
                                }

                                "Player.REQUEST_STICKY_SHEET_STATE" -> {
                                    // Only hidden, collapsed and expanded are mapped; a missing or
                                    // unknown state is just logged.
                                    uiHandler.post {
                                        when(Json.Default.parseToJsonElement(payload).jsonObject["state"]?.jsonPrimitive?.contentOrNull) {
                                            "hidden" -> layoutController?.setLayoutState(ArdPlayerLayoutState.HIDDEN)
                                            "collapsed" -> layoutController?.setLayoutState(ArdPlayerLayoutState.COLLAPSED)
                                            "expanded" -> layoutController?.setLayoutState(ArdPlayerLayoutState.EXPANDED)
                                            else -> Log.i("[APlayer]", "requested unknown sticky sheet state '${Json.Default.parseToJsonElement(payload).jsonObject["state"]?.jsonPrimitive?.contentOrNull}'")
                                        }
                                    }
                                }

                                "Player.SHARD_JOINED" -> {
                                    // Promotes the staged shard config through the pc/mc setters,
                                    // which write the flows without applying them, so the page
                                    // keeps the player that joined the shard. isConfigured is not
                                    // recomputed here. A hidden layout is raised to collapsed, and
                                    // cast routing is refreshed.
                                    Log.v("[APlayer]", "shard joined, update state")
                                    pc = shardPC
                                    mc = shardMC
                                    shardPC = null
                                    shardMC = null

                                    layoutController?.let { lc ->
                                        if (lc.currentLayoutState == ArdPlayerLayoutState.HIDDEN) {
                                            lc.setLayoutState(ArdPlayerLayoutState.COLLAPSED)
                                        }
                                    }

                                    this@AbstractArdPlayer.onPlayerConfigChanged()
                                }
                                "Player.SHARD_DISCARDED" -> {
                                    Log.v("[APlayer]", "shard discarded, clear data")
                                    shardPC = null
                                    shardMC = null
                                }

                                // all other events are handled via normal ArdPlayerEvent mapping
                                else -> {
                                    // Interceptors see the raw type and payload first. A blank
                                    // payload or "{}" becomes null, which covers the empty string
                                    // the create script emits for events with no fields besides
                                    // type. The subclass handles the mapped event before the
                                    // callback handler does, and ERROR events additionally have
                                    // their payload decoded for onError.
                                    if (eventInterceptor.any { it.interceptEvent(type, payload) })
                                        return@post

                                    val event = ArdPlayerEvent.mapEvent(type, payload.takeIf { it.isNotBlank() && it != "{}" })
                                    this@AbstractArdPlayer.handleJsPlayerEvent(event)
                                    this@AbstractArdPlayer.playerCallbackHandler?.onEvent(event)

                                    if (event.type == ArdPlayerEvents.ERROR) {
                                        event.payload?.let { payload ->
                                            try {
                                                val playerError =
                                                    format.decodeFromString<ARDPlayerErrorEvent>(payload)
                                                this@AbstractArdPlayer.playerCallbackHandler?.onError(playerError)
                                            } catch (e: Error) {
                                            }
                                        }
                                    }
                                }
                            }
                        }.onFailure {
                            Log.e("[APlayer]", "Error while handling player event", it)
                        }
                    }
                }

                // Runs on the JS bridge thread: flows are set directly, while view and media
                // session work is posted. Whatever the key, even an unknown one, the media session
                // is refreshed and onStateChange(key) is reported afterwards on the main thread.
                @Suppress("unused")
                @JavascriptInterface
                fun updateStateBool(key: String, value: Boolean) {
                    when (key) {
                        "isFullscreen" -> this@AbstractArdPlayer.state.isFullscreen.value =
                            value

                        "isShowingError" -> this@AbstractArdPlayer.state.isShowingError.value =
                            value

                        "isLive" -> this@AbstractArdPlayer.state.isLive.value =
                            value

                        "isPlaying" -> {
                            // Starting playback activates an inactive media session; the
                            // activation is posted because session calls happen on the UI thread.
                            if (value && !this@AbstractArdPlayer.mediaSession.isActive) {
                              this@AbstractArdPlayer.uiHandler.post {
                                this@AbstractArdPlayer.mediaSession.activate(true)
                              }
                            }
                            this@AbstractArdPlayer.state.isPlaying.value =
                                value
                        }

                        "isRemotePlayback" -> this@AbstractArdPlayer.state.isRemotePlayback.value =
                            value

                        "isInitialised" -> {
                            this@AbstractArdPlayer.state.isInitialised.value =
                                value

                            if (this@AbstractArdPlayer.state.isInitialised.value == true) {
                                // The buffered list is captured and the field is cleared at once.
                                // The posted replay then sends each command through
                                // runPlayerCommand, which now executes it immediately because
                                // isInitialised is true. For example, play() and then
                                // seekTo(10.0), issued before init, run in that order.
                                commandBuffer?.let { bufferedCommands ->

                                    this@AbstractArdPlayer.uiHandler.post {
                                        Log.v("[APlayer]", "running command buffer $bufferedCommands")
                                        bufferedCommands.forEach { (name, arguments) ->
                                            this@AbstractArdPlayer.runPlayerCommand(name, arguments)
                                        }
                                    }
                                }
                                commandBuffer = null
                            }

                            // The player is marked unavailable only when it is neither initialised
                            // nor configured.
                            layoutController?.let { lc ->
                                this@AbstractArdPlayer.uiHandler.post {
                                    lc.setPlayerUnavailable(!value && !this@AbstractArdPlayer.isConfigured)
                                }
                            }
                        }

                        "isBuffering" -> this@AbstractArdPlayer.state.isBuffering.value =
                            value

                        "willHandleBackNav" -> this@AbstractArdPlayer.state.willHandleBackNav = value
                        "isAtEnd" -> {
                            // Leaving the end state, a change from true to false, reactivates the
                            // media session.
                            if (this@AbstractArdPlayer.state.isAtEnd.value == true && !value) {
                                this@AbstractArdPlayer.uiHandler.post {
                                    this@AbstractArdPlayer.mediaSession.activate(true)
                                }
                            }
                            this@AbstractArdPlayer.state.isAtEnd.value =
                                value
                        }

                        "isAudio" -> {
                            // Audio shows the page over a transparent background, with the
                            // playback view invisible but still laid out. Video gets a black
                            // background and a visible playback view.
                            this@AbstractArdPlayer.state.isAudio.value =
                                value

                            this@AbstractArdPlayer.uiHandler.post {
                                this@AbstractArdPlayer.setBackgroundColor(
                                    if (value) Color.TRANSPARENT else Color.BLACK
                                )
                                this@AbstractArdPlayer.playbackView?.visibility =
                                    if (value) View.INVISIBLE else View.VISIBLE
                            }
                        }

                        else -> {
                            Log.e("[APlayer]", "unknown boolean state variable updated: $key")
                        }
                    }

                    bridgeEventHandler.post {
                        // Only an isPlaying update passes true as the isPlayingChanged flag to the
                        // media session.
                        state.updateMediaSession(key == "isPlaying")

                        playerCallbackHandler?.onStateChange(key)
                    }
                }

                // Same threading as updateStateBool. Times arrive in seconds and are converted to
                // milliseconds only in updateMediaSession.
                @Suppress("unused")
                @JavascriptInterface
                fun updateStateDouble(key: String, value: Double) {
                    when (key) {
                        "currentTime" -> this@AbstractArdPlayer.state.currentTime.value = value
                        "duration" -> this@AbstractArdPlayer.state.duration.value = value
                        else -> Log.e("[APlayer]", "unknown double state variable updated: $key")
                    }

                    bridgeEventHandler.post {
                        state.updateMediaSession(false)

                        playerCallbackHandler?.onStateChange(key)
                    }
                }
            }, "controller")

            addJavascriptInterface(
                // bridge object the player page uses as "timeoutController"
                object {},
                    "timeoutController",
            )
            // Tracking bridges are added before the page loads; pageLoaded registers the rest once
            // the page is up.
            trackingDelegate.addJavascriptInterfaceTo(this)

            if (isTV) {
                // on TV, give focus back to the WebView when nothing else in the activity holds it
                setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        (activityContext as? Activity)?.let { activity ->
                            if (activity.hasWindowFocus() && activity.currentFocus == null) {
                                this@AbstractArdPlayer.webView.requestFocus()
                            }
                        }
                    }
                }
            }

            // pick the player build matching the major Chrome version of the installed WebView
            val chromeRegex = Regex("""Chrome/(\d+)""")
            // A missing Chrome token, or a version that is not a number, yields -1.
            val chromeMajorVersion = chromeRegex.find(WebSettings.getDefaultUserAgent(this@AbstractArdPlayer.context))
                ?.groupValues?.lastOrNull()?.toIntOrNull() ?: -1

            // Rounds down to a multiple of ten and clamps to 50..70. For example, 87 gives 70 (80
            // capped), 64 gives 60, 52 gives 50, and 46 rounds to 40 and is lifted to 50. 45 and
            // below, or -1, use the 45 build.
            val targetVersion = if (
                chromeMajorVersion > 45
            ) {
                (((chromeMajorVersion)/10) * 10).coerceAtLeast(50).coerceAtMost(70)
            }
            else{
                45
            }
            Log.v("[APlayer]", "WebView version: $chromeMajorVersion - Using target: $targetVersion")

            // isTV is also handed to the page as a query parameter.
            loadUrl("https://appassets.androidplatform.net/assets/player/chrome$targetVersion/index.html?isTV=${isTV}")

            // Versions up to 60, including an unknown version (-1), get a native polyfill. The
            // page's downlink is set to 10 when a matching network becomes available and to 0 when
            // one is lost.
            if (chromeMajorVersion <= 60){
                Log.v("[APlayer]", "using NetworkCallback to polyfill Network Information API")

                val builder = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                }

                // An existing callback is reused and unregistered before it is registered again,
                // so one registration is active; destroy unregisters it.
                val callback = networkCallback ?: object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            Log.v("[APlayer]", "network available")

                            uiHandler.post{
                                this@AbstractArdPlayer.webView.evaluateJavascript("setCurrentDownlink(10)") { }
                            }
                        }

                        override fun onLost(network: Network) {
                            Log.v("[APlayer]", "network lost")

                            uiHandler.post {
                                this@AbstractArdPlayer.webView.evaluateJavascript("setCurrentDownlink(0)") { }
                            }
                        }
                    }

                ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.let { manager ->
                  if(networkCallback != null){
                    manager.unregisterNetworkCallback(networkCallback!!)
                  }

                  manager.registerNetworkCallback(
                      builder.build(),
                      callback
                  )
                }

                networkCallback = callback
            }
        }
    }

    override fun requestViewFocus() {
        Log.d("[${TAG}][FOCUS]", "requestFocus")
        webView.requestFocus()
    }

    /**
     * The text is the message with the link on a line before it, unless the message already
     * contains the link. For example, link L and message "Watch this" give "L\nWatch this", and a
     * blank message gives just L. Nothing is shown without an activity context.
     */
    private fun defaultShareDialog(permalink: String, title: String, subject: String, msg: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        val description =
            msg.takeIf {
                it.isNotBlank()
            }?.let {
                if(it.contains(permalink)) {
                    it
                }else{
                    "${permalink}\n${it}"
                }
            } ?: permalink
        intent.putExtra(Intent.EXTRA_TEXT, description)
        if (!subject.isBlank()) {
            // sets the share description on some platforms
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        // falls back to the subject when no title is given
        val shareTitle = title.ifBlank { subject }
        // With both title and subject blank, no EXTRA_TITLE is set.
        if (!shareTitle.isBlank()) {
            // Sets the share chooser title on some platforms
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle)
        }

        val context = activityContext
        if (context != null) {
            context.startActivity(Intent.createChooser(intent, null))
        }
    }

    /**
     * Each call spawns a thread that waits for recreateLock and only then posts the script, so
     * scripts run one at a time, in the order their threads get the permit. That thread never
     * releases the lock itself.
     */
    private fun evalJsWithLock(tag: String, js: String) {
        thread(true) {
            Log.v("[${TAG}]", "aquire js lock (${tag}) for ${Thread.currentThread().id}: ${Thread.currentThread().getName()}")
            recreateLock.acquire()
            Log.v("[${TAG}]", "js lock aquired (${tag}) for ${Thread.currentThread().id}")

            uiHandler.post {
                webView.evaluateJavascript(js) {
                    Log.v("[${TAG}]", "js injection done (${tag}) for ${Thread.currentThread().id}")
                }
            }
            Log.v("[${TAG}]", "js injection performed (${tag}) for ${Thread.currentThread().id}")
        }
    }

    /**
     * Called on every config change, and once more when the page becomes ready, since until then
     * it returns early. With a complete config it updates or recreates the page player. With an
     * incomplete one it disposes an initialised player; otherwise it only conceals the sheet and
     * stops foreground playback.
     */
    private fun applyPlayerConfig() {
        if (!webViewReady) {
            Log.v("[${TAG}]", "webview not ready - not applying config yet")
            return
        }
        _bottomSheet?.conceal {}
        Log.d("[${TAG}]", "applying changed config, complete? ${isConfigured}")
        onPlayerConfigChanged()
        if (isConfigured) {
            shardMC = null
            shardPC = null
            // isInitialised is cleared at once so that commands issued during the rebuild are
            // buffered. The earlier value decides whether the view hierarchy must be rebuilt.
            val initialised = state.isInitialised.value
            state.isInitialised.value = false
            // reconfigure is blocking so it's run in another thread
            thread {
                // Waits until any earlier create or dispose script has unlocked. The create script
                // below releases the lock in its final timeout.
                reconfigureLock.acquire()
                uiHandler.post {
                    // A fresh playback view is made when a page player existed before or none has
                    // been created yet; otherwise the existing view is reused.
                    if(initialised || playbackView == null) {
                        resetViewHierarchy()
                    }

                    playbackView?.visibility = View.VISIBLE

                    Log.v("[${TAG}]", "set config - create player (fullscreen support: ${allowFullscreen})")
                    // These values are read when this runnable runs, not when applyPlayerConfig
                    // was called. Changes to handlers, fullscreen, forced controls or the menu
                    // made before then are therefore included.
                    val hasSheetLayout = layoutController != null
                    val allowPiP = playerContextHandler?.getPipHandler() != null
                    val useRecommendationDelegate = playerContextHandler?.getRecommendationHandler() != null
                    // A missing cast receiver id is rendered as - in versionInfo.
                    val receiverID = CastContextInitializer.receiverID ?: '-'
                    val serializedPlayerConfig = Json.encodeToString(pc)
                    val serializedMediaCollection = Json.encodeToString(mc)

                    val showFocusOutlines = isTV
                    val disableFullscreen = !allowFullscreen
                    val isMiniPlayerActive = isControlsForcedVisible
                    val hasAudioContextMenu = audioContextMenu?.entries?.let { it.count() > 0 } == true
                    val audioContextMenuEvent = audioContextMenu.encodeEvent()

                    // The script reuses a usable jsPlayer through setConfig, or disposes it and
                    // builds a new one whose listeners translate page events into updateStateBool,
                    // updateStateDouble and emitEvent calls. Its final timeout applies focus
                    // outlines, the fullscreen button hiding, forced controls and the audio menu.
                    // It then releases both locks even on failure and reports isInitialised true,
                    // which flushes buffered commands.
                    evalJsWithLock(
                        "create",
                        """
                    try {
                        ardplayer.Environment.setEmbeddedConfig({ android: {
                            baseUrl: './', allowAutoplay: true, isEmbedded: true,
                            sheetLayout: $hasSheetLayout,
                            isTV: $isTV,
                            allowPiP: $allowPiP,
                            useRecommendationDelegate: $useRecommendationDelegate,
                            nativeToastSupport: true,
                            versionInfo: 'ExoPlayer:1.7.1|CCNative:$receiverID'
                        } });

                        const pc = $serializedPlayerConfig;
                        const mc = $serializedMediaCollection;

                        if (
                            jsPlayer !== null && jsPlayer.viewCtrl !== null &&
                             jsPlayer.errorCtrl &&
                             // no error or error-aware viewController
                             (!jsPlayer.errorCtrl.criticalError || jsPlayer.viewCtrl !== null)
                        ) {
                            jsPlayer.setConfig(pc, mc);
                        } else {
                            disposeInstance();
                            prepareStage();
                            jsPlayer = new ardplayer.Player(document.querySelector('stage'), pc, mc);
                            jsPlayer.addEventListener('*', (e) => {
                                try {
                                    controller.emitEvent(e.type, Object.keys(e).length > 1 ? JSON.stringify(e) : '');
                                } catch (error) {
                                    controller.emitEvent(e.type, 'error: ' + error.message);
                                }
                            });
                            jsPlayer.addEventListener('Player.CONFIG_READY', () => {
                                controller.updateStateBool('isShowingError', false);
                                controller.updateStateBool('isLive', jsPlayer.isLive);
                                controller.updateStateBool('isAudio', jsPlayer.isAudio);
                            });
                            jsPlayer.addEventListener('Player.EVENT_STATUS_CHANGE', (e) => {
                                controller.updateStateBool('isPlaying', e.status==='play');
                                controller.updateStateBool('isAtEnd', e.status==='stop');
                            });
                            jsPlayer.addEventListener('Player.EVENT_END_STREAM', () => {
                                controller.updateStateBool('isPlaying', false);
                                controller.updateStateBool('isAtEnd', true);
                            });
                            jsPlayer.addEventListener('Player.EVENT_STOP_STREAM', () => {
                                controller.updateStateBool('isPlaying', false);
                            });
                            jsPlayer.addEventListener('Player.EVENT_BUFFERING', (e) => {
                                controller.updateStateBool('isBuffering', e.isBuffering);
                            });
                            jsPlayer.addEventListener('Player.TOGGLE_FULLSCREEN', (e) => {
                                controller.updateStateBool('isFullscreen', e.fullscreen);
                            });
                            jsPlayer.addEventListener('Player.REMOTE_PLAYBACK_CHANGED', (e) => {
                                controller.updateStateBool('isRemotePlayback', e.isRemote);
                            });
                            jsPlayer.addEventListener('Player.EVENT_UPDATE_STREAM_DURATION', (e) => {
                                controller.updateStateDouble('duration', e.duration);
                            });
                            jsPlayer.addEventListener('Player.EVENT_UPDATE_STREAM_TIME', (e) => {
                                controller.updateStateDouble('currentTime', e.currentTime);
                            });
                            jsPlayer.addEventListener('Player.EVENT_ERROR', (e) => {
                                if (e.isCritical === true) {
                                    controller.updateStateBool('isShowingError', true);
                                }
                            });
                        }
                    } catch (e) {
                        console.error(e);
                    }
                    // unlock recreate semaphore after create is _definitely_ done
                    setTimeout(() => {
                        try {
                            jsPlayer.withExecutionContext({type: 'other', initiator: 'native'}, () => {
                                if ($showFocusOutlines) {
                                    jsPlayer.getTarget().classList.add('ardplayer-show-focus-outlines')
                                }
                                if ($disableFullscreen) {
                                    jsPlayer.setForceButtonHiddenInternal('FullscreenButton', true)
                                }
                                if ($isMiniPlayerActive) {
                                    jsPlayer.setForceControlsVisible(true)
                                }
                                if ($hasAudioContextMenu) {
                                    jsPlayer.sendEvent($audioContextMenuEvent)
                                }
                            })
                            updateNativeSheetInfo();
                            try {
                                // focus on play button
                                jsPlayer.viewCtrl.focusPlayButton()
                            } catch (ignored) {}
                        } finally {
                            // update app: the locks are released even when the player could not be created
                            controller.unlockRecreateLock('create');
                            controller.unlockReconfigureLock('create');
                        }
                        controller.updateStateBool('isInitialised', true);
                    });
                     """.trimIndent()
                    )
                }
            }
        } else if(state.isInitialised.value) {
            // disable init when config is unset
            Log.v("[${TAG}]", "unset config - dispose player")
            // Cleared natively first so that commands issued meanwhile are buffered rather than
            // sent to a player being disposed.
            state.isInitialised.value = false

            thread {
                reconfigureLock.acquire()
                uiHandler.post {
                    Log.v("[${TAG}]", "unset config - dispose player => handler runnable")
                    // The hierarchy is reset before the dispose script runs, leaving a fresh
                    // hidden playback view.
                    resetViewHierarchy()
                    evalJsWithLock("dispose", """try {
    disposeInstance();
}catch (e) {
    console.error(e);
}
// unlock recreate semaphore after dispose is _definitely_ done
setTimeout(() => {
    controller.unlockRecreateLock('dispose');
    controller.unlockReconfigureLock('dispose');
});""")
                }
            }
        }
    }


    /**
     * Uses the union of status and navigation bar insets and returns the insets unchanged, so they
     * are not consumed here.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val windowInsets = WindowInsetsCompat.toWindowInsetsCompat(insets, this)

        applySafeInsets(windowInsets.getInsets(
            WindowInsetsCompat.Type.statusBars() or
                    WindowInsetsCompat.Type.navigationBars()
        ))

        return insets
    }

    /**
     * Insets are stored first, so the webViewReady setter can apply them once the page is up. The
     * page receives them converted with pxDpInt in top, right, bottom, left order, while the
     * layout controller gets the raw pixel insets.
     */
    internal fun applySafeInsets(insets: Insets) {
        safeInsets = insets
        if(!webViewReady) {
            Log.v("[${TAG}]", "webview not ready - not applying insets yet ${insets}")
            return
        }
        Log.v("[${TAG}]", "applying insets ${insets}")
        webView.evaluateJavascript("""
                try {
                    setSafeInset(${insets.top.pxDpInt}, ${insets.right.pxDpInt}, ${insets.bottom.pxDpInt}, ${insets.left.pxDpInt})
                } catch (e) {
                    console.error(e)
                }
            """.trimIndent(), null)
        layoutController?.applySafeInsets(insets)
    }
    private fun togglePlayerCSSClass(cssClass: String, toggle: Boolean) {
        webView.evaluateJavascript("""
                try {
                    if(jsPlayer != null) {
                        jsPlayer.getTarget().classList.toggle('$cssClass', $toggle)
                    }
                } catch (e) {
                    console.error(e);
                }
            """, null)
    }


    /**
     * Unchanged values are ignored. Before initialisation only the field changes, and the next
     * create script reads it; afterwards the button is toggled by a command.
     */
    fun setAllowFullscreen(allowed: Boolean) {
        if(allowFullscreen == allowed) return
        allowFullscreen = allowed
        if(isInitialised) {
            setForceButtonHidden("FullscreenButton", !allowFullscreen)
        }
    }

    /**
     * Stored for the next create script and sent now, or buffered until the player is initialised.
     */
    override fun setForceControlsVisible(showControlsWithoutPlay: Boolean) {
        this.isControlsForcedVisible = showControlsWithoutPlay
        runPlayerCommand("setForceControlsVisible", showControlsWithoutPlay.toString())
    }


    /**
     * Progress is scaled by 100 before it reaches the page, so 0.25 becomes 25.0. Updates before
     * page load are dropped, not buffered.
     */
    override fun onSlide(slideProgress: Float) {
        if(webViewReady) {
            webView.evaluateJavascript("setNativeSheetProgress(${slideProgress * 100})") {}
        }
    }

    // #################################################
    // #                 Style                         #
    // #################################################
    internal fun publishPlayerTheme() {
        // Nothing is sent before page load; pageLoaded calls this once the page is ready. Each
        // color is resolved from the context palette with the theme override and passed as "r, g,
        // b": eleven dark values, then eleven light values. Page debug output is switched off in
        // the same script.
        if (!webViewReady) {
            return
        }

        val colors = ArdPlayerColors.forContext(activityContext ?: webView.context)
        val primaryDark = rgbString(DarkColorPrimary.getFrom(colors, theme))
        val primaryDarkDark = rgbString(DarkColorPrimaryDark.getFrom(colors, theme))
        val primaryDarkActive = rgbString(DarkColorPrimaryLive.getFrom(colors, theme))
        val secondaryDark = rgbString(DarkColorSecondary.getFrom(colors, theme))
        val tertiaryDark = rgbString(DarkColorTertiary.getFrom(colors, theme))
        val tertiaryDarkDark = rgbString(DarkColorTertiaryDark.getFrom(colors, theme))
        val dark = rgbString(DarkColorDark.getFrom(colors, theme))
        val darkest = rgbString(DarkColorDarkest.getFrom(colors, theme))
        val light = rgbString(DarkColorLight.getFrom(colors, theme))
        val lightest = rgbString(DarkColorLightest.getFrom(colors, theme))
        val backgroundAccentDark = rgbString(DarkColorBackgroundAccent.getFrom(colors, theme))

        val primaryLight = rgbString(LightColorPrimary.getFrom(colors, theme))
        val primaryLightDark = rgbString(LightColorPrimaryDark.getFrom(colors, theme))
        val primaryLightActive = rgbString(LightColorPrimaryLive.getFrom(colors, theme))
        val secondaryLight = rgbString(LightColorSecondary.getFrom(colors, theme))
        val tertiaryLight = rgbString(LightColorTertiary.getFrom(colors, theme))
        val tertiaryLightDark = rgbString(LightColorTertiaryDark.getFrom(colors, theme))
        val darkLight = rgbString(LightColorDark.getFrom(colors, theme))
        val darkestLight = rgbString(LightColorDarkest.getFrom(colors, theme))
        val lightLight = rgbString(LightColorLight.getFrom(colors, theme))
        val lightestLight = rgbString(LightColorLightest.getFrom(colors, theme))
        val backgroundAccentLight = rgbString(LightColorBackgroundAccent.getFrom(colors, theme))

        this@AbstractArdPlayer.webView.evaluateJavascript(
            """
                        ardplayer.debug(false);
                        setDynamicColors(
                            "$primaryDark",
                            "$primaryDarkDark",
                            "$primaryDarkActive",
                            "$secondaryDark",
                            "$tertiaryDark",
                            "$tertiaryDarkDark",
                            "$dark",
                            "$darkest",
                            "$light",
                            "$lightest",
                            "$backgroundAccentDark",

                            "$primaryLight",
                            "$primaryLightDark",
                            "$primaryLightActive",
                            "$secondaryLight",
                            "$tertiaryLight",
                            "$tertiaryLightDark",
                            "$darkLight",
                            "$darkestLight",
                            "$lightLight",
                            "$lightestLight",
                            "$backgroundAccentLight"
                        )
                    """.trimIndent()
        ) {
            Log.v(
                "[${TAG}]", "debug / color injection done"
            )
        }
    }

    /**
     * command is a property path on jsPlayer and params is raw script text, so ("seekTo", "12.5")
     * runs jsPlayer.seekTo(12.5). Until the page is ready and initialised, commands are appended
     * to commandBuffer in call order instead. A falsy jsPlayer skips the call, and errors are only
     * logged to the page console.
     */
    private fun runPlayerCommand(command: String, params: String = "") {
        if (this.webViewReady && this.state.isInitialised.value) {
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

            Log.v(
                "[APlayer]",
                "${if (this.webViewReady) "not yet initialised" else "webview not ready"}, buffered player command $command($params) -> ${this.commandBuffer}"
            )
        }
    }

    /**
     * Posts the event so it can be called from any thread. The payload is a JavaScript object
     * literal for jsPlayer.sendEvent, and it is buffered like any other command.
     */
    internal fun sendPlayerEvent(eventPayload: String) {
        Log.v("[APlayer][SendEvent]", eventPayload)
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

    /**
     * Both event and payload are inserted as raw script text, so callers pass already-encoded
     * values; a missing payload becomes null. Events sent before page load are dropped, not
     * buffered.
     */
    protected fun dispatchVideoEvent(event: String, payload: String?) {
        Log.d("[APlayer]", "injecting event $event -> $payload")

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

    /**
     * Snapshots of the current state flow values; they do not suspend or wait for the page.
     */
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

    /**
     * Dropped, not buffered, before page load. The media type and settings are JSON-encoded with
     * the shared format.
     */
    override fun updateSettings(forMediaType: MediaType, data: SettingsStorage) {
        if (this.webViewReady) {
            // Posted to the UI thread so settings updates reach the WebView one after another.
            this.uiHandler.post {
                webView.evaluateJavascript("try { ardplayer.SettingsStorageSync.updateSettings(${format.encodeToString(forMediaType)}, ${format.encodeToString(data)}) } catch (e) { console.error(\"updateSettings\", e)}", null)
            }
        }
    }

    override fun play() {
        this.runPlayerCommand("play")
    }

    override fun pause() {
        this.runPlayerCommand("pause")
    }

    /**
     * Besides stopping the page player, this ends foreground playback and deactivates the media
     * session.
     */
    override fun stop() {
        this.runPlayerCommand("stop")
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

    /**
     * The button id is wrapped in double quotes, so ("FullscreenButton", true) runs
     * setForceButtonHidden("FullscreenButton", true).
     */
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
        // Intervals are passed forward first, then backward.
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

    /**
     * Returns whether the page takes the back press; when it does, the press is sent as
     * NavControl.backPressed. onBackPressedCallback is enabled only in that case.
     */
    fun navigateBack() : Boolean {
        return if (this@AbstractArdPlayer.state.willHandleBackNav) {
            this@AbstractArdPlayer.sendPlayerEvent("{type: 'NavControl.backPressed'}")
            true
        } else {
            false
        }
    }

    /**
     * Maps the process lifecycle to the page's NativeTimeouts.useRedirect flag, which only a
     * target state of RESUMED turns off. ON_PAUSE targets STARTED, so pausing already turns it on.
     * Nothing is sent before the WebView exists.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event.targetState) {
            Lifecycle.State.RESUMED -> {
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

    /**
     * Skipped when already stopped or without a WebView. Otherwise playback is paused, the media
     * session is deactivated, the subclass stops, page timers are paused and the WebView is
     * paused, in that order.
     */
    fun onStop() {
        if (!this.isResumed || !this::webView.isInitialized) {
            Log.i("[APlayer]", "ignoring onStop - not currently active")
        } else {
            // Remote playback or an active foreground service keeps the player running, but
            // isResumed is still cleared, so further onStop calls are ignored until onStart.
            if (this.isRemotePlayback || this.foregroundService?.isActive == true) {
                Log.i("[APlayer]", "ignoring onStop - active service or cast session")
            } else {
                Log.i("[APlayer]", "onStop")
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

        this.isResumed = false
    }

    /**
     * Resumes the WebView and page timers and lets the subclass restart; isResumed is set even
     * without a WebView. Playback itself is not resumed.
     */
    fun onStart() {
        if (this::webView.isInitialized) {
            Log.i("[APlayer]", "onStart")
            this.webView.onResume()
            this.webView.evaluateJavascript(
                "try { ardplayer.Player.resumeTimers() } catch (e) {console.error(e) }",
                null
            )

            this.onStartImpl()
        }

        this.isResumed = true
    }

    /**
     * Equal values are skipped. isConfigured is true only when both the collection and the config
     * are set. For example, setting a collection while pc is null leaves isConfigured false, and
     * applyPlayerConfig then takes the dispose or no-op path.
     */
    override fun setMediaCollection(mediaCollection: MediaCollection?) {
        Log.v("[APlayer]", "setMediaCollection - non-null? ${mediaCollection != null}")
        if (this.state.mc.value == mediaCollection) return  // skip if nothing changed
        this.state.mc.value = mediaCollection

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
        // Skipped only when both values equal the current ones; changing either one applies the
        // pair.
        if (this.state.mc.value == mediaCollection && this.state.pc.value == playerConfig) return  // skip if nothing changed

        this.state.pc.value = playerConfig
        this.state.mc.value = mediaCollection

        this.state.isConfigured.value = !(this.state.mc.value == null || this.state.pc.value == null)
        this.applyPlayerConfig()
    }

    /**
     * If nothing is configured yet, a base config is set from the current values, or from the
     * shard's where they are missing, and then stopped. The shard values are staged for
     * Player.SHARD_JOINED. thenPerform is passed as raw script text as the third argument of
     * _shardWithConfig.
     */
    private fun setShardConfig(
        playerConfig: PlayerConfig, mediaCollection: MediaCollection, thenPerform: String
    ) {
        Log.v("[APlayer]", "setShardConfig")
        if (!this.isConfigured) {
            Log.v("[APlayer]", "setShardConfig => set base config")
            this.setConfig(this.pc ?: playerConfig, this.mc ?: mediaCollection)
            this.stop()
        }

        this.shardPC = playerConfig
        this.shardMC = mediaCollection

        this.uiHandler.post {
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

    /**
     * Inner class so that its collectors can reach the player's lifecycle, uiHandler, back
     * callback and media session. Three of its flows start collectors at construction: playlist,
     * lightMode and theme.
     */
    internal inner class ArdPlayerMutableStateFlow {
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
         * Only a playlist whose shouldWillHandleBackNav is true lets the page handle back presses;
         * null or any other playlist disables it.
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
                    // The JS call is posted to the UI thread, not run on the collecting scope. Because a
                    // StateFlow replays its current value, the initial false also reaches the JS
                    // player once collection starts.
                    uiHandler.post {
                        runPlayerCommand("setLightModeFromNative", "$it")
                    }
                }
            }
        }
        /**
         * A null theme sends an empty string literal to the page.
         */
        val theme = MutableStateFlow<ArdPlayerThemeOverride?>(null).also { flow ->
            lifecycle.coroutineScope.launch {
                flow.collect {
                    uiHandler.post {
                        runPlayerCommand("setThemeFromNative", it?.toJsObject() ?: "''")
                    }
                }
            }
        }

        // Derives the media session skip direction from the step between the old and new playlist index
        var lastPlaylistIndex: Int? = null
            set(value) {
                // For example, 3 to 4 is next, 4 to 3 is previous, and 2 to 5 is a queue jump; the
                // first index, or a null, clears the state. The state is only read while
                // configured but not yet initialised.
                playlistChangeState = if(lastPlaylistIndex != null && value != null) {
                    when {
                        value - 1 == lastPlaylistIndex!! -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_NEXT
                        value + 1 == lastPlaylistIndex!! -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_PREVIOUS
                        else -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_QUEUE_ITEM
                    }
                } else null
                field = value
            }

        private var playlistChangeState: ArdPlayerMediaSessionImpl.State? = null

        /**
         * Also enables or disables the back callback. Both the page, via updateStateBool, and the
         * playlist collector write it, and the last write wins.
         */
        var willHandleBackNav = false
            set(value) {
                field = value
                onBackPressedCallback.isEnabled = value
            }


        /**
         * Precedence: an error comes first. For an initialised player the order is buffering, at
         * end, playing and otherwise paused. A configured but uninitialised player reports the
         * pending playlist skip, or buffering, and anything else reports none. Times go from
         * seconds to milliseconds, so a duration of 90.5 gives 90500, and the position is unknown
         * unless the player is initialised without error.
         */
        fun updateMediaSession(isPlayingChanged: Boolean) {
            val playbackState = when {
                isShowingError.value -> ArdPlayerMediaSessionImpl.State.ERROR
                isInitialised.value -> when {
                    isBuffering.value -> ArdPlayerMediaSessionImpl.State.BUFFERING
                    isAtEnd.value -> ArdPlayerMediaSessionImpl.State.STOPPED
                    isPlaying.value -> ArdPlayerMediaSessionImpl.State.PLAYING
                    else -> ArdPlayerMediaSessionImpl.State.PAUSED
                }
                isConfigured.value -> playlistChangeState ?: ArdPlayerMediaSessionImpl.State.BUFFERING
                else -> ArdPlayerMediaSessionImpl.State.NONE
            }

            mediaSession.setDuration((duration.value * 1000).toLong())
            val currentTimeMS = when {
                isShowingError.value -> PlaybackState.PLAYBACK_POSITION_UNKNOWN
                isInitialised.value -> (currentTime.value * 1000).toLong()
                else -> PlaybackState.PLAYBACK_POSITION_UNKNOWN
            }

            mediaSession.setState(
                playbackState,
                currentTimeMS,
                currentMediaElement?.getPlaybackSpeed() ?: 1f,
                isPlayingChanged
            )

        }
    }




    /**
     * Exposes the state to observers. Most flows are wrapped with asStateFlow, while isConfigured,
     * playlist, lightMode and theme are the MutableStateFlow instances themselves.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal inner class ArdPlayerStateFlow : ArdPlayerViewModelInterface {
        override val isPlaying = state.isPlaying.asStateFlow()
        override val isLive = state.isLive.asStateFlow()
        override val isAudio = state.isAudio.asStateFlow()
        override val currentTime = state.currentTime.asStateFlow()
        override val duration = state.duration.asStateFlow()
        override val mc = state.mc.asStateFlow()
        override val pc = state.pc.asStateFlow()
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

    /**
     * Opens the jump-mark addon's radio shows sheet on a shard of the given config. When the
     * dialog closes, or the addon cannot be found, the shard is discarded in a native execution
     * context.
     */
    override fun openRadioEPGSheetForConfig(playerConfig: PlayerConfig, mediaCollection: MediaCollection) {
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

    /**
     * Called once from finishDestroy on the main thread, just before the WebView is destroyed.
     */
    abstract fun finishDestroyCommunication()

    /**
     * Called at the end of every resetViewHierarchy, after the WebView is in place; the default
     * does nothing.
     */
    protected open fun finalizeLayout(context: Context, ) {}

    /**
     * Called on the main thread while recreateLock is held. The returned view is added behind the
     * WebView and starts hidden.
     */
    protected abstract fun createLocalPlaybackView(context: Context): V

    /**
     * Receives each event that neither a dedicated emitEvent branch nor an interceptor handled,
     * before the callback handler sees it.
     */
    protected abstract fun handleJsPlayerEvent(event: ArdPlayerEvent)


    /**
     * Called from onStart and onStop, and also as a stop-then-start pair when an audio output
     * change requires the playback layer to be reset.
     */
    internal abstract fun onStartImpl()
    internal abstract fun onStopImpl()

    /**
     * Backed by trackingDelegate, whose bridges are added to the WebView; the AGF and Piano
     * factories below work the same way.
     */
    override var trackerFactoryATI: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>?
        get() = trackingDelegate.atiDelegateFactory
        set(value) {
            trackingDelegate.atiDelegateFactory = value
        }

    override var trackerFactoryAGF: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>?
        get() = trackingDelegate.agfDelegateFactory
        set(value) {
            trackingDelegate.agfDelegateFactory = value
        }

    override var trackerFactoryPiano: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>?
        get() = trackingDelegate.pianoDelegateFactory
        set(value) {
            trackingDelegate.pianoDelegateFactory = value
        }
}
