package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A container that wraps multiple [displayNodes][DisplayNodeBase] vertically on top of each other.
 */
@Serializable
@SerialName("vContainer")
public data class DisplayNodeVContainer internal constructor(

    val centered: Boolean = false,

    override val children: List<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayContainerNode()
