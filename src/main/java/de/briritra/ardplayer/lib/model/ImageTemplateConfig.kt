/*
 * Serializable image template settings with an optional width and an optional array of named
 * sizes, using array-aware equality and hashing.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageTemplateConfig(val width: ImageTemplateWidthConfig? = null,
                               val size: Array<ImageTemplateNamedSizeConfig>? = null) {

    // Compares the size array by content instead of by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageTemplateConfig

        if (width != other.width) return false
        // Two null arrays count as equal, but null against non-null does not.
        if (!size.contentEquals(other.size)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null width or null array each contributes 0, which keeps the hash consistent with
        // equals.
        return (width?.hashCode() ?: 0) * 31 + size.contentHashCode()
    }
}
