/*
 * Fixed seek step sizes; each entry serializes as its Int interval, not its name.
 */
package de.briritra.ardplayer.lib

import kotlinx.serialization.Serializable

@Serializable(with = SeekIntervalSerializer::class)
enum class SeekInterval(internal val interval: Int) {
    INTERVAL_10(10),
    INTERVAL_15(15),
    INTERVAL_30(30),
    INTERVAL_60(60),
    INTERVAL_90(90)
}
