/*
 * Holds the player's stored preferences as one kotlinx.serialization object, with each field
 * stored under a fixed upper-case key.
 */
package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.SeekInterval
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so any key may be absent and then decodes as null.
 * The SerialName keys, not the Kotlin property names, are what stored data matches, so properties
 * can be renamed without losing saved values.
 */
@Serializable
data class SettingsStorage(
    @SerialName("VIDEO_TYPE")
    val videoType: StreamKind? = null,

    @SerialName("VIDEO_LANGUAGE")
    val videoLanguage: String? = null,

    @SerialName("AUDIO_TYPE")
    val audioType: AudioStreamKind? = null,

    @SerialName("AUDIO_LANGUAGE")
    val audioLanguage: String? = null,

    @SerialName("SUBTITLE_ENABLED")
    val subtitleEnabled: Boolean? = null,

    @SerialName("SUBTITLE_TYPE")
    val subtitleType: SubtitleKind? = null,

    @SerialName("SUBTITLE_LANGUAGE")
    val subtitleLanguage: String? = null,

    @SerialName("PLAYLIST_AUTOPLAY")
    val playlistAutoplay: Boolean? = null,

    @SerialName("RECOMMENDATION_AUTOPLAY")
    val recommendationAutoplay: Boolean? = null,

    @SerialName("SEEK_FORWARD_INTERVAL")
    val seekForwardInterval: SeekInterval? = null,

    @SerialName("SEEK_BACKWARD_INTERVAL")
    val seekBackwardInterval: SeekInterval? = null,
)
