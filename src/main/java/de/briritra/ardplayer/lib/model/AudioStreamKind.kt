/*
 * Audio track kinds mapped to their JSON names; for example, "audio-description" decodes to
 * AUDIO_DESCRIPTION.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind of an audio track, in the web spelling.
 */
@Serializable
enum class AudioStreamKind {
    @SerialName("standard")
    STANDARD,

    @SerialName("audio-description")
    AUDIO_DESCRIPTION,

    @SerialName("original")
    ORIGINAL,
}
