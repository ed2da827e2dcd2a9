package de.briritra.ardplayer.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleEventObserver
import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.jsinterface.TrackingDelegates
import de.briritra.ardplayer.lib.model.ContentEvent
import de.briritra.ardplayer.lib.model.EPGData
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.SettingsStorage
import de.briritra.ardplayer.lib.model.format
import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate
import de.briritra.ardplayer.lib.utils.ArdPlayerToast
import de.briritra.ardplayer.lib.utils.ardPlayerToast
import de.briritra.ardplayer.lib.utils.getCurrentMediaVolume
import de.briritra.ardplayer.lib.utils.setMediaVolume
import de.briritra.ardplayer.lib.utils.Haptics
import de.briritra.ardplayer.lib.utils.getPxDpInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.util.concurrent.Semaphore

abstract class AbstractArdPlayer<V : View>(context: Context) : FrameLayout(context), ArdPlayerPublicInterface, ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback, LifecycleEventObserver, DefaultLifecycleObserver {
    companion object

    private var activityContext: Context? = null
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Despite its name, this handler is also bound to the main looper, so work posted here runs on
     * the main thread, in the same queue as uiHandler.
     */
    val backgroundHandler = Handler(Looper.getMainLooper())
    /**
     * Commands are collected here until the page first reports isInitialised = true; the list is
     * then replayed and the field set to null.
     */
    private var commandBuffer: MutableList<Pair<String, String>>? = mutableListOf()

    /**
     * One permit each. The page gives the permit back through unlockRecreateLock or
     * unlockReconfigureLock.
     */
    private val recreateLock = Semaphore(1)
    private val reconfigureLock = Semaphore(1)
    private val trackingDelegate = TrackingDelegates()

    /**
     * Pending config for a shard. Player.SHARD_JOINED moves it into pc/mc, and
     * Player.SHARD_DISCARDED drops it.
     */
    private var shardPC: PlayerConfig? = null
    private var shardMC: MediaCollection? = null

    private var isDisposing = false

    private var playbackView: V? = null
    private val state = ArdPlayerMutableStateFlow()
    private val eventInterceptor = mutableListOf<EventInterceptor>()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Stored sizes that getNativeViewDimensions reports to the page as "<w>x<h>" after getPxDpInt.
     */
    private var shadowWidth: Int = 0
    private var shadowHeight: Int = 0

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

                // Lets the page start playback without a tap, so autoplay and programmatic play()
                // work.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                needInitialFocus = false
                useWideViewPort = true
                loadWithOverviewMode = false

                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

                userAgentString = Networking.getUserAgent()

