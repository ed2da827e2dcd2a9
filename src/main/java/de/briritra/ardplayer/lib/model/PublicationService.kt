package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * The service (channel, station) that publishes the media.
 */
@Serializable
data class PublicationService(
    val name: String,
    val id: String? = null,
    val partner: String? = null,
)
