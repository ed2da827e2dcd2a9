/*
 * Encodes SeekInterval as its interval Int; decoding an Int that matches no entry makes first
 * throw.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.utils.EnumAsIntSerializer

internal class SeekIntervalSerializer : EnumAsIntSerializer<SeekInterval>(
    "SeekInterval",
    { it.interval },
    { interval -> SeekInterval.entries.first { interval == it.interval } }
)
