package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata of a clip for the AGF measurement, with the measurement's own key names ("nol_c0" ...).
 */
@Serializable
data class AGFClipData(
    val title: String? = null,
    val assetid: String? = null,
    val program: String? = null,
    val length: String? = null,
    @SerialName("nol_c0") val nolC0: String? = null,
    @SerialName("nol_c2") val nolC2: String? = null,
    @SerialName("nol_c7") val nolC7: String? = null,
    @SerialName("nol_c8") val nolC8: String? = null,
    @SerialName("nol_c9") val nolC9: String? = null,
    @SerialName("nol_c10") val nolC10: String? = null,
    @SerialName("nol_c12") val nolC12: String? = null,
    @SerialName("nol_c13") val nolC13: String? = null,
    @SerialName("nol_c18") val nolC18: String? = null,
)