                // Rasters the page while it is offscreen, so the player does not flash blank when
                // it scrolls or slides in.
                setOffscreenPreRaster(true)
            }

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    // Answering with null cancels the chooser. Returning true without ever calling
                    // the callback would stop the WebView from opening any later chooser.
                    filePathCallback?.onReceiveValue(null)

                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Only https URLs stay in the WebView. Every other scheme is handed to the
                    // system as ACTION_VIEW, and a null request or URL falls through to false.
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

            // Methods on this bridge are called on the WebView's JavaBridge thread, not the main
            // thread. That is why the UI work below is posted to a handler.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun setPreventNativeScroll(prevented: Boolean, reason: String) {
                    Log.i("[APlayer]", "native scroll disabled: $reason $prevented")
                    layoutController?.setLayoutGesturesDisabled(prevented, reason)
                }

                @JavascriptInterface
                fun getNativeViewDimensions(): String {
                    return "${getPxDpInt(shadowWidth)}x${getPxDpInt(shadowHeight)}"
                }

                @JavascriptInterface
                fun getVolume(): Float {
                    Log.v("[APlayer]", "getVolume")
                    // A volume delegate takes precedence. The audio manager is only used when
                    // there is none.
                    return volumeDelegate?.currentMediaVolume ?: getCurrentMediaVolume(
                        audioManager
                    )
                }

                @JavascriptInterface
                @Throws(IOException::class)
                fun setVolume(volume: Float) {
                    Log.v("[APlayer]", "setVolume $volume")
                    volumeDelegate?.setMediaVolume(volume) ?: setMediaVolume(audioManager, volume)
                }

                @JavascriptInterface
                fun pageLoaded() {
                    // Back on the main thread, the ready flag is set first. Then the lifecycle
                    // observer is added, which the lifecycle only allows from the main thread.
                    // Tracking is registered after that, and the theme is published last.
                    uiHandler.post {
                        setWebViewReady(true)
                        lifecycle.addObserver(this@AbstractArdPlayer)

                        // this@apply is the WebView being built here.
                        trackingDelegate.registerJavascriptInterfaceAfterPageload(this@apply)
                        publishPlayerTheme()
                    }
                }

                @JavascriptInterface
                fun instanceDisposed() {
                    // A disposal reported by the page is only finished if this side started it;
                    // otherwise it is ignored.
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

                // Only the most recently returned element is held. Each call replaces it, so the
                // earlier one becomes collectable.
                private var weakInstanceHardReference : ArdPlayerMediaElement<*>? = null

                @JavascriptInterface
                @Throws(InterruptedException::class)
                fun getVideoView(controller: String): ArdPlayerMediaElement<*>? {
                    // keep a hard reference, otherwise the element may be collected once this call returns
                    val mediaElement = createMediaElement(controller)
                    weakInstanceHardReference = mediaElement?.weakDelegatingReference
                    return weakInstanceHardReference
                }

                @JavascriptInterface
                fun onSettingsChanged(mediaType: String, data: String) {
                    try {
                        // Any mediaType other than "video" is treated as audio. A payload that
                        // fails to decode is logged and the handler is not called.
                        playerSettingsHandler?.onSettingsChanged(
                            if (mediaType == "video") MediaType.VIDEO else MediaType.AUDIO,
                            format.decodeFromString<SettingsStorage>(data)
                        )
                    } catch (e: Exception) {
                        Log.e("[APlayer]", "could not notify changed settings: $mediaType $data", e)
                    }
                }

                @JavascriptInterface
                fun performHaptics(pattern: String) {
                    try {
                        // The pattern must be the exact name of a Haptics.Pattern constant.
                        // Otherwise valueOf throws, and the error is logged.
                        Haptics.perform(Haptics.Pattern.valueOf(pattern), this@AbstractArdPlayer)
                    } catch (e: Exception) {
                        Log.e("[APlayer]", "could not perform haptics: $pattern", e)
                    }
                }

                @JavascriptInterface
                fun emitEvent(type: String, payload: String) {
                    playerCallbackHandler
                    // Handling moves off the bridge thread into the main-looper queue, so events
                    // are processed in arrival order. Any exception thrown directly in this block
                    // ends up in the onFailure below.
                    backgroundHandler.post {
                        kotlin.runCatching {
                            // handle specific events that are not handled via normal ArdPlayerEvent mapping
                            when (type) {
                                "BSNative.setList" -> {
                                    Log.v("[APlayer][BSNative]", "setList $payload")
                                    kotlin.runCatching {
                                        DisplayList.decodeFromString(payload, this@AbstractArdPlayer)
                                            ?.let { dspl ->  bottomSheet?.setDisplayList(dspl) }
                                    }.onFailure { Log.e("[APlayer]", "could not render BottomSheet.displayList", it) }
                                }
                                "Playlist.updated" -> {
                                    val u = Playlist.Update.decodeFromStringOrNull(payload)

                                    if (u != null) {
                                        // The previous moreOfTitle is carried into the new
                                        // playlist. If toPlaylist returns null, the current
                                        // playlist stays as it is.
                                        val p = u.toPlaylist(playlist?.moreOfTitle)

                                        if (p != null) {
                                            playlist = p
                                            this@AbstractArdPlayer.playerPlaylistHandler?.onPlaylistChanged(
                                                p
                                            )
                                        }
                                    }
                                }
                                "Playlist.currentIndexChanged" -> {
                                    // A missing or non-integer currentIndex drops the event.
                                    // Malformed JSON throws and is logged by the outer handler.
                                    val index =
                                        Json.Default.parseToJsonElement(payload).jsonObject["currentIndex"]?.jsonPrimitive?.intOrNull
                                            ?: return@post

                                    // With no playlist yet, the playlist stays null, but the
                                    // handler and lastPlaylistIndex still receive the index.
                                    val newPlaylist = playlist?.copy(currentIndex = index)
                                    newPlaylist?.coreMutex = true
                                    playlist = newPlaylist

                                    this@AbstractArdPlayer.playerPlaylistHandler?.onPlaylistCurrentIndexChanged(index)
                                    this@AbstractArdPlayer.state.lastPlaylistIndex = index
                                }
                                "Playlist.itemSelected" -> {
                                    val i = Playlist.ItemSelected.decodeFromStringOrNull(payload)

                                    if (i != null) {
                                        this@AbstractArdPlayer.playerPlaylistHandler?.onPlaylistItemSelected(
                                            i.item,
                                            i.index,
                                            i.autoplay,
                                            i.afterDivider
                                        )
                                    }
                                }
                                "Player.RELOAD_CONFIG" -> {
                                    // update player config AND seek to latest position
                                    Log.e("[APlayer]", payload)

                                    // An unparsable payload counts as paused at 0.0, so the player
                                    // seeks to 0.0 without playing. The config is applied before
                                    // the seek so the seek targets the reloaded config.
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
                                    this@AbstractArdPlayer.bottomSheet?.reveal { ->
                                        Log.v("[APlayer][BSNative]", "reveal done")
                                        // This string is a JavaScript object literal with unquoted
                                        // keys, not strict JSON.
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
                                    // A missing id falls back to "invalid-uuid" and is looked up
                                    // like any other id. Only the first entry with an equal id has
                                    // its callback run.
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
                                    // The activity context is preferred. Otherwise the context
                                    // passed to createWebView is used.
                                    val activity = getActivityContext() ?: context

                                    ardPlayerToast(
                                        activity,
                                        format.decodeFromString<ArdPlayerToast>(payload),
                                        lightMode,
                                        isAudio(),
                                        theme,
                                    )
                                }

                                "Player.MINIMIZE_BUTTON_PRESSED" -> uiHandler.post {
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
                                    EPGData.decodeFromStringOrNull(payload)?.let {
                                        // EPG updates that arrive while seeking are ignored. Only
                                        // settled data reaches the media session and the callback.
                                        if (!it.isSeeking) {
                                            mediaSession.setEpgData(it)
                                            playerCallbackHandler?.onEpgDataChange(it)
                                        }
                                    }
                                }

                                "NativePip.pipStateRequest" -> {
                                    val active = Json.Default
                                        .parseToJsonElement(payload).jsonObject["active"]?.jsonPrimitive
                                        ?.booleanOrNull ?: false
                                    Log.v("[APlayer][PiP]", "state requested - active: $active")

                                    playerContextHandler?.pipHandler?.handlePiPRequest(active)
                                }

                                "super_fullscreen_activation" -> {
                                    playerContextHandler?.onFullscreenChange(true)
                                }

                                "super_fullscreen_deactivation" -> {
                                    playerContextHandler?.onFullscreenChange(false)
                                }

                                "MultiStream.select" -> {
                                    // Decoding into Map<String, String> throws if any value is not
                                    // a JSON string, such as a number or null, and the whole event
                                    // is then dropped. Missing keys become "", except endTime,
                                    // which stays null.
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
                                    val parsed = Json.Default.decodeFromString<Map<String, String>>(payload)

                                    playerContentCallbackHandler?.onVariantSelected(
                                        parsed["id"] ?: "",
                                        parsed["title"] ?: "",
                                        parsed["payload"],
                                    )
                                }

                                "Jumpmarks.ContentEventAction" -> {
                                    val action = ContentEvent.ActionEvent.decodeFromStringOrNull(payload)

                                    if (action != null) {
                                        playerContentCallbackHandler?.onContentEventAction(
                                            mediaId = action.mediaId,
                                            action = action.action,
                                        )
                                    }
                                }

                                "AddonNativeSharing.share" -> {
                                    val parsed = Json.Default.decodeFromString<Map<String, String>>(payload)

                                    // The default dialog is shown when onShare returns false or
                                    // there is no handler. The default dialog does not receive
                                    // preview.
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
                                    val parsed = Json.Default.parseToJsonElement(payload).jsonObject

                                    // A missing index becomes -1. timer counts only if it is
                                    // literally true. payload is passed only when it is a JSON
                                    // object, otherwise as "".
                                    playerContentCallbackHandler?.onRecommendationSelected(
                                        index = parsed["index"]?.jsonPrimitive?.intOrNull ?: -1,
                                        contentId = parsed["id"]?.jsonPrimitive?.contentOrNull ?: "",
                                        isTimerRecommendation = parsed["timer"]?.jsonPrimitive?.booleanOrNull == true,
                                        payload = parsed["payload"]?.jsonObject?.toString() ?: "",
                                    )
                                }

                                "AddonRecommendations.SHOW_NATIVE_UI" -> {
                                    val parsed = Json.Default.parseToJsonElement(payload).jsonObject

                                    playerContextHandler?.recommendationHandler?.showRecommendations(
                                        reason = when(parsed["reason"]?.jsonPrimitive?.content) {
                                            "user" -> NativeRecommendationReason.USER_INTERACTION
                                            else -> NativeRecommendationReason.CLIP_ENDED
                                        },
                                        useTimer = parsed["useTimer"]?.jsonPrimitive?.booleanOrNull ?: false,
                                    )
                                }

                                "Player.RECONFIGURE" -> {
                                    mediaSession.setEpgData(null)
                                }

                                "Player.REQUEST_STICKY_SHEET_STATE" -> {
                                    uiHandler.post {
                                        // Unknown state names are only logged, and the layout is
                                        // left unchanged.
                                        when(Json.Default.parseToJsonElement(payload).jsonObject["state"]?.jsonPrimitive?.contentOrNull) {
                                            "hidden" -> layoutController?.setLayoutState(ArdPlayerLayoutState.HIDDEN)
                                            "collapsed" -> layoutController?.setLayoutState(ArdPlayerLayoutState.COLLAPSED)
                                            "expanded" -> layoutController?.setLayoutState(ArdPlayerLayoutState.EXPANDED)
                                            else -> Log.i("[APlayer]", "requested unknown sticky sheet state '${Json.Default.parseToJsonElement(payload).jsonObject["state"]?.jsonPrimitive?.contentOrNull}'")
                                        }
                                    }
                                }

                                "Player.SHARD_JOINED" -> {
                                    Log.v("[APlayer]", "shard joined, update state")
                                    // The pending shard config becomes the active config, and the
                                    // pending slots are cleared. A hidden player is raised to
                                    // collapsed so the joined player becomes visible. Listeners
                                    // are notified last, once pc/mc hold the new values.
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
                                    // Interceptors are asked in list order. The first one that
                                    // returns true consumes the event, and no later interceptor,
                                    // handler or callback sees it.
                                    if (eventInterceptor.any { it.interceptEvent(type, payload) })
                                        return@post

                                    // Blank and "{}" payloads are mapped as no payload (null).
                                    val event = ArdPlayerEvent.mapEvent(type, payload.takeIf { it.isNotBlank() && it != "{}" })
                                    this@AbstractArdPlayer.handleJsPlayerEvent(event)
                                    this@AbstractArdPlayer.playerCallbackHandler?.onEvent(event)

                                    // onEvent has already run at this point. A payload that does
                                    // not decode throws an Exception rather than an Error, so the
                                    // catch below does not take it, and the outer onFailure logs
                                    // it.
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

                @Suppress("unused")
                @JavascriptInterface
                fun updateStateBool(key: String, value: Boolean) {
                    // The state flows are written directly on the JavaBridge thread. Only the view
                    // and media-session work below is posted to the main thread.
                    when (key) {
                        "isFullscreen" -> this@AbstractArdPlayer.state.isFullscreen.value =
                            value

                        "isShowingError" -> this@AbstractArdPlayer.state.isShowingError.value =
                            value

                        "isLive" -> this@AbstractArdPlayer.state.isLive.value =
                            value

                        "isPlaying" -> {
                            // The media session is activated on the main thread when playback
                            // starts while the session is inactive.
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

                            // The buffer is captured, then cleared right away, so a later
                            // isInitialised = true cannot replay the commands again. The captured
                            // commands run on the main thread in the order they were queued.
                            if (this@AbstractArdPlayer.state.isInitialised.value == true) {
                                commandBuffer?.let { rBuffer ->

                                    this@AbstractArdPlayer.uiHandler.post {
                                        Log.v("[APlayer]", "running command buffer $rBuffer")
                                        rBuffer.forEach { (name, arguments) ->
                                            this@AbstractArdPlayer.runPlayerCommand(name, arguments)
                                        }
                                    }
                                }
                                commandBuffer = null
                            }

                            layoutController?.let { lc ->
                                this@AbstractArdPlayer.uiHandler.post {
                                    // The player is shown as unavailable only when it is not
                                    // initialised and also not configured.
                                    lc.setPlayerUnavailable(!value && !this@AbstractArdPlayer.isConfigured())
                                }
                            }
                        }

                        "isBuffering" -> this@AbstractArdPlayer.state.isBuffering.value =
                            value

                        "willHandleBackNav" -> this@AbstractArdPlayer.state.willHandleBackNav = value
                        "isAtEnd" -> {
                            // Only a change from at end to not at end (true → false), such as a
                            // replay, reactivates the media session.
                            if (this@AbstractArdPlayer.state.isAtEnd.value == true && !value) {
                                this@AbstractArdPlayer.uiHandler.post {
                                    this@AbstractArdPlayer.mediaSession.activate(true)
                                }
                            }
                            this@AbstractArdPlayer.state.isAtEnd.value =
                                value
                        }

                        "isAudio" -> {
                            // For audio, the background becomes transparent and the playback view
                            // becomes invisible. INVISIBLE, unlike GONE, keeps the view's layout
                            // size.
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

                    // This runs after every boolean update, including unknown keys. The play-state
                    // flag is passed as true only for isPlaying.
                    backgroundHandler.post {
                        state.updateMediaSession(key == "isPlaying")

                        playerCallbackHandler?.onStateChange(key)
                    }
                }

                @Suppress("unused")
                @JavascriptInterface
                fun updateStateDouble(key: String, value: Double) {
                    when (key) {
                        "currentTime" -> this@AbstractArdPlayer.state.currentTime.value = value
                        "duration" -> this@AbstractArdPlayer.state.duration.value = value
                        else -> Log.e("[APlayer]", "unknown double state variable updated: $key")
                    }

                    // Time updates refresh the media session without flagging a play-state change.
                    backgroundHandler.post {
                        state.updateMediaSession(false)

                        playerCallbackHandler?.onStateChange(key)
                    }
                }
            }, "controller")

            // This is an empty bridge object.
            addJavascriptInterface(
                // bridge object the player page uses as "timeoutController"
                object {},
                    "timeoutController",
            )
            trackingDelegate.addJavascriptInterfaceTo(this)

            // On TV, focus returns to the WebView whenever it loses focus while the activity
            // window has focus but no focused view. Otherwise the D-pad would have nothing to
            // control.
            if (isTV()) {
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
            // A missing or unparsable Chrome version yields -1.
            val chromeMajorVersion = chromeRegex.find(WebSettings.getDefaultUserAgent(this@AbstractArdPlayer.context))
                ?.groupValues?.lastOrNull()?.toIntOrNull() ?: -1

            // The version is rounded down to a multiple of 10 and clamped to 50..70. For example,
            // Chrome/119 → 110 → 70, Chrome/63 → 60, and Chrome/47 → 40 → 50. Chrome/45 and below,
            // or -1, map to 45. The targets are therefore always 45, 50, 60 or 70.
            val targetVersion = if (
                chromeMajorVersion > 45
            ) {
                (((chromeMajorVersion)/10) * 10).coerceAtLeast(50).coerceAtMost(70)
            }
            else{
                45
            }
            Log.v("[APlayer]", "WebView version: $chromeMajorVersion - Using target: $targetVersion")

            // The URL uses https, so shouldOverrideUrlLoading keeps it inside the WebView.
            loadUrl("https://appassets.androidplatform.net/assets/player/chrome$targetVersion/index.html?isTV=${isTV()}")

            // This also applies when the version is unknown (-1). The page is told about the link
            // state through setCurrentDownlink: 10 when a network is available, 0 when it is lost.
            if (chromeMajorVersion <= 60){
                Log.v("[APlayer]", "using NetworkCallback to polyfill Network Information API")

                val builder = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                }

                // The existing callback is reused when the WebView is created again.
                val callback = networkCallback ?: object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            Log.v("[APlayer]", "network available")

                            uiHandler.post{
                                // Network callbacks arrive on a ConnectivityManager thread, but
                                // the WebView may only be used from the main thread.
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

                // The callback is stored even when no ConnectivityManager is available, in which
                // case it was never registered.
                networkCallback = callback
            }
        }
    }
}
