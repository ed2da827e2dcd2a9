/*
 * Data holder for a display-list container node whose children may only be select nodes, plus
 * optional CSS and ARIA text.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "selectGroup" replaces the qualified class name, so renaming or moving the class
 * keeps its encoded name.
 */
@Serializable
@SerialName("selectGroup")
data class DisplayNodeSelectGroup(
    override val children: List<DisplayNodeSelect>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayContainerNode()
