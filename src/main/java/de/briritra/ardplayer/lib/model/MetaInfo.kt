package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Properties without a default (title, images) are required when decoding; the optional ones fall
 * back to null if absent.
 */
@Serializable
data class MetaInfo(

    /**
     * Optional: Set to add duration in seconds for livestreams
     */
    val durationSeconds: Double? = null,
    /**
     * Optional: Set to true to hide duration for livestreams
     */
    val hideDuration: Boolean? = null,
    /**
     * Title of the media shown in the player
     */
    val title: String,

    /**
     * Optional: Sub-Heading e.g. the days
     */
    val subHeading: String? = null,

    /**
     * Title of the series if the media is part of a series
     */
    val seriesTitle: String? = null,

    /**
     * Optional: Synopsis text, can open a detail view
     */
    val synopsis: String? = null,

    /**
     * Optional - Embeds the player in a custom way to your web page
     * Example: Brandingsteps
     */
    val embed: EmbedConfig? = null,

    /**
     * Optional: Title clip source, e.g. name(s) of creator profile(s) to whom the content is attributed
     */
    val clipSourceName: String? = null,

    /**
     * Optional: Date and Time this broadcast will be shown in ISO 8601 format, e.g. 2000-10-31T01:30:00.000-05:00
     */
    val broadcastedOnDateTime: String? = null,

    /**
     * Optional: The date that the content will be available to for the end-user to stream to.
     * Expected format UTC-string (iso-8601) - for example: 2000-12-31T01:30:00.000-05:00.
     *
     */
    val availableToDateTime: String? = null,

    /**
     * Applies the following labels as defined by the FSK Code of Conduct are possible.
     * These values are internal anchors and may not be displayed to the user.
     */
    val maturityContentRating: MaturityContentRating? = null,

    /**
     * Images to display in the player
     */
    val images: Array<MetaImage>,

    val publicationService: PublicationService? = null,

    /**
     * Change Colors of the Player
     */
    val ciBranding: CIBranding? = null,


) {
    /**
     * A MetaInfo with an empty images array cannot be built; the constructor throws
     * IllegalArgumentException with this message.
     */
    init {
        // validate that images are not empty
        require(images.isNotEmpty()) { "MetaInfo.images[] must not be empty" }
    }

    // images is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MetaInfo

        // These overrides replace the generated data-class versions, so a new constructor property
        // must be added here and in hashCode by hand, or it is ignored.
        if (durationSeconds != other.durationSeconds) return false
        if (hideDuration != other.hideDuration) return false
        if (title != other.title) return false
        if (subHeading != other.subHeading) return false
        if (seriesTitle != other.seriesTitle) return false
        if (synopsis != other.synopsis) return false
        if (embed != other.embed) return false
        if (clipSourceName != other.clipSourceName) return false
        if (broadcastedOnDateTime != other.broadcastedOnDateTime) return false
        if (availableToDateTime != other.availableToDateTime) return false
        if (maturityContentRating != other.maturityContentRating) return false
        // Compares element by element using MetaImage.equals, so the same images in a different
        // order are unequal.
        if (!images.contentEquals(other.images)) return false
        if (publicationService != other.publicationService) return false
        if (ciBranding != other.ciBranding) return false

        return true
    }

    override fun hashCode(): Int {
        // Null properties contribute 0; Int overflow from the 31 multiplier wraps around.
        var result = durationSeconds?.hashCode() ?: 0
        result = 31 * result + (hideDuration?.hashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + (subHeading?.hashCode() ?: 0)
        result = 31 * result + (seriesTitle?.hashCode() ?: 0)
        result = 31 * result + (synopsis?.hashCode() ?: 0)
        result = 31 * result + (embed?.hashCode() ?: 0)
        result = 31 * result + (clipSourceName?.hashCode() ?: 0)
        result = 31 * result + (broadcastedOnDateTime?.hashCode() ?: 0)
        result = 31 * result + (availableToDateTime?.hashCode() ?: 0)
        result = 31 * result + (maturityContentRating?.hashCode() ?: 0)
        // Hashes the array's current elements, so replacing an element after storing this MetaInfo
        // in a hash-based collection changes its hash.
        result = 31 * result + images.contentHashCode()
        result = 31 * result + (publicationService?.hashCode() ?: 0)
        result = 31 * result + (ciBranding?.hashCode() ?: 0)
        return result
    }
}
