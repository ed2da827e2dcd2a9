/*
 * Keeps only the DisplayNodeByline items from the base preview values, in order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeByline

class DisplayNodePreviewByline : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeByline }
}
