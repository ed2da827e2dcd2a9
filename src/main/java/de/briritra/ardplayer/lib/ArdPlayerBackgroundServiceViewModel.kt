/*
 * Builds a player view model around a player owned by a bound background service. Construction
 * binds ArdPlayerService. When the binder arrives, the service's player view is detached from any
 * old parent and wrapped in a WrapperViewModel, published through viewModel, which stays null
 * until then. Handler flows and display-list calls forward to one ArdPlayerViewModelHandlerImpl,
 * which the wrapper also receives, so both share state.
 */
package de.briritra.ardplayer.lib

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.ViewGroup

import androidx.lifecycle.AndroidViewModel

import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ArdPlayerBackgroundServiceViewModel(
    private val application: Application,
    private val handler: ArdPlayerViewModelHandlerImpl
) : AndroidViewModel(application), ArdPlayerViewModelHandlerInterface {

    /**
     * Null until the service connects and again after onCleared; observers must handle both cases.
     */
    private val _viewModel = MutableStateFlow<ArdPlayerBaseViewModel?>(null)
    val viewModel = _viewModel.asStateFlow()
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Binders of any other type are ignored, and viewModel stays null.
            if (service is ArdPlayerService.VideoServiceBinder) {
                Log.v("[Utils]", "got service instance")

                // detach the player view from any parent it is still attached to
                (service.playerInstance.parent as? ViewGroup)?.let {
                    // An Android view may have only one parent, so attaching it elsewhere while it
                    // still has one would throw.
                    it.removeView(service.playerInstance)
                }
                // Each connection creates a new wrapper around the same service player and
                // replaces any earlier one.
                _viewModel.value = WrapperViewModel(application, this@ArdPlayerBackgroundServiceViewModel.handler, service.playerInstance)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only logs; the last wrapper stays published in viewModel.
            Log.e("[Utils]", "Service disconnected unexpectedly!")
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so serviceConnection is set
     * before this runs; moved above it, bindService would receive null. BIND_AUTO_CREATE starts
     * the service if it is not running.
     */
    init {
        Log.v("[Utils]", "init - bind service with context")
        val success = application.bindService(
            Intent(application, ArdPlayerService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        // The result is only logged; when it is false, no connection callback arrives.
        Log.v("[Utils]", "service bound: $success")
    }

    /**
     * Gives each view model its own fresh handler.
     */
    constructor(application: Application) : this(application, ArdPlayerViewModelHandlerImpl())

    override fun onCleared() {
        super.onCleared()
        // Dropped before unbinding, so observers release the wrapper before the service connection
        // ends.
        _viewModel.value = null
        application.unbindService(serviceConnection)
    }

    class WrapperViewModel(
        application: Application,
        handler: ArdPlayerViewModelHandlerImpl,
        instance: ExoArdPlayer
    ) : ArdPlayerBaseViewModel(
        application,
        handler,
        instance
    ) {
        override fun onCleared() {
            // the wrapped player instance is owned by the service, so nothing is released here
        }
    }

    /**
     * This and each override below forward to handler, the same instance passed to the wrapper.
     */
    override val bottomSheetDisplayList: StateFlow<DisplayList?>
        get() = handler.bottomSheetDisplayList
    override val bottomSheetRevealed: StateFlow<Boolean>
        get() = handler.bottomSheetRevealed
    override val callbackHandler: MutableStateFlow<ARDPlayerCallbackHandler?>
        get() = handler.callbackHandler
    override val contentCallbackHandler: MutableStateFlow<ARDPlayerContentCallbackHandler?>
        get() = handler.contentCallbackHandler
    override val contextHandler: MutableStateFlow<ARDPlayerContextHandler?>
        get() = handler.contextHandler
    override val playerEventHandler: MutableStateFlow<ArdPlayerEventHandler?>
        get() = handler.playerEventHandler
    override val playlistHandler: MutableStateFlow<ARDPlayerPlaylistHandler?>
        get() = handler.playlistHandler
    override val settingsHandler: MutableStateFlow<ARDPlayerSettingsHandler?>
        get() = handler.settingsHandler

    override var _bottomSheetConcealer: ((() -> Unit) -> Unit)?
        get() = handler._bottomSheetConcealer
        set(value) {
            handler._bottomSheetConcealer = value
        }

    override fun applyChildDeltaUpdate(it: DisplayNodeChildDeltaUpdate) {
        handler.applyChildDeltaUpdate(it)
    }

    override fun applyDeltaUpdate(it: DisplayNodeDeltaUpdate) {
        handler.applyDeltaUpdate(it)
    }

    override fun applyUpdate(it: DisplayNodeUpdate) {
        handler.applyUpdate(it)
    }

    override fun conceal(done: () -> Unit) {
        handler.conceal(done)
    }

    override fun reveal(done: () -> Unit) {
        handler.reveal(done)
    }

    override fun setDisplayList(list: DisplayList) {
        handler.setDisplayList(list)
    }
}
