package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * How the player is embedded into a web page, e.g. for brandingsteps.
 */
@Serializable
data class EmbedConfig(
    val embeddedCode: String? = null,
    val pageUrl: String? = null,
)
