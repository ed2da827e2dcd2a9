package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * A Subtitle source.
 * There may be multiple subtitles for one stream, for multiple languages (languageCode)
 * or different kinds (kind). For one language and kind there may be multiple different
 * sources.
 *
 * @property kind see `SubtitleKind`
 * @property languageCode language code of the subtitle
 * @property sources subtitle source URLs (and type information)
 */
@Serializable
data class Subtitle(
    val kind: SubtitleKind,
    val languageCode: String,
    val sources: Array<SubtitleSource>,
) {
    // Arrays need content-based comparison and hashing
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Subtitle

        if (kind != other.kind) return false
        if (languageCode != other.languageCode) return false
        // Compares array elements, so two subtitles with identical sources count as equal even
        // when held in separate arrays.
        if (!sources.contentEquals(other.sources)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + languageCode.hashCode()
        // Content hash matches the contentEquals check above, so equal subtitles also hash alike
        // in sets and maps.
        result = 31 * result + sources.contentHashCode()
        return result
    }
}
