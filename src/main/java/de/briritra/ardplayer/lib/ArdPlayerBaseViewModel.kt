package de.briritra.ardplayer.lib

import android.app.Application
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

/**
 * Base view model for the video player
 */
@OptIn(UnstableArdPlayerAPI::class)
abstract class ArdPlayerBaseViewModel(application: Application, handler: ArdPlayerViewModelHandlerImpl, instance: ExoArdPlayer) :
    ArdPlayerAbstractViewModel(application, instance), ArdPlayerViewModelHandlerInterface by handler {
}
