package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * One stream of a media collection, e.g. the main video or a sign-language version.
 *
 * @param kind see `StreamKind`
 * @param kindName label of the stream for the user
 * @param isDefault whether this stream is chosen when the user has no preference
 * @param videoLanguageCode language of the video, e.g. for sign language
 * @param media the formats (manifests, files) this stream is offered in
 */
@Serializable
data class Stream(
    val kind: StreamKind,
    val kindName: String? = null,
    val isDefault: Boolean? = null,
    val videoLanguageCode: String? = null,
    val media: Array<StreamMedia>,
) {
    init {
        require(media.isNotEmpty()) { "Stream.media[] must not be empty" }
    }

    // media is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Stream

        if (kind != other.kind) return false
        if (kindName != other.kindName) return false
        if (isDefault != other.isDefault) return false
        if (videoLanguageCode != other.videoLanguageCode) return false
        if (!media.contentEquals(other.media)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + (kindName?.hashCode() ?: 0)
        result = 31 * result + (isDefault?.hashCode() ?: 0)
        result = 31 * result + (videoLanguageCode?.hashCode() ?: 0)
        result = 31 * result + media.contentHashCode()
        return result
    }
}
