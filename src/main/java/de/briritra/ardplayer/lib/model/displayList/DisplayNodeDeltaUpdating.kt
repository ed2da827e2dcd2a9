package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

/**
 * Basistyp für wachsende Inhalte
 */
@Serializable
sealed class DisplayNodeDeltaUpdating : DisplayNodeInteractive(), DisplayNodeHolder {
    override fun setParents(list: DisplayList, parent: DisplayNodeHolder) {
        super.setParents(list, parent)
        children.forEach {
            // Children point to this node, not to the given parent, so each child refers to its
            // direct holder.
            it.setParents(list, this@DisplayNodeDeltaUpdating)
        }
    }

    /**
     * Baut eine Kopie des aktuellen Typs mit neuen Children
     */
    abstract fun copyWithChildren(children: List<DisplayNodeBase>): DisplayNodeDeltaUpdating
}
