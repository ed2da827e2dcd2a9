package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Livestream and manifest settings of a media collection.
 *
 * @param isLive whether the collection is a livestream
 * @param dvrWindowSeconds how far back a livestream can be seeked
 * @param startTime ISO 8601 start of the live event
 * @param endTime ISO 8601 end of the live event
 */
@Serializable
data class LiveConfig(
    val isLive: Boolean = true,
    val dvrWindowSeconds: Double? = null,
    val startTime: String? = null,
    val endTime: String? = null,
)
