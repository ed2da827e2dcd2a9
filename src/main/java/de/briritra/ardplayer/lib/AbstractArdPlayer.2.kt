package de.briritra.ardplayer.lib

import android.content.Context
import android.database.ContentObserver
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.encodeEvent
import de.briritra.ardplayer.lib.utils.changeRequiresPlayerReset
import de.briritra.ardplayer.lib.utils.getCurrentMediaVolume
import de.briritra.ardplayer.lib.utils.removeRequiresPlaybackStop
import de.briritra.ardplayer.lib.utils.isTV
import de.briritra.ardplayer.lib.utils.lazyOnUIThread
import de.briritra.ardplayer.lib.utils.weakReference
import java.util.concurrent.Semaphore

@Suppress("LeakingThis", "ClickableViewAccessibility")
abstract class AbstractArdPlayer<V : View>(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
	FrameLayout(context, attrs, defStyleAttr, defStyleRes), ArdPlayerPublicInterface, ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback, LifecycleEventObserver, DefaultLifecycleObserver {

	companion object

	private var _bottomSheet: BottomSheet? = null
	var activityContext: Context? = null
	internal var foregroundService: ArdPlayerService? = null
	internal var mediaRouterManager: CastMenuMediaRouterManager? = null

	private var safeInsets: Insets? = null
	private var shadowHeight: Int = 0
	private var shadowWidth: Int = 0

	/**
	 * This is the process-wide lifecycle, not the hosting activity's.
	 */
	internal val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle

	private val eventInterceptor = mutableListOf<EventInterceptor?>()

	internal fun addInterceptor(interceptor: EventInterceptor) {
		val el by weakReference(interceptor)
		eventInterceptor.add(el)
		// Entries that have become null are pruned on every add and remove.
		eventInterceptor.removeAll { it == null };
	}

	internal fun removeInterceptor(interceptor: EventInterceptor) {
		eventInterceptor.removeAll { it == interceptor || it == null };
	}

	internal val mediaElementFactories = mutableMapOf<String, ARDPlayerMediaElementFactory>()

	private var volumeDelegate by weakReference<ARDPlayerAudioVolumeDelegate>(null) { old, new ->
		if(old != new) {
			sendVolumeUpdate(new?.getCurrentMediaVolume() ?: getCurrentMediaVolume(this.audioManager), new)
		}
	}

	internal fun setVolumeDelegate(it: ARDPlayerAudioVolumeDelegate) {
		this.volumeDelegate = it
	}

	internal fun removeVolumeDelegate(it: ARDPlayerAudioVolumeDelegate) {
		if(this.volumeDelegate == it) {
			this.volumeDelegate = null;
		}
	}

	internal fun sendVolumeUpdate(volume: Float, fromDelegate: ARDPlayerAudioVolumeDelegate?) {
		// Updates from a delegate that is no longer current are dropped. A null sender matches
		// only while no delegate is set. Muted is derived from the value, so 0f sends muted: true
		// and 0.01f sends muted: false.
		if(this.volumeDelegate == fromDelegate) {
			Log.v("[APlayer]", "send volume update $volume")
			sendPlayerEvent("{ type: 'Player.EXTERNAL_VOLUME_UPDATE', volume: $volume, muted: ${volume == 0f}, track: true }")
		}
	}

	override val mediaSession by lazyOnUIThread {
		ArdPlayerMediaSessionImpl(this)
	}

	protected val uiHandler = Handler(Looper.getMainLooper())
	/**
	 * The background thread starts at construction.
	 */
	private val backgroundThread = HandlerThread("ARDPlayerAsync").apply { start() }
	protected val backgroundHandler = Handler(backgroundThread.looper)

	private var _playerEventHandler by weakReference<ArdPlayerEventHandler>(null) { old, new ->
		Log.d("[APlayer]", "replacing playerEventHandler - $new")
		if(new == null || old != new) {
			when(val bottomSheet = _bottomSheet) {
				is BottomSheetBaseImpl -> {
					val fm = new?.provideFragmentManager()
					if(fm != null) {
						bottomSheet.setFragmentManager(fm)
					}
					else if(bottomSheet.isShowing()) {
						Log.v("[APlayer]", "bottom sheet showing, handler/fragment manager null - assuming recreation")
						bottomSheet.setFragmentManager(null)
					}
					else {
						Log.w("[APlayer]", "could not reset fragment manager for existing bottomSheet - clearing instance")
						// The sheet is concealed before the reference is dropped.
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
	 * If this lambda runs with an event handler that does not implement the interface, the cast
	 * throws ClassCastException.
	 */
	private var playerCallbackHandler by weakReference<ARDPlayerCallbackHandler?>(null, { _playerEventHandler as ARDPlayerCallbackHandler? }, null)
	private var playerContentCallbackHandler by weakReference<ARDPlayerContentCallbackHandler?>(null, { _playerEventHandler as ARDPlayerContentCallbackHandler? }, null)
	private var playerContextHandler by weakReference<ARDPlayerContextHandler?>(null, { _playerEventHandler as ARDPlayerContextHandler? }, null)
	private var playerPlaylistHandler by weakReference<ARDPlayerPlaylistHandler?>(null, { _playerEventHandler as ARDPlayerPlaylistHandler? }, null)
	private var playerSettingsHandler by weakReference<ARDPlayerSettingsHandler?>(null, { _playerEventHandler as ARDPlayerSettingsHandler? }, null)

	/**
	 * Each lock has a single permit, so it is not reentrant. Acquiring it twice on one thread
	 * blocks.
	 */
	private val recreateLock = Semaphore(1)
	private val reconfigureLock = Semaphore(1)

	private val state = ArdPlayerMutableStateFlow().apply {
		// These bare reads are evaluated only for their side effects, and their values are
		// discarded.
		pc
		mc
	}

	private val isTVLazy = lazy { isTV(context) };

	override fun setPlayerEventHandler(value: ArdPlayerEventHandler?) {
		this._playerEventHandler = value
	}

	// scale gesture handling
	private val scaleDetector: ScaleGestureDetector? = if(isTV()) {
		null
	}
	else {
		ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
			override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
				return true
			}

			override fun onScale(detector: ScaleGestureDetector): Boolean {
				// A widening pinch selects COVER and a narrowing one selects CONTAIN. An unchanged
				// span sends nothing.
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

	protected lateinit var webView: WebView
		private set
	private var audioContentObserver: ContentObserver? = null
	private var audioManager: AudioManager? = null
	private var audioCallback: AudioDeviceCallback? = null

	private val onBackPressedCallback: OnBackPressedCallback

	private val playbackAnalyticsManager = PlaybackAnalyticsManager()

	private var layoutController by weakReference<ArdPlayerLayoutController>(null) { _, new ->
		new?.setPlayerUnavailable(!isInitialised());
		safeInsets?.also { new?.applySafeInsets(it) }
	}

	private var audioContextMenu by weakReference<ContextMenu?>(null) { old, new ->
		this.sendPlayerEvent(encodeEvent(new));
	}

	private val viewModelData: ArdPlayerStateFlow by lazy { ArdPlayerStateFlow() };

	init {
		addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
			shadowWidth = right - left
			shadowHeight = bottom - top
		}

		state.run {
			isShowingError
			isConfigured
			isInitialised
			isPlaying
			isAtEnd
			isBuffering
			isAudio
			isFullscreen
			isRemotePlayback
			currentTime
			duration
			playlist
			lightMode
			theme
		}

		// The callback's initial enabled state is taken from willHandleBackNav at construction.
		onBackPressedCallback = object: OnBackPressedCallback(state.willHandleBackNav) {
			override fun handleOnBackPressed() {
				navigateBack()
			}
		}

		// In edit mode webView is never assigned, so reading it throws
		// UninitializedPropertyAccessException.
		if (this.isInEditMode) {
			this.addView(ImageView(context).apply { setImageResource(R.drawable.ic_playbig) })
		} else {
			// setup view
			webView = createWebView(context)
			webView.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE; // the webview/player view should not send accessibility events
			accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE;
			resetViewHierarchy(true)

			// content observers
			this.audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)?.also {
				// The observer runs on uiHandler, so onChange arrives on the main thread. Any
				// change under Settings.System rebuilds the audio context menu, and that menu is
				// sent to the player.
				val audioContentObserver = object : ContentObserver(uiHandler) {
					override fun onChange(selfChange: Boolean) {
						audioContextMenu = AudioManagerContextMenu(it, context);
					}
				}
				// This observer is registered with the application context, not this view, so the
				// registration is not tied to the view's lifetime. The field keeps the observer
				// reachable.
				context.applicationContext.contentResolver.registerContentObserver(
					Settings.System.CONTENT_URI,
					true,
					audioContentObserver
				)
				this.audioContentObserver = audioContentObserver
			}

			audioManager?.apply {
				audioCallback = object : AudioDeviceCallback() {
					// Registering an AudioDeviceCallback makes Android report the devices already
					// connected through onAudioDevicesAdded. This flag skips that first report so
					// startup does not reset or stop playback. The flag belongs to this callback
					// instance.
					var isSetupCall = true;

					override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
						if (isSetupCall) {
							Log.i("[AudioDevice]", "ignoring initial audio device list")
							isSetupCall = false
							return
						}

						val didAddOutput = addedDevices?.firstOrNull {
							it.changeRequiresPlayerReset
						}

						val didAddStop = addedDevices?.firstOrNull {
							it.removeRequiresPlaybackStop
						}

						// If one added device qualifies for both checks, the reset branch wins and
						// the stop branch is skipped.
						if (didAddOutput != null) {
							Log.i("[AudioDevice]", "Added ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "${didAddOutput.address}: " } else { " " }}${didAddOutput.type} ${didAddOutput.productName}, resetting playback layer and stopping player")
							// Stopping and then starting again rebuilds the playback layer for the
							// new output route.
							onStopImpl()
							onStartImpl()

							// The spatial audio event is sent only on API 32 and above.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
								sendPlayerEvent("{type: \"Player.SPATIAL_AUDIO_SUPPORT_CHANGED\"}")
							}
						} else if(didAddStop != null) {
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
							// Removing a stop-relevant device pauses playback, but only if it is
							// playing. Adding such a device only notifies the player.
							if(isPlaying()) {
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

				// With a null handler the callbacks run on the main looper.
				registerAudioDeviceCallback(audioCallback, null)
			}
		}
	}
}
