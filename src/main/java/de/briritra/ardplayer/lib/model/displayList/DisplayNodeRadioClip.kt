/*
 * Models a radio clip entry in a display list, carrying its text, state flags and optional image,
 * and forwards a click as an input event.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic serialization, this name is the type tag that selects this class.
 */
@SerialName("x-RadioClip")
@Serializable
data class DisplayNodeRadioClip(
    override val content: String,
    val subtitle: String,
    val isLive: Boolean,
    val clipType: String,
    val isPlaying: Boolean,
    val time: String,
    val image: String? = null,
    override val disabled: Boolean,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val id: String
): DisplayNodeInput() {
    /**
     * Fires the inherited CLICK event.
     */
    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
