/*
 * Keeps only the DisplayNodeParagraph items from the base preview values, in order; the result is
 * empty if none match.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeParagraph

class DisplayNodePreviewParagraph : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeParagraph }
}
