package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

@Serializable
sealed class DisplayContainerNode: DisplayNodeBase(), DisplayNodeHolder  {

	/**
	 * Nested containers recurse here too, so one call links the whole subtree.
	 */
	override fun setParents(list: DisplayList, parent: DisplayNodeHolder) {
		super.setParents(list, parent)

        //give children the same list and this node as their parent
		for (child in this.children)
			child.setParents(list, this)
	}
}
