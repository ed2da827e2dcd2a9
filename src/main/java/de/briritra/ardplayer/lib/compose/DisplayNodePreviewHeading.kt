/*
 * Keeps only the DisplayNodeHeading items from the base preview values, in order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeHeading

class DisplayNodePreviewHeading : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeHeading }
}
