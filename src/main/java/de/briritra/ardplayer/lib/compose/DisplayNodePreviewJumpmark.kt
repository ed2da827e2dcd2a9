/*
 * Keeps only the DisplayNodeJumpmark items from the base preview values; the result is empty if
 * none match.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeJumpmark

class DisplayNodePreviewJumpmark : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeJumpmark }
}
