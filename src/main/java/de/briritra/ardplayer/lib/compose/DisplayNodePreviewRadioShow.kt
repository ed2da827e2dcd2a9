/*
 * Keeps only the DisplayNodeRadioShow items from the base preview values, in order; the result is
 * empty if none match.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow

class DisplayNodePreviewRadioShow : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeRadioShow }
}
