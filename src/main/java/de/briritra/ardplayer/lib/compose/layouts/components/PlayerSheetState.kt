/*
 * Holds the player sheet's position as an ArdPlayerLayoutState, backed by a
 * BoundedAnchoredDraggableState that gets the animation and thresholds built here. Movement goes
 * through animateTo, snapTo or settle, and currentValue reads the result. Compose saves only that
 * value and restores it through Saver. rememberPlayerSheetState gives the remembered instance.
 */
package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.compose.modifiers.BoundedAnchoredDraggableState
import de.briritra.ardplayer.lib.compose.modifiers.animateTo
import de.briritra.ardplayer.lib.compose.modifiers.snapTo

class PlayerSheetState(
    density: Density,
    initialValue: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN,
    maxDragAnchor: ArdPlayerLayoutState = ArdPlayerLayoutState.COLLAPSED,
    confirmValueChange: (ArdPlayerLayoutState) -> Boolean = { true },
) {
    internal val dragEnabled = mutableStateOf<Boolean>(true)

    internal var anchoredDraggableState: BoundedAnchoredDraggableState<ArdPlayerLayoutState>

    init {
        // 300 ms tween with no delay and FastOutSlowIn easing, handed to the draggable state for
        // its animations.
        val animationSpec = tween<Float>(300, 0, FastOutSlowInEasing)
        anchoredDraggableState = BoundedAnchoredDraggableState(
            initialValue,
            maxDragAnchor,
            // fixed distance threshold, independent of the total drag distance
            { density.run { 56.dp.toPx() } },
            { density.run { 125.dp.toPx() } },
            animationSpec,
            confirmValueChange
        )
    }

    val currentValue: ArdPlayerLayoutState get() = anchoredDraggableState.currentValue

    // By default this reuses the draggable state's lastVelocity, so callers need not pass a
    // velocity.
    internal suspend fun animateTo(targetValue: ArdPlayerLayoutState, velocity: Float = anchoredDraggableState.lastVelocity) =
        anchoredDraggableState.animateTo(targetValue, velocity)

    // Public entry point; it always uses the default velocity.
    suspend fun goTo(target: ArdPlayerLayoutState) = animateTo(target)

    internal suspend fun snapTo(targetValue: ArdPlayerLayoutState) = anchoredDraggableState.snapTo(targetValue)

    internal suspend fun settle(velocity: Float) = anchoredDraggableState.settle(velocity)

    companion object {
        // Only the layout value is saved; restore builds a new state from that value plus the
        // density, maxDragAnchor and callback given here.
        fun Saver(
            confirmValueChange: (ArdPlayerLayoutState) -> Boolean,
            maxDragAnchor: ArdPlayerLayoutState,
            density: Density
        ): Saver<PlayerSheetState, ArdPlayerLayoutState> = Saver(
            save = { it.currentValue },
            restore = { savedValue ->
                PlayerSheetState(
                    density,
                    savedValue,
                    confirmValueChange = confirmValueChange,
                    maxDragAnchor = maxDragAnchor
                )
            }
        )
    }
}

@Composable
fun rememberPlayerSheetState(
    confirmValueChange: (ArdPlayerLayoutState) -> Boolean = { true },
    initialValue: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN,
): PlayerSheetState {
    val density = LocalDensity.current
    Log.e("sheetState", "rememberSaveable")
    // Keyed on confirmValueChange, so a new lambda instance makes a new state; initialValue
    // applies only on first creation, not on restore.
    return rememberSaveable(
        confirmValueChange,
        saver = PlayerSheetState.Saver(confirmValueChange, ArdPlayerLayoutState.COLLAPSED, density)) {
        Log.e("sheetState","recreate $initialValue")
        PlayerSheetState(density, initialValue, confirmValueChange = confirmValueChange)
    }
}
