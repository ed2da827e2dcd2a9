/*
 * Wraps a list of CastTargets in an internal event tagged CastMenu.setCastTargets.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
internal data class SetTargets(
    val targets: List<CastTarget>
) : InternalArdPlayerEvent("CastMenu.setCastTargets") {
    override fun encode(): String {
        // List order is kept, and each element goes through CastTarget's serializer.
        return format.encodeToString(serializer(), this)
    }
}
