package de.briritra.ardplayer.lib

import android.app.PendingIntent

import androidx.fragment.app.FragmentManager

import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl

/**
 * Callbacks for context interfaces e.g. android.
 */
interface ARDPlayerContextHandler {

    /** Callback when interface wants to set player to fullscreen mode */
    fun onFullscreenChange(fullscreen: Boolean) {
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onFullscreenChange")
    }

    /** Callback used to build the bottomSheet by interface. */
    @Deprecated("implement createBottomSheet() or provideFragmentManager() instead", ReplaceWith("createBottomSheet()"))
    val bottomSheet: BottomSheet?
        get() = createBottomSheet()

    /** Builds a bottomSheet from the provided FragmentManager, or null if none is provided. */
    fun createBottomSheet(): BottomSheet? = provideFragmentManager()?.let { BottomSheetBaseImpl(it) } ?: run {
        // Reached when provideFragmentManager returns null. The deprecated bottomSheet getter also
        // routes here, so overriding neither yields null with this log.
        Log.e("[ArdPlayerEventHandler]", "Could not reveal BottomSheet, neither bottomSheet nor provideFragmentManager implemented on ArdPlayerEventHandler")
        null
    }
    /**
     * Overriding this alone is enough for createBottomSheet to build a BottomSheetBaseImpl.
     */
    fun provideFragmentManager(): FragmentManager? = null

    /** Returns defaultRecommendationHandler if implemented by client. */
    fun getRecommendationHandler(): RecommendationHandler? {
        // Null means the client supplies no default handler.
        return null
    }

    /** Returns the Android PendingIntent that provides connection to the player and its playback controls. */
    fun getPendingIntent(): PendingIntent? {
        return null
    }

    /**
     * Returns pipHandler, used by android's pictureInPicture-window controls.
     */
    fun getPipHandler(): PiPHandler? {
        return null
    }
}
