package de.briritra.ardplayer.lib

import kotlinx.serialization.Serializable

/** 
 * Used for error callback from ARDPlayer.
 */
@Serializable
data class ARDPlayerErrorEvent(
    val isCritical: Boolean,
    val message: String,
    // optional infos if available
    val info: String? = null,
)
