package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

/**
 * A user input on the node [id], sent back to the web player.
 *
 * @param data e.g. the selected index or the slider value, as text
 * @param isActive e.g. whether the slider is still being dragged
 */
@Serializable
data class DisplayListInputEvent(
    val id: String,
    val type: DisplayListInputEventType,
    val data: String? = null,
    val isActive: Boolean? = null,
)
