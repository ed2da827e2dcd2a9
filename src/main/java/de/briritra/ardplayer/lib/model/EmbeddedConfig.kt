/*
 * Serializable settings where a missing base URL or autoplay flag stays null.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class EmbeddedConfig(
    val baseUrl: String? = null,
    val allowAutoplay: Boolean? = null,
)
