/*
 * Defines a serializable container node holding child display nodes, content text and optional CSS
 * class, selector and ARIA attributes.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "scrollingHContainer" identifies this subclass during polymorphic serialization,
 * and the fields with null defaults may be absent from input.
 */
@Serializable
@SerialName("scrollingHContainer")
data class DisplayNodeScrollingHContainer(
    override val children: List<DisplayNodeBase>,
    override val content: String,
    val contentSelector: String? = null,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayContainerNode()
