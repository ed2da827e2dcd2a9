/*
 * FSK labels whose JSON names equal the constant names. The SerialName annotations keep decoding
 * tied to those exact strings even if a constant is renamed.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The labels of the FSK Code of Conduct.
 */
@Serializable
enum class MaturityContentRating {
    @SerialName("FSK0")
    FSK0,

    @SerialName("FSK6")
    FSK6,

    @SerialName("FSK12")
    FSK12,

    @SerialName("FSK16")
    FSK16,

    @SerialName("FSK18")
    FSK18,
}
