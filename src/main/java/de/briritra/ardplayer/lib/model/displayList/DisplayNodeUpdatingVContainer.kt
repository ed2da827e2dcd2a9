/*
 * Defines a serializable display node that holds child nodes, a content string and optional
 * styling and accessibility fields, and can be rebuilt with a new child list.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic serialization, "updatingVContainer" is the name that identifies this subclass.
 */
@Serializable
@SerialName("updatingVContainer")
data class DisplayNodeUpdatingVContainer (
    val centered: Boolean = false,
    override val id: String,
    override val children: List<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayNodeDeltaUpdating() {
    /**
     * Uses the data-class copy so only children changes, and every other field, including centered
     * and id, carries over as is.
     */
    override fun copyWithChildren(children: List<DisplayNodeBase>) : DisplayNodeUpdatingVContainer {
        return copy(children = children)
    }
    companion object
}
