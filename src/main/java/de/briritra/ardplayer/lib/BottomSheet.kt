/*
 * Defines how a bottom sheet is driven: replacing its DisplayList, applying full, delta or
 * child-delta node updates to it, and revealing or concealing it with a completion callback.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate

interface BottomSheet {

	fun setDisplayList(list: DisplayList)
	fun reveal(done: () -> Unit)
	fun conceal(done: () -> Unit)
	fun applyUpdate(it: DisplayNodeUpdate)
	fun applyDeltaUpdate(it: DisplayNodeDeltaUpdate)
	fun applyChildDeltaUpdate(it: DisplayNodeChildDeltaUpdate)

}
