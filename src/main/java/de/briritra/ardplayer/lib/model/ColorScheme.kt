/*
 * Maps the serialized strings "dark" and "light" to two color scheme values.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ColorScheme {
    @SerialName("dark")
    DARK,

    @SerialName("light")
    LIGHT
}
