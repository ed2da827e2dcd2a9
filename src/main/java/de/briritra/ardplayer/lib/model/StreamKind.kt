/*
 * Stream kinds decoded from their hyphenated JSON names. A value outside these three makes the
 * enclosing Stream fail to decode.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind of a stream, in the web spelling.
 */
@Serializable
enum class StreamKind {
    @SerialName("main")
    MAIN,

    @SerialName("sign-language")
    SIGN_LANGUAGE,

    @SerialName("audio-description")
    AUDIO_DESCRIPTION,
}
