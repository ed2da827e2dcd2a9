package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * A named image size: [placeholder] in an image url template is replaced by [name] for images of
 * [width] pixels.
 */
@Serializable
data class ImageTemplateNamedSizeConfig(
    val placeholder: String,
    val name: String,
    val width: Int,
)
