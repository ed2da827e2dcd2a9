package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * One format of a stream: a manifest or file url with its type and audio tracks.
 *
 * @param url manifest or file url
 * @param mimeType e.g. "application/vnd.apple.mpegurl" or "video/mp4"
 * @param audios the audio tracks in this media
 * @param forcedLabel label shown instead of the one derived from the media
 * @param maxHResolutionPx widest video resolution in pixels
 * @param maxVResolutionPx highest video resolution in pixels
 */
@Serializable
data class StreamMedia(
    val url: String,
    val mimeType: String,
    val audios: List<StreamAudioInfo>? = null,
    val forcedLabel: String? = null,
    val maxHResolutionPx: Int? = null,
    val maxVResolutionPx: Int? = null,
)
