/*
 * Keeps only the DisplayNodeButton items from the base preview values, in order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeButton

class DisplayNodePreviewButton : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeButton }
}
