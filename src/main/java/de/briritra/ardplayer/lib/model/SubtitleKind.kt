/*
 * Lists the subtitle kinds; each constant serializes under a hyphenated name identical to its
 * stringVal, so both forms match.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind of a subtitle
 */
@Serializable
enum class SubtitleKind(val stringVal: String) {
    @SerialName("normal") NORMAL("normal"),
    @SerialName("simple-language") SIMPLE_LANGUAGE("simple-language"),
    @SerialName("closed-captions") CLOSED_CAPTIONS("closed-captions"),
    @SerialName("forced") FORCED("forced")
}
