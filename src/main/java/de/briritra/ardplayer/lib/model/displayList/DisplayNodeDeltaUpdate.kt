package de.briritra.ardplayer.lib.model.displayList

import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

/**
 * Wenn der Server ein Update auf im Client vorhandenen Daten hat,
 * wird dieser Wert de/serialisiert.
 */
@Serializable
data class DisplayNodeDeltaUpdate(
    val listId: String,
    val delta: DisplayNodeDeltaUpdating
) {
    companion object {
        @JvmStatic
        fun decodeFromString(value: String?): DisplayNodeDeltaUpdate? = value?.let {
            // A null value returns null without parsing. Any failure while decoding is rethrown as
            // IllegalArgumentException carrying the original cause.
            try {
                format.decodeFromString<DisplayNodeDeltaUpdate>(it)
            } catch (e: Throwable) {
                throw IllegalArgumentException(e)
            }
        }
    }
}
