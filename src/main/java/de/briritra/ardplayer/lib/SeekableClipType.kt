/*
 * Seekable clip categories, serialized under lowercase names.
 */
package de.briritra.ardplayer.lib

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SeekableClipType {
    @SerialName("news")
    NEWS,
    @SerialName("weather")
    WEATHER,
    @SerialName("traffic")
    TRAFFIC;

    val serialName get() = serializer().descriptor.getElementName(ordinal)
}
