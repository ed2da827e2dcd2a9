/*
 * Enums the page and the library exchange as serialized strings.
 */
package de.briritra.ardplayer.lib.impl.cast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Kind of a cast target in the page's cast menu. */
@Serializable
internal enum class CastTargetType {
    /**
     * The SerialName values, not the constant names, are what appears in the serialized JSON.
     */
    @SerialName("video")
    VIDEO,

    @SerialName("audio")
    AUDIO,
}

/** The connection the page shows as active. */
@Serializable
internal enum class ActiveConnection {
    @SerialName("none")
    NONE,

    @SerialName("chromecast")
    CHROMECAST,
}
