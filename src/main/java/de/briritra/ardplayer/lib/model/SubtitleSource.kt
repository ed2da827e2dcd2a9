package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * A subtitle source URL (and type)
 *
 * @property kind `SubtitleFormat` of the source
 * @property url source url
 */
@Serializable
data class SubtitleSource(
    val kind: SubtitleFormat,
    val url: String? = null,
)
