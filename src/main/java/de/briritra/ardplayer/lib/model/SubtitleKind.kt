package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * The kind of a subtitle
 */
@Serializable
enum class SubtitleKind(val stringVal: String) {
    NORMAL("normal"),
    SIMPLE_LANGUAGE("simple-language"),
    CLOSED_CAPTIONS("closed-captions"),
    FORCED("forced")
}
