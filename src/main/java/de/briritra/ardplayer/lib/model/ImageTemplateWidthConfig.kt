package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Image urls are templates; [placeholder] in an url is replaced by a width between [min] and [max].
 */
@Serializable
data class ImageTemplateWidthConfig(
    val placeholder: String,
    val min: Int? = null,
    val max: Int? = null,
)
