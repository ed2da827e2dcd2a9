/*
 * Holds one audio stream's kind and language code; channel layout, channel count, Atmos flag and
 * codec default to null when absent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
public data class StreamAudioInfo(
    val kind: AudioStreamKind,
    val languageCode: String,
    val channels: AudioStreamChannels? = null,
    val channelCount: Int? = null,
    val isAtmos: Boolean? = null,
    val codec: String? = null,
)
