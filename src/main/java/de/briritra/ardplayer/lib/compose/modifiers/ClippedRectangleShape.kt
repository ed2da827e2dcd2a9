/*
 * Draws a rectangle whose height is the layout height minus heightClipPx, so a larger clip moves
 * the bottom edge up. For example, a 300 px tall layout with a clip of 120 gives an outline 180 px
 * tall that starts at the top. Width is unchanged, and the actual drawing is left to
 * RectangleShape.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class ClippedRectangleShape(
    val heightClipPx: MutableFloatState = mutableFloatStateOf(0f)
): Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Rectangle with its height reduced by the clip amount
        return RectangleShape.createOutline(
            size = size.copy(height = size.height - heightClipPx.floatValue),
            layoutDirection = layoutDirection,
            density = density
        )
    }
}
