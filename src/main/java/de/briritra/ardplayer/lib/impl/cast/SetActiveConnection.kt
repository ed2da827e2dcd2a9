/*
 * Wraps an ActiveConnection and a nullable CastTarget in an internal event tagged
 * CastMenu.setActiveConnection.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
internal data class SetActiveConnection(
    val active: ActiveConnection,
    val target: CastTarget?
) : InternalArdPlayerEvent("CastMenu.setActiveConnection") {
    override fun encode(): String {
        // The generated serializer encodes both fields, including a null target.
        return format.encodeToString(serializer(), this)
    }
}
