/*
 * Keeps only the DisplayNodeMultiStreamEntry items from the base preview values, in their original
 * order; the result is empty if none match.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeMultiStreamEntry

class DisplayNodePreviewMultiStreamEntry : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeMultiStreamEntry }
}
