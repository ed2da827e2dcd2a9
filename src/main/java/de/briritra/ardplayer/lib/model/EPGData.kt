/*
 * Serializable player guide data: a seeking flag plus optional programme details and clip details,
 * each null when absent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class EPGData(
    val isSeeking : Boolean,
    val epg: EPG?=null,
    val clip: Clip?=null
) {
    @Serializable
    data class EPG(
        val title: String,
        val subtitle: String,
        val synopsis: String,
        val image: String,
        val imageTitle: String?
    )

    @Serializable
    data class Clip(
        val title: String,
        val type: String,
        val image: String?,
        val imageTitle: String?
    )

    companion object {
        /**
         * Passes the plugin-generated serializer and the raw text to decodeOrNull, which produces
         * the result.
         */
        fun decodeFromStringOrNull(value: String): EPGData? = decodeOrNull(serializer(), value)
    }
}
