/*
 * Keeps only the DisplayNodeRadioClip items from the base preview values, in order; the result is
 * empty if none match.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioClip

class DisplayNodePreviewRadioClip : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeRadioClip }
}
