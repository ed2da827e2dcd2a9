package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * @param preferredColorScheme Indicates the preferred colorScheme to be used for the stream as Enum. Can be null if not defined for the stream.
 * @param textColor Indicates the textColor to be used for the stream. Can be null if not defined for the stream.
 * @param backgroundColor Indicates the backgroundColor to be used for the stream. Can be null if not defined for the stream.
 * @param backgroundColorBleed Whether the background color bleeds. Can be null if not defined for the stream.
 * @param appliesToOnDemand Whether the branding applies to on-demand content. Can be null if not defined for the stream.
 */
@Serializable
data class CIBranding(
    val preferredColorScheme: ColorScheme? = null,
    val textColor: String? = null,
    val backgroundColor: String? = null,
    val backgroundColorBleed: Boolean? = null,
    val appliesToOnDemand: Boolean? = null,
)
