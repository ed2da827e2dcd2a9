/*
 * Holds one serializable display list as a tree of nodes and returns a new list whenever an update
 * for it arrives, leaving the old one untouched. Each update method checks the list id, finds the
 * target interactive node by id, builds its replacement, and hands both to replaceNode.
 * replaceNode walks up parentNode links and copies every ancestor with the swapped child. Parent
 * links set by setParents, first in decodeFromString and then on each rebuilt list, make that
 * upward walk possible. User events go out as payload strings to the weakly held player.
 */
package de.briritra.ardplayer.lib.model.displayList

import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.format
import java.lang.ref.WeakReference
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DisplayList(
        val id: String,
        val title: String,
        val showBack: Boolean,
        override val children: List<DisplayNodeBase>,
        val focusRequest: String? = null,

        // Weak reference to the player, so the list does not keep
        // the player from being garbage collected
        @Transient
        internal var player: WeakReference<AbstractArdPlayer<*>?>? = null) : DisplayNodeHolder {

    fun applyUpdate(it: DisplayNodeUpdate): DisplayList {
        // Updates aimed at another list, or at an id not present in this tree, return this same
        // instance unchanged.
        if(this.id != it.listId) return this
        val updateNodeId = it.update.id

        val updateNodeElem = findElementById(this, updateNodeId) ?: return this
        return replaceNode(updateNodeElem, it.update)
    }

    // Apply the delta update by updating and recalculating the "virtual DOM"
    fun applyDeltaUpdate(it: DisplayNodeDeltaUpdate): DisplayList {
        if(it.listId != this.id) return this
        // Replace updating node with appropiate local applier to be displayable
        val updateNodeElem = findElementById(this, it.delta.id) as? DisplayNodeDeltaUpdating ?: return this
        // The local node's current children are kept, while the rest of its state comes from the
        // delta.
        val modNode = it.delta.copyWithChildren(updateNodeElem.children)
        // Re-points the reused children at the new node so they no longer reference the node being
        // replaced.
        modNode.children.forEach { child -> child.setParents(this, modNode) }
        return replaceNode(updateNodeElem, modNode)
    }

    // Apply the child delta update by updating and recalculating the "virtual DOM"
    fun applyChildDeltaUpdate(it: DisplayNodeChildDeltaUpdate): DisplayList {
        if(it.listId != this.id) return this
        // Replace updating node with appropiate local applier to be displayable
        val updated = findElementById(this, it.nodeId) as? DisplayNodeDeltaUpdating ?: return this
        val childOrder = it.delta.childOrder
        // Children follow childOrder, and an added child wins over an existing one with the same
        // id. Example: order [a,b,c], added [b], existing [a,c] gives a(existing), b(added),
        // c(existing). Ids found in neither are dropped, and existing children missing from the
        // order disappear.
        val modNode = updated.copyWithChildren(
                childOrder.mapNotNull { childId ->
                    it.delta.addedChildren.firstOrNull { added -> added.id == childId }
                            ?: updated.children.filterIsInstance<DisplayNodeInteractive>().firstOrNull { child -> child.id == childId }
                })
        return replaceNode(updated, modNode)
    }

    /**
     * Starting at prev, each loop pass copies the current parent with the rebuilt child, then
     * moves one level up. On reaching the DisplayList it returns a new list with focusRequest
     * cleared and parent links reset over the whole tree. A missing parentNode or an unhandled
     * parent type returns this.
     */
    private fun replaceNode(prev: DisplayNodeInteractive, next: DisplayNodeInteractive): DisplayList {
        var prevElem: DisplayNodeBase? = prev
        var nextElem: DisplayNodeBase = next
        while (true) {
            // Find parent of element
            val parent = prevElem?.parentNode ?: return this

            // The child to swap is matched with ==, i.e. data-class equality, not identity.
            val newChildren = parent.children.map { if (it == prevElem) nextElem else it }
            when (parent) {
                is DisplayNodeDeltaUpdating -> {
                    // Recreate element
                    nextElem = when (parent) {
                        is DisplayNodeUpdatingVContainer -> parent.copyWithChildren(newChildren)
                        is DisplayNodeRadioShow -> parent.copyWithChildren(newChildren)
                    }

                    // Continue changing parents
                    prevElem = parent
                }
                is DisplayContainerNodeInput -> {
                    // Recreate element
                    nextElem = when (parent) {
                        is DisplayNodeSlider  -> parent.copy(children = newChildren)
                    }

                    // Continue changing parents
                    prevElem = parent
                }
                is DisplayNodeHContainer -> {
                    // Each container branch below repeats this copy-and-climb step for its own
                    // type.
                    nextElem = parent.copy(children = newChildren)

                    // Continue changing parents
                    prevElem = parent
                }
                is DisplayNodeScrollingHContainer -> {
                    nextElem = parent.copy(children = newChildren)

                    // Continue changing parents
                    prevElem = parent
                }
                is DisplayNodeVContainer -> {
                    nextElem = parent.copy(children = newChildren)

                    // Continue changing parents
                    prevElem = parent
                }
                is DisplayNodeSelectGroup -> {
                    // Filter out unwanted values for this parent
                    nextElem = parent.copy(children = newChildren.filterIsInstance<DisplayNodeSelect>())

                    // Continue changing parents
                    prevElem = parent
                }
                is DisplayList -> return  parent.copy(children = newChildren, focusRequest = null).also { newList -> newList.children.forEach { it.setParents(newList, newList) } }
                else -> {
                    // Falling through here means the whole update is discarded.
                    Log.e(TAG, "UNHANDLED UPDATE - unclassified parent")
                    return this
                }
            }
        }
    }

    /**
     * Checks all direct children before descending, so a shallower match wins over a deeper one.
     * Children that are not holders are skipped.
     */
    private fun findElementById(holder: DisplayNodeHolder, id: String): DisplayNodeInteractive? {
        // If found top level of node tree
        holder.children.firstOrNull { it is DisplayNodeInteractive && it.id == id }?.also { return it as DisplayNodeInteractive }

        // Recurse 1 level deeper
        holder.children.forEach { child ->
            findElementById(child as? DisplayNodeHolder ?: return@forEach, id)?.also { return it }
        }

        return null
    }

    // Allow user to send events from native side
    fun dispatchEvent(payload: String) {
        Log.v(TAG, "dispatchEvent $payload")
        // Nothing is sent if no player was attached or it has already been collected.
        player?.get()?.sendPlayerEvent(payload)
    }

    fun back() {
        // Asks the player side to go back.
        dispatchEvent(
            """{type: 'BSNative.DisplayList.back'}"""
        )
    }
    fun close() {
        // Asks the player side to close the list.
        dispatchEvent(
            """{type: 'BSNative.DisplayList.close'}"""
        )
    }

    companion object {
        const val TAG = "[DisplayList]"

        @JvmStatic
        @Throws
        fun decodeFromString(value: String? = null, forPlayer: AbstractArdPlayer<*>? = null): DisplayList? {
            return try {
                (value?.let {
                    format.decodeFromString<DisplayListEvent>(it).data
                })?.apply {
                    player = (forPlayer?.let { WeakReference(it) })
                    // Links every node to its parent, which replaceNode needs in order to climb
                    // the tree.
                    children.forEach { it.setParents(this, this) }
                }
            } catch (t: Throwable) {
                throw IllegalArgumentException(t)
            }
        }
    }
}
