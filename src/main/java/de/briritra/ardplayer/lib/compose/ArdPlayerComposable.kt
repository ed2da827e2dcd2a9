package de.briritra.ardplayer.lib.compose

import android.app.PendingIntent
import android.view.View
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.Insets
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.briritra.ardplayer.lib.ARDPlayerCallbackHandler
import de.briritra.ardplayer.lib.ARDPlayerContentCallbackHandler
import de.briritra.ardplayer.lib.ARDPlayerContextHandler
import de.briritra.ardplayer.lib.ARDPlayerPlaylistHandler
import de.briritra.ardplayer.lib.ARDPlayerSettingsHandler
import de.briritra.ardplayer.lib.ArdPlayerBackgroundServiceViewModel
import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerEventHandler
import de.briritra.ardplayer.lib.BottomSheet
import de.briritra.ardplayer.lib.PiPHandler
import de.briritra.ardplayer.lib.RecommendationHandler
import de.briritra.ardplayer.lib.UnstableArdPlayerAPI
import de.briritra.ardplayer.lib.compose.modifiers.onUpdateOf
import de.briritra.ardplayer.lib.compose.utils.stateValue
import de.briritra.ardplayer.lib.utils.AccessibilityUtils

const val TAG = "[Compose]"

/**
 * Observes the [ArdPlayerBaseViewModel] provided by [ArdPlayerBackgroundServiceViewModel.viewModel] and shows it
 * with the [ArdPlayer] composable that takes a [ArdPlayerBaseViewModel].
 *
 * Each handler that is not passed is taken from [backgroundViewModel] and falls back to [playerEventHandler].
 *
 * @param backgroundViewModel provides the [ArdPlayerBaseViewModel] via [ArdPlayerBackgroundServiceViewModel.viewModel]
 * and the default handlers
 * @param errorComposable Will get invoked if no [ArdPlayerBaseViewModel] is available.
 */
@Composable
fun ArdPlayer(
    modifier: Modifier = Modifier.fillMaxSize(),
    backgroundViewModel: ArdPlayerBackgroundServiceViewModel,
    errorComposable: @Composable () -> Unit = {},
    // forwarded ARDPlayer callbacks
    playerEventHandler: ArdPlayerEventHandler? = backgroundViewModel.playerEventHandler.stateValue(),
    callbackHandler: ARDPlayerCallbackHandler? = backgroundViewModel.callbackHandler.stateValue() ?: playerEventHandler,
    contentCallbackHandler: ARDPlayerContentCallbackHandler? = backgroundViewModel.contentCallbackHandler.stateValue() ?: playerEventHandler,
    contextHandler: ARDPlayerContextHandler? = backgroundViewModel.contextHandler.stateValue() ?: playerEventHandler,
    playlistHandler: ARDPlayerPlaylistHandler? = backgroundViewModel.playlistHandler.stateValue() ?: playerEventHandler,
    settingsHandler: ARDPlayerSettingsHandler? = backgroundViewModel.settingsHandler.stateValue() ?: playerEventHandler,
    // misc
    useChromecast: Boolean = true,
    allowFullscreen: Boolean = false,
    isFullscreen: Boolean = false,
    isPip: Boolean = false,
) {
    // get the latest ArdPlayerBaseViewModel...
    val viewModel = backgroundViewModel.viewModel.stateValue()

    // ... and if we have a viewModel, initiate a player instance
    viewModel?.also { model ->
        ArdPlayer(
            modifier = modifier,
            viewModel = model,
            playerEventHandler = playerEventHandler,
            callbackHandler = callbackHandler,
            contentCallbackHandler = contentCallbackHandler,
            contextHandler = contextHandler,
            playlistHandler = playlistHandler,
            settingsHandler = settingsHandler,
            useChromecast = useChromecast,
            allowFullscreen = allowFullscreen,
            isFullscreen = isFullscreen,
            isPiP = isPip,
        )
    } ?: run {
        // Shown whenever the background view model currently holds no player view model, for
        // example before one has been provided. The player composable is then removed entirely.
        errorComposable()
    }
}

