package de.briritra.ardplayer.lib.utils

import kotlinx.serialization.Serializable

/**
 * Both fields are optional; ardPlayerToast shows nothing unless at least one of them is non-blank.
 */
@Serializable
data class ArdPlayerToast(
    val icon: String?,
    val title: String?,
)
