/*
 * Defines a serializable container node for the display list that adds only a centered flag to the
 * members it overrides.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded or decoded polymorphically, this class is identified by the serial name
 * "hContainer" instead of its class name.
 */
@Serializable
@SerialName("hContainer")
data class DisplayNodeHContainer(
    val centered: Boolean,
    override val children: List<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayContainerNode()
