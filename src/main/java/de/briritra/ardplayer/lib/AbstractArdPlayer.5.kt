package de.briritra.ardplayer.lib

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleEventObserver
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.ArdPlayerColors.*
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.encodeEvent
import de.briritra.ardplayer.lib.utils.getPxDpInt
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class AbstractArdPlayer<V: View> @JvmOverloads constructor (
    context: Context
) : FrameLayout(context), ArdPlayerPublicInterface,
    ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback,
    LifecycleEventObserver, DefaultLifecycleObserver {
    companion object {
        private const val TAG = "APlayer"
    }

    /**
     * Config, insets, theme and slide progress are not sent to the webview until this is true.
     */
    private var webViewReady = false
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Each lock has a single permit. Both are released from the webview script, not from Kotlin,
     * so the script must always end by calling the matching unlock.
     */
    private val reconfigureLock: Semaphore = Semaphore(1)
    private val recreateLock: Semaphore = Semaphore(1)

    // null: not during reconfigure, values: reconfig pending with these shard values
    private var shardPC: PlayerConfig? = null
    private var shardMC: MediaCollection? = null

    private val state = ArdPlayerMutableStateFlow()


    private var isControlsForcedVisible = false


    private var activityContext: Context? = null


    private var _bottomSheet: BottomSheet? = null

    private var playbackView: V? = null

    // #################################################
    // #                  Utils                        #
    // #################################################
    override fun requestViewFocus() {
        Log.d("[${TAG}][FOCUS]", "requestFocus")
        getWebView().requestFocus()
    }

    private fun defaultShareDialog(permalink: String, title: String, custom: String, msg: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        // Blank msg yields just the permalink. A msg that already holds the permalink is used as
        // is; otherwise the permalink is put in front, e.g. "p" and "Look" give "p\nLook".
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
        if (!custom.isBlank()) {
            // sets the share description on some platforms
            intent.putExtra(Intent.EXTRA_SUBJECT, custom)
        }

        // falls back to the subject when no title is given
        val shareTitle = title.ifBlank { custom }
        // With both title and custom blank, no EXTRA_TITLE is set.
        if (!shareTitle.isBlank()) {
            // Sets the share chooser title on some platforms
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle)
        }

        // Without an activity context no chooser is shown and the share is dropped.
        val context = activityContext
        if (context != null) {
            context.startActivity(Intent.createChooser(intent, null))
        }
    }

    /**
     * Acquires recreateLock on a background thread and never releases it here; the injected script
     * releases it through controller.unlockRecreateLock, so a second create or dispose waits until
     * the previous script has finished. Acquiring on the main thread would block the UI.
     */
    private fun evalJsWithLock(tag: String, js: String) {
        thread(true) {
            Log.v("[${TAG}]", "aquire js lock (${tag}) for ${Thread.currentThread().id}: ${Thread.currentThread().getName()}")
            recreateLock.acquire()
            Log.v("[${TAG}]", "js lock aquired (${tag}) for ${Thread.currentThread().id}")

            // evaluateJavascript is posted to the main looper because WebView calls belong on the
            // UI thread, while the acquiring thread only waits for the permit.
            uiHandler.post {
                getWebView().evaluateJavascript(js) {
                    Log.v("[${TAG}]", "js injection done (${tag}) for ${Thread.currentThread().id}")
                }
            }
            Log.v("[${TAG}]", "js injection performed (${tag}) for ${Thread.currentThread().id}")
        }
    }

    private fun applyPlayerConfig() {
        if (!webViewReady) {
            Log.v("[${TAG}]", "webview not ready - not applying config yet")
            return
        }
        // The bottom sheet is concealed before any config change is applied.
        _bottomSheet?.conceal {}
        Log.d("[${TAG}]", "applying changed config, complete? ${isConfigured()}")
        onPlayerConfigChanged()
        if (isConfigured()) {
            // Clearing both marks that no reconfigure is pending with stored values.
            shardMC = null
            shardPC = null
            val initialised = state.isInitialised()
            state.isInitialised().value = false
            // reconfigure is blocking so it's run in another thread
            thread {
                // The permit stays taken after this thread ends; only the script's
                // controller.unlockReconfigureLock call frees it, so each reconfigure waits for
                // the previous create or dispose to finish.
                reconfigureLock.acquire()
                uiHandler.post {
                    // The view hierarchy is rebuilt when a player was already initialised or no
                    // playback view exists yet.
                    if(initialised.value || playbackView == null) {
                        resetViewHierarchy()
                    }

                    playbackView?.visibility = View.VISIBLE

                    Log.v("[${TAG}]", "set config - create player (fullscreen support: ${allowFullscreen})")
                    val hasSheetLayout = getLayoutController() != null
                    val isTV = isTV()
                    val allowPiP = getPlayerContextHandler()?.pipHandler != null
                    val useRecommendationDelegate = getPlayerContextHandler()?.recommendationHandler != null
                    // A '-' is written into versionInfo when no receiver ID is available.
                    val receiverID = CastContextInitializer.getReceiverID() ?: '-'
                    val serializedPlayerConfig = Json.encodeToString(pc)
                    val serializedMediaCollection = Json.encodeToString(mc)

                    val showFocusOutlines = isTV()
                    val disableFullscreen = !allowFullscreen
                    val isMiniPlayerActive = isControlsForcedVisible
                    // False both when there is no menu and when it has no entries.
                    val hasAudioContextMenu = getAudioContextMenu()?.entries?.let { it.count() > 0 } == true
                    val audioContextMenuEvent = getAudioContextMenu().encodeEvent()

                    // Within the script, the existing player is reused through setConfig when it
                    // has a view controller and an error controller; otherwise the old instance is
                    // disposed and a new one is built with its event listeners. The setTimeout
                    // callback then reapplies the native flags, frees both locks and only then
                    // reports isInitialised true.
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
                        // update app
                        controller.unlockRecreateLock('create');
                        controller.unlockReconfigureLock('create');
                        controller.updateStateBool('isInitialised', true);
                    });
                     """.trimIndent()
                    )
                }
            }
        } else if(state.isInitialised().value) {
            // disable init when config is unset
            Log.v("[${TAG}]", "unset config - dispose player")
            // Cleared at once, before the dispose runs, so readers see the player as gone right
            // away.
            state.isInitialised().value = false

            // Disposal follows the same pattern as create: reconfigureLock is taken here and freed
            // by the dispose script's setTimeout.
            thread {
                reconfigureLock.acquire()
                uiHandler.post {
                    Log.v("[${TAG}]", "unset config - dispose player => handler runnable")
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


    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val windowInsets = WindowInsetsCompat.toWindowInsetsCompat(insets, this)

        // Status and navigation bar insets are combined into one value.
        applySafeInsets(windowInsets.getInsets(
            WindowInsetsCompat.Type.statusBars() or
                    WindowInsetsCompat.Type.navigationBars()
        ))

        // The insets are returned unconsumed so child views still receive them.
        return insets
    }

    private var safeInsets: Insets? = null
    internal fun applySafeInsets(insets: Insets) {
        // Stored before the readiness check, so the latest insets are kept even when the webview
        // cannot take them yet.
        safeInsets = insets
        if(!webViewReady) {
            Log.v("[${TAG}]", "webview not ready - not applying insets yet ${insets}")
            return
        }
        Log.v("[${TAG}]", "applying insets ${insets}")
        // Values go through getPxDpInt in top, right, bottom, left order, the order setSafeInset
        // expects.
        getWebView().evaluateJavascript("""
                try {
                    setSafeInset(${getPxDpInt(insets.top)}, ${getPxDpInt(insets.right)}, ${getPxDpInt(insets.bottom)}, ${getPxDpInt(insets.left)})
                } catch (e) {
                    console.error(e)
                }
            """.trimIndent(), null)
        // The layout controller only gets the insets when the webview was ready.
        getLayoutController()?.applySafeInsets(insets)
    }
    private fun togglePlayerCSSClass(cssClass: String, toggle: Boolean) {
        // The null check in the script makes this a no-op while no player exists.
        getWebView().evaluateJavascript("""
                try {
                    if(jsPlayer != null) {
                        jsPlayer.getTarget().classList.toggle('$cssClass', $toggle)
                    }
                } catch (e) {
                    console.error(e);
                }
            """, null)
    }


    private var allowFullscreen = false
    fun setAllowFullscreen(allowed: Boolean) {
        // Unchanged values are ignored. Before initialisation the flag is only stored and applied
        // at create time through disableFullscreen.
        if(allowFullscreen == allowed) return
        allowFullscreen = allowed
        if(isInitialised()) {
            setForceButtonHidden("FullscreenButton", !allowFullscreen)
        }
    }

    override fun setForceControlsVisible(showControlsWithoutPlay: Boolean) {
        // Kept so that the next create reapplies it through isMiniPlayerActive.
        this.isControlsForcedVisible = showControlsWithoutPlay
        runPlayerCommand("setForceControlsVisible", showControlsWithoutPlay.toString())
    }


    override fun onSlide(slideProgress: Float) {
        if(webViewReady) {
            // Progress is scaled by 100, e.g. 0.25 becomes 25.0.
            getWebView().evaluateJavascript("setNativeSheetProgress(${slideProgress * 100})") {}
        }
    }

    // #################################################
    // #                 Style                         #
    // #################################################
    internal fun publishPlayerTheme() {
        if (!webViewReady) {
            return
        }

        // Falls back to the webview's context when no activity context is set.
        val colors = ArdPlayerColors.forContext(activityContext ?: getWebView().context)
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

        // Both the dark and the light palette are sent in one call; the argument order must match
        // setDynamicColors' parameters.
        this@AbstractArdPlayer.getWebView().evaluateJavascript(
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

}
