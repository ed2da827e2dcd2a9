/*
 * Without SerialName, the JSON uses the constant names VIDEO and AUDIO verbatim.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * The kind of media a setting applies to.
 */
@Serializable
enum class MediaType {
    VIDEO,
    AUDIO
}
