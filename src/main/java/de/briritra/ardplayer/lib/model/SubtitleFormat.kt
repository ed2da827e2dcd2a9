/*
 * Each constant serializes to the lowercase name in its SerialName, so renaming a constant does
 * not change the JSON.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The format of a subtitle source, spelled as the subtitle runnables expect it ("vtt", "ebutt",
 * "mp4vtt").
 */
@Serializable
enum class SubtitleFormat {
    @SerialName("vtt")
    VTT,

    @SerialName("ebutt")
    EBUTT,

    @SerialName("mp4vtt")
    MP4VTT,
}
