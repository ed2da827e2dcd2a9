/*
 * Carries one node's child delta within a display list and parses it from text using the shared
 * format.
 */
package de.briritra.ardplayer.lib.model.displayList

import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

@Serializable
data class DisplayNodeChildDeltaUpdate(val listId:String, val nodeId:String, val delta:DisplayNodeChildDelta){
    companion object {
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun decodeFromString(value:String?):DisplayNodeChildDeltaUpdate? {
            try {
                // A null input returns null without parsing.
                return value?.let {
                    format.decodeFromString<DisplayNodeChildDeltaUpdate>(it)
                }
            }catch (e:Throwable){
                // Every parse failure is rethrown, wrapped in an IllegalArgumentException.
                throw IllegalArgumentException(e)
            }
        }
    }
}
