/*
 * Serializable subtitle track record; forced may be omitted and then defaults to null.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrack (val languageCode: String, val kind: SubtitleKind, val active: Boolean, val label: String,
    var forced: Boolean? = null)
