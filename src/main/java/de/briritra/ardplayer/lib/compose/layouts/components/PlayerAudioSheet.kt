/*
 * Builds a full-size bottom sheet that hosts the audio player and is dragged vertically between
 * the EXPANDED, COLLAPSED and HIDDEN anchors kept in PlayerSheetState's anchoredDraggableState. A
 * nested scroll connection gives the sheet upward scrolls before the inner content sees them,
 * gives it leftover scrolls afterwards, and sends flings to state.settle. A
 * PlayerAudioSheetLayoutController is created for each view model and sheet state and registered
 * on the view model, so player code can drive the sheet. While the sheet moves, the clip-shape
 * lambda reports slide progress to the player instance and uses showPlayer to decide whether
 * ArdPlayer is marked hidden.
 */
package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.compose.ArdPlayer
import de.briritra.ardplayer.lib.compose.modifiers.ClippedRectangleShape
import de.briritra.ardplayer.lib.compose.modifiers.boundedAnchoredDraggable
import de.briritra.ardplayer.lib.compose.modifiers.boundedDraggableAnchors
import de.briritra.ardplayer.lib.compose.modifiers.updatingClipShape

import kotlinx.coroutines.launch

/**
 * Returns a connection that feeds user scroll deltas and fling velocities along one axis into the
 * sheet's anchoredDraggableState. Values are read and written through the private converters at
 * the bottom, and the other axis always stays zero.
 */
fun ConsumeSwipeWithinBottomSheetBoundsNestedScrollConnection(
    sheetState: PlayerSheetState,
    orientation: Orientation,
    onFling: (velocity: Float) -> Unit,
): NestedScrollConnection = object : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        val delta = available.toFloat()
        // Negative deltas, which are upward for vertical, reach the sheet before the child, so the
        // sheet expands first. Whatever dispatchRawDelta consumes is reported back, and the child
        // only gets the rest. Other sources, such as fling-driven scrolling, are left untouched.
        return if (delta < 0 && source == NestedScrollSource.UserInput) {
            sheetState.anchoredDraggableState.dispatchRawDelta(delta).toOffset()
        } else {
            Offset.Zero
        }
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        return if (source == NestedScrollSource.UserInput) {
            // Leftover scroll in either direction moves the sheet. For example, a downward drag
            // that the child list cannot use because it is already at its top collapses the sheet.
            sheetState.anchoredDraggableState.dispatchRawDelta(available.toFloat()).toOffset()
        } else {
            Offset.Zero
        }
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        val toFling = available.toFloat()
        val currentOffset = sheetState.anchoredDraggableState.requireOffset()
        val minAnchor = sheetState.anchoredDraggableState.anchors.minPosition()
        // only consume upward flings while the sheet is not fully expanded
        return if (toFling < 0 && currentOffset > minAnchor) {
            onFling(toFling)
            available
        } else {
            Velocity.Zero
        }
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Any velocity left after the child has flung settles the sheet and is reported as fully
        // consumed, so no parent receives it.
        onFling(available.toFloat())
        return available
    }

    // Places a scalar on the configured axis, so 12f on a vertical connection becomes Offset(0,
    // 12).
    private fun Float.toOffset(): Offset = Offset(
        x = if (orientation == Orientation.Horizontal) this else 0f,
        y = if (orientation == Orientation.Vertical) this else 0f,
    )

    @JvmName("velocityToFloat")
    private fun Velocity.toFloat() = if (orientation == Orientation.Horizontal) x else y

    @JvmName("offsetToFloat")
    private fun Offset.toFloat(): Float = if (orientation == Orientation.Horizontal) x else y
}

