/*
 * Channel layouts decoded from lowercase JSON names. An unknown name makes the surrounding model
 * fail to decode.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The channel layout of an audio track.
 */
@Serializable
enum class AudioStreamChannels {
    @SerialName("mono")
    MONO,

    @SerialName("stereo")
    STEREO,

    @SerialName("surround")
    SURROUND,
}
