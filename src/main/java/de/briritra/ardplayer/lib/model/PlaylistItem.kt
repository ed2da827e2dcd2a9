package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * One entry of a [Playlist].
 *
 * @param id id of the media behind the entry
 * @param title title shown in the playlist
 * @param subtitle second line, e.g. the series or the date
 * @param image preview image url
 * @param durationSeconds length of the media
 */
@Serializable
data class PlaylistItem(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val image: String? = null,
    val durationSeconds: Double? = null,
)
