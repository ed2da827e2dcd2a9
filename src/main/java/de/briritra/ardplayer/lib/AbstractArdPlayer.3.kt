package de.briritra.ardplayer.lib

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Color
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.os.postDelayed
import androidx.core.view.children
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import de.briritra.ardplayer.lib.compose.getDisplayListStyleAudio
import de.briritra.ardplayer.lib.compose.getDisplayListStyleVideo
import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.utils.isCoreSupportedMediaKey
import de.briritra.ardplayer.lib.utils.isLazyInitialized
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlin.properties.Delegates

abstract class AbstractArdPlayer<V : View>(context: Context) : FrameLayout(context),
    ArdPlayerPublicInterface,
    ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback,
    LifecycleEventObserver,
    DefaultLifecycleObserver {

    private val uiHandler: Handler
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var safeInsets: Insets? = null
    private var isDisposing = false
    private var isDisposed: Boolean = false

    private var foregroundService: ArdPlayerService? = null

    private var _bottomSheet: BottomSheet? = null
    override var playerCallbackHandler: ARDPlayerCallbackHandler?
        by Delegates.observable<ARDPlayerCallbackHandler?>(null) { _, _, _ -> }
    override var playerContentCallbackHandler: ARDPlayerContentCallbackHandler?
        by Delegates.observable<ARDPlayerContentCallbackHandler?>(null) { _, _, _ -> }
    override var playerContextHandler: ARDPlayerContextHandler?
        by Delegates.observable<ARDPlayerContextHandler?>(null) { _, _, _ -> }
    override var playerPlaylistHandler: ARDPlayerPlaylistHandler?
        by Delegates.observable<ARDPlayerPlaylistHandler?>(null) { _, _, _ -> }
    override var playerSettingsHandler: ARDPlayerSettingsHandler?
        by Delegates.observable<ARDPlayerSettingsHandler?>(null) { _, _, _ -> }
    override var pc: PlayerConfig
        get() = state.pc.value
        set(value) {
            state.pc.value = value
        }
    override var mc: MediaCollection
        get() = state.mc.value
        set(value) {
            state.mc.value = value
        }

    private var mediaRouterManager: CastMenuMediaRouterManager? = null
    private val backgroundThread: HandlerThread
    private val reconfigureLock: Semaphore
    private val recreateLock: Semaphore
    private val isTV by lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    private val scaleDetector: ScaleGestureDetector?

    private var audioContentObserver: ContentObserver? = null
    internal var audioManager: AudioManager? = null
    private var audioCallback: AudioDeviceCallback? = null
    private var hdmiBroadcastReceiver: BroadcastReceiver? = null

    private var playbackView: V? = null
    private var webViewAdded = false

    private val state = ArdPlayerMutableStateFlow()

    /**
     * `DeprecationLevel.ERROR` makes any use of this property from Kotlin a compile error.
     */
    @Deprecated(
        "Use the exploded separate event handlers!",
        level = DeprecationLevel.ERROR
    )
    override val playerEventHandler: ArdPlayerEventHandler
        get() = _playerEventHandler

    private val lifecycle = ProcessLifecycleOwner.get().lifecycle
    internal var currentMediaElement: ArdPlayerMediaElement<*>? = null

    protected var webViewReady: Boolean = false
        private set(v) {
            if (v) {
                Log.v(LOG_TAG, "webview ready")
            }
            // The pending insets and the config are applied only on a false-to-true change. The
            // insets are then cleared, so a later ready signal does not apply them again.
            val isReadyChanged = field != v
            field = v
            if (isReadyChanged && v) {
                safeInsets?.let { applySafeInsets(it) }
                safeInsets = null
                applyPlayerConfig()
            }
        }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The scale detector sees every touch but never intercepts. Interception is left to the
        // default behaviour.
        scaleDetector?.onTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    // Media element factories, keyed by controller name
    private val mediaElementFactories: MutableMap<String, ARDPlayerMediaElementFactory> =
        mutableMapOf()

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
            // Disposes the old element only when the factory returned a different instance, so a
            // reused element is never disposed while in use. With no factory for the controller
            // the result is null, so the previous element is still disposed and cleared.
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

    internal fun startForeground(notificationId: Int = -1, notification: Notification? = null) {
        Log.v(LOG_TAG, "startForeground $foregroundService with $notificationId: $notification")
        foregroundService?.startForegroundPlayback(notificationId, notification)
    }

    internal fun stopForeground() {
        Log.v(LOG_TAG, "stop Foreground $foregroundService")
        foregroundService?.stopForegroundPlayback()
        // Posted to the UI thread because `stopForeground()` is also called from `destroy()` and
        // config changes.
        uiHandler.post {
            mediaSession.deactivate()
        }
    }

    /**
     * Created on first access and cached. The audio or video style is chosen once, at creation.
     * `clearSheetResources()` drops the cache so the next access builds a sheet with the current
     * style. Without a `playerContextHandler` this yields null.
     */
    private val bottomSheet: BottomSheet?
        get() = _bottomSheet?.also {
            Log.v(LOG_TAG, "Get existing BottomSheet")
        } ?: playerContextHandler?.createBottomSheet().also {
            Log.v(LOG_TAG, "Create new BottomSheet")
            _bottomSheet = it
            if (it is BottomSheetBaseImpl) {
                it.setStyle(if (state.isAudio.value) getDisplayListStyleAudio() else getDisplayListStyleVideo())
            }
        }

    internal fun clearSheetResources() {
        _bottomSheet?.conceal { }
        _bottomSheet = null
    }

    private fun onPlayerConfigChanged() {
        if (isConfigured) {
            uiHandler.post {
                mediaRouterManager?.onPlayerConfigChanged()
            }
        } else {
            stopForeground()
        }
    }

    internal fun finishDestroy() {
        Log.v(LOG_TAG, "finishDestroy - ${!isDisposed}")
        // This guard makes `finishDestroy()` run its body once, although the interrupt path and
        // the delayed fallback can both call it.
        if (!isDisposed) {
            isDisposed = true
            uiHandler.post {
                finishDestroyCommunication()
                webView.destroy()
            }
            // `destroy()` already called `quitSafely()`. `quit()` also drops messages still queued
            // for later.
            backgroundThread.quit()
        }
    }

    override fun destroy() {
        isDisposing = true
        val player: AbstractArdPlayer<V> = this

        uiHandler.post {
            lifecycle.removeObserver(player)
            // only dispose if initialized
            if (isLazyInitialized(player::mediaSession)) {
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
        // Compared with `true` so that a null state counts as not initialised and destroys
        // immediately.
        if (state.isInitialised.value == true) {
            Log.v(LOG_TAG, "destroy - dispose player")
            // Waits for any running reconfigure to finish before disposing. The JS snippet
            // releases both locks on the next tick after `disposeInstance()`, even when that call
            // throws.
            val thread = thread {
                try {
                    reconfigureLock.acquire()
                } catch (ex: InterruptedException) {
                    player.finishDestroy()
                    return@thread
                }
                uiHandler.post {
                    Log.v(LOG_TAG, "destroy - dispose player => handler runnable")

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
                // Runs 2000 ms after `destroy()` whether or not the handshake finished.
                // Interrupting a thread still blocked in `acquire()` makes it call
                // `finishDestroy()` itself, so both paths may reach it.
                thread.interrupt()
                finishDestroy()
            }
        } else {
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

        _bottomSheet?.conceal { }

        removeAllViews()
    }

    private fun resetViewHierarchy(isConstructor: Boolean = false) {
        Log.v(LOG_TAG, "resetVideoView (isConstructor: $isConstructor)")
        if (isConstructor || !isConfigured) {
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Every child except the web view is dropped, so the web view keeps its state across
        // resets.
        children.filter { it != webView }.forEach(this::removeView)
        if (!isConstructor) {
            // Replacing the playback view waits for `recreateLock`. The destroy script releases
            // that lock, so this blocks while a dispose is pending.
            recreateLock.acquire()
            playbackView = createLocalPlaybackView(context)?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                visibility = View.GONE
                // Index 0 places the playback view behind the web view, which is added later and
                // kept across resets.
                addView(this, 0)
                // `addView` has just assigned default params. They are copied so that only the
                // gravity changes.
                layoutParams = FrameLayout.LayoutParams(layoutParams).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL
                }
            }
            recreateLock.release()
        }
        // Ensures the web view is added only once, because this method runs again on each reset.
        if (!webViewAdded) {
            addView(webView)
            webViewAdded = true
        }
        finalizeLayout(context)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Log.d("[APlayer][KEYCODE]", "dispatch in player $event")
        // Back is never forwarded, so the host keeps handling navigation. System keys reach the
        // web view only if they are core-supported media keys. Forwarded events are always
        // reported as consumed.
        return if (event != null && event.keyCode != KeyEvent.KEYCODE_BACK && (event.isCoreSupportedMediaKey || event.isSystem.not())) {
            webView.dispatchKeyEvent(event)
            true
        } else {
            false
        }
    }

    fun enableReactNativeQuirksMode() {
        // The argument ends one call and opens another. This only works if the command is emitted
        // as `name(argument)`.
        runPlayerCommand("console.log", """'enabling react native quirks mode'); window.enableReactNativeQuirksMode(""")
    }

    companion object {
        private const val LOG_TAG = "[APlayer]"
    }
}
