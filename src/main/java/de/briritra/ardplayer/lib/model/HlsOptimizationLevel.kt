/*
 * Three HLS optimization levels decoded from lowercase names; no other value decodes.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Level of optimization for Apple HLS streams.
 */
@Serializable
enum class HlsOptimizationLevel {
    @SerialName("none")
    NONE,

    @SerialName("low")
    LOW,

    @SerialName("high")
    HIGH,
}
