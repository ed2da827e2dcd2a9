/*
 * Sealed serializable base for display nodes: subclasses supply CSS class, content and ARIA text,
 * while links to the owning list and parent are left out of serialization.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class DisplayNodeBase {
    @Transient
    internal var displayListTop: DisplayList? = null
        private set

    @Transient
    internal var parentNode: DisplayNodeHolder? = null
        private set

    open val isFocusRequested: Boolean = false

    abstract val cssClass: String?
    abstract val content: String ?
    abstract val ariaLabel: String ?
    abstract val ariaRole: String ?

    internal open fun setParents(list: DisplayList, parent: DisplayNodeHolder) {
        displayListTop = list
        parentNode = parent
    }
}
