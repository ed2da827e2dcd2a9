/*
 * Serializable record of a player event; mapEvent resolves the raw type string through a lookup
 * table built once from ArdPlayerEvents, keeping the raw string alongside.
 */
package de.briritra.ardplayer.lib

import kotlinx.serialization.Serializable

@Serializable
data class ArdPlayerEvent(val type: ArdPlayerEvents, val typeString: String, val payload: String?) {

    companion object {
        private val typeMap = ArdPlayerEvents.entries.associateBy(ArdPlayerEvents::typeString)

        private fun mapTypeString(type: String): ArdPlayerEvents {
            // Any unmatched string becomes EXTENSION_EVENT, while typeString still holds it.
            return typeMap[type] ?: ArdPlayerEvents.EXTENSION_EVENT
        }

        internal fun mapEvent(type: String, payload: String?): ArdPlayerEvent {
            return ArdPlayerEvent(
                type = mapTypeString(type),
                typeString = type,
                payload = payload
            )
        }
    }

}
