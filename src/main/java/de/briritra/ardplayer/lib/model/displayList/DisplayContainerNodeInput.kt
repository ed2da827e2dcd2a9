/*
 * Input node with children: its own list and parent are set first, then each child gets the same
 * list and this node as parent.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

@Serializable
sealed class DisplayContainerNodeInput: DisplayNodeInput(), DisplayNodeHolder {

	override fun setParents(list: DisplayList, parent: DisplayNodeHolder) {
		super.setParents(list, parent)

		for (child in this.children)
			child.setParents(list, this)
	}

}
