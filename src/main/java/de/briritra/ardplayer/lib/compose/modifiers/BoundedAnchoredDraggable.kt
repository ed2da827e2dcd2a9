/*
 * Builds on Compose Foundation's AnchoredDraggableState. The layout modifier measures the content,
 * recomputes the anchors and places the content at the current offset. The draggable modifier
 * sends drag deltas through dispatchRawDelta and calls settle when the drag stops. settle picks
 * the target anchor and moves there with animateTo, while animateTo and snapTo called from code go
 * to the inner state directly.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.snapTo
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Foundation's [AnchoredDraggableState] with a bound: a user's drag or fling goes no further than
 * [maxDragAnchor], while [animateTo] and [snapTo] reach every anchor. A drag is settled to the next
 * anchor once it went [positionalThreshold] pixels away from the current one, or at once when it
 * ends faster than [velocityThreshold] pixels per second.
 */
class BoundedAnchoredDraggableState<T>(
    initialValue: T,
    private val maxDragAnchor: T,
    private val positionalThreshold: () -> Float,
    private val velocityThreshold: () -> Float,
    internal val animationSpec: AnimationSpec<Float>,
    private val confirmValueChange: (T) -> Boolean = { true },
) {
    // The inner state holds the anchors, the offset and the current value; it is given no
    // thresholds, so settle makes the target decisions.
    internal val state = AnchoredDraggableState(initialValue)

    // Sends every drag delta through the bounded dispatchRawDelta.
    internal val draggableState = DraggableState { dispatchRawDelta(it) }

    val currentValue: T get() = state.currentValue
    val targetValue: T get() = state.targetValue
    val offset: Float get() = state.offset
    val anchors: DraggableAnchors<T> get() = state.anchors
    val lastVelocity: Float get() = state.lastVelocity

    fun requireOffset() = state.requireOffset()

    fun progressBetween(from: T, to: T) = state.progress(from, to)

    /** Moves by [delta], not past the position of [maxDragAnchor] unless already there; returns the distance moved. */
    fun dispatchRawDelta(delta: Float): Float {
        // The bound is the max anchor's position, or the current offset if the content is already
        // beyond it, so content placed past that anchor is not pulled back; moves toward smaller
        // offsets are never limited, and without a max anchor position the bound is NaN and every
        // delta passes.
        val bound = maxOf(anchors.positionOf(maxDragAnchor), offset)
        // With the anchor at 600, an offset of 550 and a delta of 80, the result 630 exceeds 600,
        // so only 50 is dispatched.
        return state.dispatchRawDelta(if (offset + delta > bound) bound - offset else delta)
    }

    suspend fun settle(velocity: Float) {
        // requireOffset throws while the offset is unset, i.e. before the anchors have been set.
        val offset = requireOffset()
        val current = anchors.positionOf(currentValue)
        val next = when {
            // Content already resting on the current anchor, or a current value with no anchor,
            // keeps the current value.
            current.isNaN() || current == offset -> currentValue
            // A fast fling picks the closest anchor in the fling's direction; a positive velocity
            // means a growing offset.
            abs(velocity) >= velocityThreshold() -> anchors.closestAnchor(offset, velocity > 0) ?: currentValue
            // A slower drag moves on once it covers the threshold; with a threshold of 56, the
            // current anchor at 0 and an offset of 70, it picks the closest anchor at or beyond
            // 70.
            abs(offset - current) >= positionalThreshold() -> anchors.closestAnchor(offset, offset > current) ?: currentValue
            else -> currentValue
        }
        // Caps the target at the max anchor; with anchors at 0, 600 and 1200 and 600 as the max, a
        // fling that picks 1200 ends at 600.
        val target = if (next != currentValue && anchors.positionOf(next) > anchors.positionOf(maxDragAnchor)) maxDragAnchor else next
        // A target that confirmValueChange refuses turns into an animation back to the current
        // anchor.
        animateTo(if (confirmValueChange(target)) target else currentValue, velocity)
    }
}

/** Animates to [targetValue] with the state's animation, starting at [velocity]. */
suspend fun <T> BoundedAnchoredDraggableState<T>.animateTo(targetValue: T, velocity: Float = lastVelocity) =
    state.anchoredDrag(targetValue) { anchors, latestTarget ->
        val targetOffset = anchors.positionOf(latestTarget)
        // A target without a position is not animated; an unset offset starts the animation at the
        // target, so nothing visibly moves.
        if (!targetOffset.isNaN()) {
            animate(if (offset.isNaN()) targetOffset else offset, targetOffset, velocity, animationSpec) { value, speed ->
                dragTo(value, speed)
            }
        }
    }

/**
 * Jumps without animation and ignores the drag bound.
 */
suspend fun <T> BoundedAnchoredDraggableState<T>.snapTo(targetValue: T) = state.snapTo(targetValue)

/**
 * Sets the anchors from the measured size and places the content at the state's offset.
 */
fun <T> Modifier.boundedDraggableAnchors(
    state: BoundedAnchoredDraggableState<T>,
    orientation: Orientation,
    anchors: (size: IntSize, constraints: Constraints) -> Pair<DraggableAnchors<T>, T>,
): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The anchors are recomputed on every layout pass from the measured size; target is the value
    // the state should hold under the new anchors.
    val (newAnchors, target) = anchors(IntSize(placeable.width, placeable.height), constraints)
    state.state.updateAnchors(newAnchors, target)
    layout(placeable.width, placeable.height) {
        // The offset is read inside the placement block, so a change in offset only redoes
        // placement, not measurement.
        val offset = state.requireOffset().roundToInt()
        // Only the axis being dragged is offset; the other coordinate stays 0.
        placeable.place(if (orientation == Orientation.Horizontal) offset else 0, if (orientation == Orientation.Vertical) offset else 0)
    }
}

/** The user drags the content between the anchors; a drag ends with [BoundedAnchoredDraggableState.settle]. */
fun <T> Modifier.boundedAnchoredDraggable(
    state: BoundedAnchoredDraggableState<T>,
    orientation: Orientation,
    enabled: Boolean = true,
): Modifier = draggable(state.draggableState, orientation, enabled, onDragStopped = { velocity -> state.settle(velocity) })
