/*
 * Declares a settings-change callback per media type whose default body only logs an error when it
 * is not overridden.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.SettingsStorage

interface ARDPlayerSettingsHandler {
    fun onSettingsChanged(media: MediaType, data: SettingsStorage) {
        Log.e("[ArdPlayerEventHandler]", "no handler implemented for ARDPlayerSettingsHandler.onSettingsChanged")
    }

}