/**
 * Initiates and observes an existing [ArdPlayerBaseViewModel] explicitly.
 *
 * @param viewModel the instance will be initiated to a player composition for the UI and to update
 * insideFullscreen and insidePiP
 * @param isHidden hides the player view while true
 * @param playerEventHandler forwarding to the created [ArdPlayerBaseViewModel] owned player instance.
 */
@OptIn(UnstableArdPlayerAPI::class)
@Composable
fun ArdPlayer(
    modifier: Modifier = Modifier.fillMaxSize(),
    viewModel: ArdPlayerBaseViewModel,
    insets: WindowInsets? = WindowInsets(0, 0, 0, 0),
    isHidden: Boolean = false,
    // forwarded ArdPlayerBaseViewModel Callbacks
    playerEventHandler: ArdPlayerEventHandler? = viewModel.playerEventHandler.stateValue(),
    callbackHandler: ARDPlayerCallbackHandler? = viewModel.callbackHandler.stateValue() ?: playerEventHandler,
    contentCallbackHandler: ARDPlayerContentCallbackHandler? = viewModel.contentCallbackHandler.stateValue() ?: playerEventHandler,
    contextHandler: ARDPlayerContextHandler? = viewModel.contextHandler.stateValue() ?: playerEventHandler,
    playlistHandler: ARDPlayerPlaylistHandler? = viewModel.playlistHandler.stateValue() ?: playerEventHandler,
    settingsHandler: ARDPlayerSettingsHandler? = viewModel.settingsHandler.stateValue() ?: playerEventHandler,
    // runtime settings
    useChromecast: Boolean = true,
    allowFullscreen: Boolean = false,
    isFullscreen: Boolean = false,
    isPiP: Boolean = false,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    // The captured density and layout direction only change when the remember keys change. Left
    // and right are resolved with the layout direction, so start and end insets swap under
    // right-to-left.
    val insetModifier = remember(density, layoutDirection, insets, viewModel) {
        Modifier.onUpdateOf(insets) { insets ->
            insets ?: return@onUpdateOf
            val converted = Insets.of(
                insets.getLeft(density, layoutDirection),
                insets.getTop(density),
                insets.getRight(density, layoutDirection),
                insets.getBottom(density)
            )
            // The insets are converted to pixels, e.g. 16.dp at density 2.0 becomes 32 px.
            viewModel.playerInstance.applySafeInsets(converted)
        }
    }

    // overwrite ARDPlayerContextHandler to provide the viewModel as bottom sheet and delegate the rest
    val delegate = contextHandler ?: playerEventHandler
    // This is wrapped in state so that its value can act as a key for the sync effect below. A new
    // handler object is created only when contextHandler, playerEventHandler or viewModel changes,
    // and that change re-applies all handlers.
    val localContextHandler = remember(contextHandler, playerEventHandler, viewModel) {
        mutableStateOf(
            object : ARDPlayerContextHandler {
                // The delegate is not consulted here; the interface default is always used.
                override fun provideFragmentManager(): FragmentManager? {
                    return super.provideFragmentManager()
                }

                // If there is no delegate, or the delegate returns null, the interface default is
                // used.
                override fun getPipHandler(): PiPHandler? {
                    return delegate?.getPipHandler() ?: super.getPipHandler()
                }

                // The bottom sheet is this view model itself; BottomSheetDialog(viewModel) at the
                // end of this composable renders it.
                override fun createBottomSheet(): ArdPlayerBaseViewModel {
                    return viewModel
                }

                // As with the fragment manager, the delegate is bypassed for the bottom sheet.
                @Deprecated("implement createBottomSheet() or provideFragmentManager() instead", ReplaceWith("createBottomSheet()"))
                override val bottomSheet: BottomSheet?
                    get() = super.bottomSheet

                override fun getRecommendationHandler(): RecommendationHandler? {
                    return delegate?.getRecommendationHandler() ?: super.getRecommendationHandler()
                }

                override fun getPendingIntent(): PendingIntent? {
                    return delegate?.getPendingIntent() ?: super.getPendingIntent()
                }

                // This only forwards the request. The viewModel's fullscreen state is driven
                // solely by the isFullscreen parameter.
                override fun onFullscreenChange(fullscreen: Boolean) {
                    // Only follow the parent.
                    if (delegate != null) {
                        delegate.onFullscreenChange(fullscreen)
                    } else {
                        super.onFullscreenChange(fullscreen)
                    }
                }
            }
        )
    }

    // === Synchronizing callbacks ===

    // keep public runtime properties on viewModel in sync
    LaunchedEffect(viewModel, isFullscreen) { viewModel.setFullscreen(isFullscreen) }
    // Each of these effects runs on the first composition and again whenever its key changes.
    // allowFullscreen is set on the player view directly rather than through the view model.
    LaunchedEffect(viewModel, allowFullscreen) { viewModel.playerInstance.setAllowFullscreen(allowFullscreen) }
    LaunchedEffect(viewModel, isPiP) { viewModel.setIsPip(isPiP) }
    LaunchedEffect(viewModel, useChromecast) { viewModel.useChromecast.value = useChromecast }

    // keep the player instance callbacks of the viewModel in sync with viewModel change and composable callback updates
    LaunchedEffect(
        viewModel.playerInstance,
        context,
        playerEventHandler,
        callbackHandler,
        contentCallbackHandler,
        localContextHandler.value,
        playlistHandler,
        settingsHandler
    ) {
        // Any change in the player instance, the context or any handler re-applies the whole set,
        // so the view never keeps a mix of old and new handlers.
        viewModel.playerInstance.apply {
            setActivityContext(context)
            setPlayerEventHandler(playerEventHandler)
            setPlayerCallbackHandler(callbackHandler)
            setPlayerContentCallbackHandler(contentCallbackHandler)
            setPlayerContextHandler(localContextHandler.value)
            setPlayerPlaylistHandler(playlistHandler)
            setPlayerSettingsHandler(settingsHandler)
        }
    }

    // add onBackPressedCallback
    LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher?.also { backPressedDispatcher ->
        val lifecycleOwner = LocalLifecycleOwner.current
        // Registering with the lifecycle owner keeps the callback active only while that owner is
        // started. Removing it on dispose prevents a second registration when the owner, the
        // dispatcher or the view model changes.
        DisposableEffect(lifecycleOwner, backPressedDispatcher, viewModel) {
            backPressedDispatcher.addCallback(lifecycleOwner, viewModel.playerInstance.onBackPressedCallback)
            onDispose { viewModel.playerInstance.onBackPressedCallback.remove() }
        }
    }

    // === accessibility overlay handling
    DisposableEffect(context, viewModel) {
        // The same callback instance must be passed to removeObserver, so it is created once per
        // effect run.
        val accessibilityCallback = AccessibilityUtils.AccessibilityStateCallback { enabled ->
            viewModel.setForceControlsVisible(enabled)
        }

        // Accessibility being enabled forces the player controls to stay visible.
        AccessibilityUtils.observeAccessibilityState(
            context,
            accessibilityCallback
        )

        // The observer is unregistered when the context or the view model changes or the
        // composable leaves, so callbacks never reach a disposed view model.
        onDispose {
            AccessibilityUtils.removeObserver(accessibilityCallback)
        }
    }

    // === initiate AndroidView() with player instance ===
    // A new player instance gets a new view.
    key(viewModel.playerInstance) {
        AndroidView(
            factory = { viewModel.playerInstance },
            modifier = insetModifier.then(modifier),
            update = {
                it.visibility = if (isHidden) View.INVISIBLE else View.VISIBLE
            },
            onRelease = { view ->
                // ensure that this wont leak contexts
                view.setActivityContext(null)

                // unregister callbacks
                view.setPlayerEventHandler(null)
                view.setPlayerCallbackHandler(null)
                view.setPlayerContentCallbackHandler(null)
                view.setPlayerContextHandler(null)
                view.setPlayerPlaylistHandler(null)
                view.setPlayerSettingsHandler(null)
            }
        )
    }

    // This is composed after the player view, so the sheet is drawn on top of it.
    BottomSheetDialog(viewModel)
}
