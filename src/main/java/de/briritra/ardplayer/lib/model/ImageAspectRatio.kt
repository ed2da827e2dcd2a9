/*
 * JSON names like "16x9" cannot be Kotlin identifiers because they start with a digit. The
 * constants therefore carry a RATIO_ prefix and map back through SerialName.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The aspect ratio of a meta image.
 */
@Serializable
enum class ImageAspectRatio {
    @SerialName("16x9")
    RATIO_16X9,

    @SerialName("1x1")
    RATIO_1X1,

    @SerialName("4x3")
    RATIO_4X3,

    @SerialName("9x16")
    RATIO_9X16,
}
