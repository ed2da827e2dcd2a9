/*
 * Player-wide settings with a Java-friendly decoder. It maps null input to null and every decoding
 * failure to IllegalArgumentException.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlin.jvm.JvmStatic

/**
 * Config of the player, independent of the media played. It is handed to the web player together
 * with the media collection.
 *
 * @param web config parameters of the web player
 * @param embedded how the player runs when embedded
 * @param imageTemplates how image url templates are resolved
 */
@Serializable
data class PlayerConfig(
    val web: WebConfig? = null,
    val embedded: EmbeddedConfig? = null,
    val imageTemplates: ImageTemplateConfig? = null,
) {
    companion object {
        /**
         * A null value (or a JSON null) returns null. Any decoding failure is rethrown as
         * IllegalArgumentException.
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun decodeFromString(value: String?): PlayerConfig? {
            if (value == null) {
                return null
            }
            return try {
                // The nullable serializer lets the literal text null decode to a null config
                // instead of failing.
                format.decodeFromString(serializer().nullable, value)
            } catch (e: Throwable) {
                throw IllegalArgumentException(e)
            }
        }
    }
}
