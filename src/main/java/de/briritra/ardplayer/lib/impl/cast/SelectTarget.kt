/*
 * Wraps one CastTarget in an internal player event tagged CastMenu.selectCastTarget.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
internal data class SelectTarget(
    val target: CastTarget
) : InternalArdPlayerEvent("CastMenu.selectCastTarget") {
    override fun encode(): String {
        // The generated serializer writes this class's fields through the shared format.
        return format.encodeToString(serializer(), this)
    }
}
