package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * One format of a stream: a manifest or file url with its type and audio tracks.
 *
 * @param url manifest or file url
 * @param mimeType e.g. "application/vnd.apple.mpegurl" or "video/mp4"
 * @param audios the audio tracks in this media
 * @param maxHResolutionPx widest video resolution in pixels
 * @param maxVResolutionPx highest video resolution in pixels
 */
@Serializable
data class StreamMedia(
    val url: String,
    val mimeType: String,
    val audios: Array<StreamAudioInfo>? = null,
    val forcedLabel: String? = null,
    val maxHResolutionPx: Int? = null,
    val maxVResolutionPx: Int? = null,
) {
    // audios is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StreamMedia

        if (url != other.url) return false
        if (mimeType != other.mimeType) return false
        if (audios != null) {
            if (other.audios == null) return false
            if (!audios.contentEquals(other.audios)) return false
        } else if (other.audios != null) return false
        if (forcedLabel != other.forcedLabel) return false
        if (maxHResolutionPx != other.maxHResolutionPx) return false
        if (maxVResolutionPx != other.maxVResolutionPx) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + (audios?.contentHashCode() ?: 0)
        result = 31 * result + (forcedLabel?.hashCode() ?: 0)
        result = 31 * result + (maxHResolutionPx ?: 0)
        result = 31 * result + (maxVResolutionPx ?: 0)
        return result
    }
}
