package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A block of text.
 */
@Serializable
@SerialName("p")
data class DisplayNodeParagraph(
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val allowHtml: Boolean = false,
) : DisplayNodeGeneric()
