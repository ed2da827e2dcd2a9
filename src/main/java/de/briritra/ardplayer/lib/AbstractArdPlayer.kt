package de.briritra.ardplayer.lib

import android.content.BroadcastReceiver
import android.content.Context
import android.database.ContentObserver
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.Insets
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.jsinterface.TrackingDelegates
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import java.util.concurrent.Semaphore
import kotlin.Lazy
import kotlin.Pair
import kotlin.properties.ReadWriteProperty

/**
 * V is the type of the playback view kept in playbackView. Because this class implements both
 * DefaultLifecycleObserver and LifecycleEventObserver, androidx lifecycle delivers the
 * DefaultLifecycleObserver callback for an event before onStateChanged for that same event.
 */
abstract class AbstractArdPlayer<V : View>(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, set, defStyleAttr, defStyleRes),
    ArdPlayerPublicInterface,
    ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback,
    LifecycleEventObserver,
    DefaultLifecycleObserver {

    companion object {
        private const val TAG = "[APlayer]"
    }

    private var _bottomSheet: BottomSheet? = null
    private var activityContext: Context? = null
    private var allowFullscreen = false
    private var commandBuffer: MutableList<Pair<String, String>>? = null
    private var currentMediaElement: ArdPlayerMediaElement<*>? = null
    private var foregroundService: ArdPlayerService? = null
    private var hdmiBroadcastReceiver: BroadcastReceiver? = null
    private var isControlsForcedVisible = false
    private var isDisposed = false
    private var isDisposing = false
    private var mediaRouterManager: CastMenuMediaRouterManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var playbackView: V? = null
    private var safeInsets: Insets? = null
    private var shadowHeight: Int = 0
    private var shadowWidth: Int = 0
    private var shardMC: MediaCollection? = null
    private var shardPC: PlayerConfig? = null
    private var webViewAdded = false
    private var webViewReady = false

    /**
     * This is the process-wide lifecycle, not the hosting activity's. Its events follow the whole
     * app moving between foreground and background, so rotating or switching between activities
     * does not trigger them.
     */
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle
    /**
     * Starts as true, so the player counts as resumed until the first lifecycle event says
     * otherwise.
     */
    private var isResumed = true

    private val trackingDelegate: TrackingDelegates = TrackingDelegates()
    private val eventInterceptor = mutableListOf<EventInterceptor>()
    private val mediaElementFactories = mutableMapOf<String, ARDPlayerMediaElementFactory>()
    private val volumeDelegateDelegate: ReadWriteProperty<(Any)?, ARDPlayerAudioVolumeDelegate>
    private val mediaSessionDelegate: Lazy<Any>

    private val uiHandler: Handler
    private val backgroundThread: HandlerThread
    private val backgroundHandler: Handler
    private val _playerEventHandlerDelegate: ReadWriteProperty<Any?, ArdPlayerEventHandler>
    private val playerCallbackHandlerDelegate: ReadWriteProperty<Any?, ARDPlayerCallbackHandler>
    private val playerContentCallbackHandlerDelegate: ReadWriteProperty<Any?, ARDPlayerContentCallbackHandler>
    private val playerContextHandlerDelegate: ReadWriteProperty<Any?, ARDPlayerContextHandler>
    private val playerPlaylistHandlerDelegate: ReadWriteProperty<Any?, ARDPlayerPlaylistHandler>
    private val playerSettingsHandlerDelegate: ReadWriteProperty<Any?, ARDPlayerSettingsHandler>
    private val recreateLock: Semaphore
    private val reconfigureLock: Semaphore
    private val state: ArdPlayerMutableStateFlow
    private val isTVDelegate: Lazy<Any>
    private val scaleDetector: ScaleGestureDetector
    /**
     * Stays null until a WebView is assigned. Code that reads it has to handle null, for example
     * during teardown or before setup.
     */
    private var webView: WebView? = null

    private var audioContentObserver: ContentObserver? = null
    private var audioManager: AudioManager? = null
    private var audioCallback: AudioDeviceCallback? = null
    private val onBackPressedCallback: OnBackPressedCallback
    private val playbackAnalyticsManager: PlaybackAnalyticsManager
    private val layoutControllerDelegate: ReadWriteProperty<Any?, ArdPlayerLayoutController>
    private val audioContextMenuDelegate: ReadWriteProperty<Any?, ContextMenu>
    private val viewModelDataDelegate: Lazy<Any>


    /**
     * Each of these overrides only forwards to the interface default, which is empty. Any handling
     * added to one of them runs before onStateChanged receives the same event.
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
}
