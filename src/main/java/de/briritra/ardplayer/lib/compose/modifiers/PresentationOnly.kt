/*
 * Clears the semantics of a node and its children, hiding them from accessibility services.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

fun Modifier.presentationOnly(): Modifier {
    return this.clearAndSetSemantics { }
}
