/*
 * Copies a height from a lambda into a ClippedRectangleShape's state while layout is being
 * measured, so the shape's outline can shrink without recomposing the caller. The element creates
 * a node, or refreshes an existing one, that holds the shape and the lambda. On each measure pass
 * the node calls the lambda and writes the result to heightClipPx. It then measures and places the
 * child unchanged, at the child's own size.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Constraints

/**
 * Sets the clip of [shape] to the height [value] gives, read again at each measure.
 */
fun Modifier.updatingClipShape(shape: ClippedRectangleShape, value: () -> Float): Modifier =
    this then ClipShapeUpdateElement(shape, value)

/**
 * As a data class, equality compares the shape and the lambda instance, so a new lambda on each
 * recomposition sends update to the existing node.
 */
private data class ClipShapeUpdateElement(
    val shape: ClippedRectangleShape,
    val value: () -> Float
) : ModifierNodeElement<ClipShapeUpdateNode>() {
    override fun create() = ClipShapeUpdateNode(shape, value)

    override fun update(node: ClipShapeUpdateNode) = node.update(shape, value)
}

private class ClipShapeUpdateNode(
    var shape: ClippedRectangleShape,
    var clipHeight: () -> Float
) : LayoutModifierNode, Modifier.Node() {

    fun update(shape: ClippedRectangleShape, clipHeight: () -> Float) {
        this.clipHeight = clipHeight
        this.shape = shape
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        // This is written before the child is measured, and the lambda runs in the measure phase
        // rather than in composition.
        shape.heightClipPx.floatValue = clipHeight()
        // Measure the composable
        val placeable = measurable.measure(constraints)

        // Lay out at the measured size
        return layout(placeable.width, placeable.height) {
            placeable.placeRelative(x = 0, y = 0)
        }
    }

    /**
     * False means that swapping in a new shape or lambda through update does not invalidate the
     * node, so the new lambda first runs at the next measure.
     */
    override val shouldAutoInvalidate: Boolean
        get() = false
}
