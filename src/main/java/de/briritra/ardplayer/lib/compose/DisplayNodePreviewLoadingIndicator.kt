/*
 * Keeps only the DisplayNodeLoadingIndicator items from the base preview values, in their original
 * order; the result is empty if none match.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeLoadingIndicator

class DisplayNodePreviewLoadingIndicator : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeLoadingIndicator }
}