@Composable
internal fun PlayerAudioSheet(
    state: PlayerSheetState,
    minimizedHeight: Int,
    peekHeight: Int,
    extraOffset: Int,
    windowInsets: WindowInsets,
    playerViewModel: ArdPlayerBaseViewModel?,
) {
    // Settle, snap and animate calls from both the connection and the controller run in this
    // scope, and they are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val orientation = Orientation.Vertical
    // The nested-scroll connection is attached only while dragging is enabled. When the
    // controller's gesture locks turn dragging off, inner scrolls stop moving the sheet as well.
    val modifier = if (state.dragEnabled.value) {
        remember(state.anchoredDraggableState) {
            ConsumeSwipeWithinBottomSheetBoundsNestedScrollConnection(state, orientation) { velocity ->
                scope.launch { state.settle(velocity) }
            }
        }
            .let { Modifier.nestedScroll(it) }
    } else {
        Modifier
    }
    val shape = remember { ClippedRectangleShape() }

    // Written by the clip-shape lambda while the sheet is measured and moved, and read when
    // ArdPlayer is composed to set isHidden.
    val showPlayer = remember { mutableStateOf(false) }

    // Runs again whenever the view model or sheet state changes, creating a fresh controller that
    // shares this coroutine scope. The dispose step clears the registration only if it still
    // refers to this controller, so a newer controller set up in the meantime is kept.
    DisposableEffect(playerViewModel, state) {
        val layoutController = PlayerAudioSheetLayoutController(playerViewModel, state, scope)
        playerViewModel?.layoutController = layoutController
        onDispose {
            if (playerViewModel?.playerInstance?.layoutController == layoutController) {
                playerViewModel.playerInstance?.layoutController = null
            }
        }
    }

    // Anchors come from the measured max height. With a height of 2000px, minimizedHeight 200 and
    // extraOffset 50, EXPANDED is at 0, COLLAPSED at 1750 and HIDDEN at 1950. The anchors are
    // returned paired with the current target value.
    val boundedDraggableAnchors =
        remember(key1 = state, key2 = minimizedHeight, key3 = extraOffset) {
            { size: IntSize, constraints: Constraints ->
                val height = constraints.maxHeight.toFloat()
                DraggableAnchors {
                    ArdPlayerLayoutState.EXPANDED at 0f
                    ArdPlayerLayoutState.COLLAPSED at height - minimizedHeight - extraOffset
                    ArdPlayerLayoutState.HIDDEN at height - extraOffset
                } to state.anchoredDraggableState.targetValue
            }
        }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .then(modifier)
            .boundedDraggableAnchors(state.anchoredDraggableState, orientation, boundedDraggableAnchors)
            .clip(shape)
            .boundedAnchoredDraggable(
                state.anchoredDraggableState,
                orientation,
                enabled = state.dragEnabled.value
            )
            .updatingClipShape(
                shape = shape,
                value = remember(state, playerViewModel, extraOffset, peekHeight) {
                    {
                        // The offset is NaN until anchors are applied, so the clip is 0 and
                        // neither onSlide nor showPlayer is updated at that point.
                        if (state.anchoredDraggableState.offset.isNaN()) {
                            0f
                        } else {
                            // Progress runs from 0 at COLLAPSED to 1 at EXPANDED, and it is passed
                            // to the player instance on every evaluation of this lambda.
                            val progressStart = state.anchoredDraggableState.progressBetween(
                                ArdPlayerLayoutState.COLLAPSED,
                                ArdPlayerLayoutState.EXPANDED,
                            )

                            playerViewModel?.playerInstance?.onSlide(progressStart)

                            // the extra offset shrinks to zero while the sheet expands
                            val position = state.anchoredDraggableState.offset + extraOffset * (1 - progressStart)
                            // the player is shown while the position is above peek height minus
                            // 1px (the hidden sheet reaches it), the clip never goes below that line
                            showPlayer.value = position < peekHeight - 1
                            // With offset 1750, extraOffset 50 and progress 0, the position is
                            // 1800. With peekHeight 2000 the clip is 1800 and the player is shown.
                            minOf(position, peekHeight - 1f)
                        }
                    }
                }
            ),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        if (playerViewModel != null) {
            val playerModifier = if (state.currentValue == ArdPlayerLayoutState.HIDDEN) {
                // hide the player from accessibility services while the sheet is hidden
                Modifier.clearAndSetSemantics { }
            } else {
                Modifier
            }
            ArdPlayer(
                modifier = playerModifier.fillMaxSize(),
                viewModel = playerViewModel,
                insets = windowInsets,
                isHidden = !showPlayer.value,
            )
        }
    }
}
