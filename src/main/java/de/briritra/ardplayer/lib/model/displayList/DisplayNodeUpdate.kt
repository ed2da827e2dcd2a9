/*
 * Carries one list id with its interactive node update, and decodes that pair from a string
 * through the shared format.
 */
package de.briritra.ardplayer.lib.model.displayList

import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
data class DisplayNodeUpdate(
    val listId: String,
    val update: DisplayNodeInteractive
) {
    companion object {
        @JvmStatic
        fun decodeFromString(value: String?): DisplayNodeUpdate? {
            return if (value != null) {
                try {
                    format.decodeFromString<DisplayNodeUpdate>(value)
                } catch (e: Throwable) {
                    // Any decoding failure, errors included, comes out as IllegalArgumentException
                    // with the original cause kept.
                    throw IllegalArgumentException(e)
                }
            } else {
                // Null input gives null instead of failing.
                null
            }
        }
    }
}
