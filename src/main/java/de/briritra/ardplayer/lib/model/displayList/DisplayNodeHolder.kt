/*
 * Lets lists and nodes that have children be walked the same way.
 */
package de.briritra.ardplayer.lib.model.displayList

/**
 * A list or node that holds child nodes.
 */
interface DisplayNodeHolder {
    val children: List<DisplayNodeBase>
}
