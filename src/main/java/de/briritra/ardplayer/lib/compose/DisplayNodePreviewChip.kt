/*
 * Keeps only the DisplayNodeChip items from the base preview values, in order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChip

class DisplayNodePreviewChip : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeChip }
}
