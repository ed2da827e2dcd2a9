/*
 * Serializable change: a child ordering of strings plus newly added interactive children.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

@Serializable
data class DisplayNodeChildDelta(val childOrder: Array<String>, val addedChildren: Array<DisplayNodeInteractive>)
