package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A text field.
 */
@Serializable
@SerialName("textInput")
data class DisplayNodeTextInput(
    override val content: String,
    override val id: String,
    override val disabled: Boolean = false,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayNodeInput()
