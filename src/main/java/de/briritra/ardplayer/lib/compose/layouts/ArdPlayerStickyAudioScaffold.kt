/*
 * Lays out a screen with a top bar, main content, snackbar, FAB, bottom bar and an audio player
 * sheet drawn over all of them. The public composable wraps everything in a Surface and tracks the
 * window insets that ancestors have not yet consumed. It also builds a sheet state from the view
 * model's current sheet value, or hidden when there is none. The private layout subcomposes each
 * slot in a set order and measures it with loosened constraints. It derives the FAB and snackbar
 * positions from the bottom bar height and the insets, and places the player last. The FAB and
 * snackbar are lifted by how far the sheet has moved from hidden toward collapsed, so they stay
 * above the collapsed player.
 */
package de.briritra.ardplayer.lib.compose.layouts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.onConsumedWindowInsetsChanged
import androidx.compose.foundation.layout.MutableWindowInsets
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.util.fastFilter
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.util.fastMap
import androidx.compose.ui.util.fastMaxBy

import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.GlobalConfig
import de.briritra.ardplayer.lib.compose.layouts.components.PlayerAudioSheet
import de.briritra.ardplayer.lib.compose.layouts.components.PlayerSheetState
import de.briritra.ardplayer.lib.compose.layouts.components.rememberPlayerSheetState

import kotlin.math.roundToInt

/**
 * Gap between the FAB and the side edge, and between the FAB and whatever lies below it; converted
 * to pixels in each measure pass.
 */
private val FabSpacing = 16.dp

/** Holds the state of the scaffold's player sheet. */
class PlayerSheetScaffoldState(val playerSheetState: PlayerSheetState)

/** Where the FAB sits: its distance from the left edge and its size, in pixels. */
private class FabPlacement(val left: Int, val width: Int, val height: Int)

/** The scaffold's slots. */
private enum class ArdPlayerStickyAudioScaffoldLayoutContent { TopBar, Snackbar, Fab, BottomBar, MainContent, Player }

/**
 * Keyed on the sheet state, so the same PlayerSheetState instance keeps the same wrapper across
 * recompositions, and a new instance gets a new wrapper.
 */
@Composable
fun rememberPlayerSheetScaffoldState(
    state: PlayerSheetState = rememberPlayerSheetState(),
): PlayerSheetScaffoldState {
    return remember(state) { PlayerSheetScaffoldState(state) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ArdPlayerStickyAudioScaffold(
    modifier: Modifier = Modifier,
    model: ArdPlayerBaseViewModel?,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbar: @Composable () -> Unit = {},
    fab: @Composable () -> Unit = {},
    fabPosition: FabPosition = FabPosition.End,
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(containerColor),
    contentWindowInsets: WindowInsets = ScaffoldDefaults.contentWindowInsets,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Remembered per contentWindowInsets; the Surface callback below replaces its value, and the
    // layout reads the current value at measure time.
    val insets = remember(contentWindowInsets) { MutableWindowInsets(contentWindowInsets) }

    // Null when there is no model, and also when the model gives no sheet state.
    val sheetState = model?.sheetState?.value

    val fallbackState = rememberPlayerSheetState(
        initialValue = sheetState ?: ArdPlayerLayoutState.HIDDEN
    )

    // The scaffold state wraps the fallback state, so the layout below always has a non-null
    // PlayerSheetState even without a model.
    val scaffoldState = rememberPlayerSheetScaffoldState(fallbackState)

    // Subtracting the insets already consumed by ancestors keeps the scaffold from padding twice
    // for the same system bars.
    Surface(
        modifier = modifier.onConsumedWindowInsetsChanged { consumedWindowInsets ->
            // Exclude currently consumed window insets from user provided contentWindowInsets
            insets.insets = contentWindowInsets.exclude(consumedWindowInsets)
        },
        color = containerColor,
        contentColor = contentColor,
    ) {
        ArdPlayerScaffoldLayout(
            model = model,
            state = scaffoldState.playerSheetState,
            fabPosition = fabPosition,
            topBar = topBar,
            content = content,
            snackbar = snackbar,
            fab = fab,
            insets = insets,
            bottomBar = bottomBar,
        )
    }
}

/**
 * Layout for an ArdPlayerStickyAudioScaffold. Used in [ArdPlayerStickyAudioScaffold]
 */
@Composable
private fun ArdPlayerScaffoldLayout(
    model: ArdPlayerBaseViewModel?,
    state: PlayerSheetState,
    fabPosition: FabPosition,
    topBar: @Composable (() -> Unit),
    content: @Composable ((PaddingValues) -> Unit),
    snackbar: @Composable (() -> Unit),
    fab: @Composable (() -> Unit),
    insets: WindowInsets,
    bottomBar: @Composable (() -> Unit),
) {
    val density = LocalDensity.current

    val collapsedHeight = GlobalConfig.AUDIO_PLAYER_COLLAPSED_HEIGHT
    // Computed once with the current density; it is used for the FAB and snackbar lift and,
    // rounded, as the player's minimized height.
    val collapsedHeightPx = with(density) { collapsedHeight.toPx() }

    // FAB moved up by the visible part of the collapsed player
    val fabWithOffset: @Composable () -> Unit = {
        Box(
            modifier = Modifier.offset {
                // Without a model the FAB stays where it was placed and does not follow the sheet.
                if (model == null) {
                    IntOffset(0, 0)
                } else {
                    // Progress runs from 0 at HIDDEN to 1 at COLLAPSED; with a collapsed height of
                    // 128 px and progress 0.5, the FAB moves up by 64 px. The lambda offset reads
                    // drag state during placement, so dragging moves the FAB without recomposing
                    // it.
                    IntOffset(
                        0,
                        -(state.anchoredDraggableState.progressBetween(
                            ArdPlayerLayoutState.HIDDEN,
                            ArdPlayerLayoutState.COLLAPSED
                        ) * collapsedHeightPx).roundToInt()
                    )
                }
            }
        ) {
            fab()
        }
    }

    // Snackbar moved up by the visible part of the collapsed player
    val snackbarWithOffset: @Composable () -> Unit = {
        Box(
            modifier = Modifier.offset {
                if (model == null) {
                    IntOffset(0, 0)
                } else {
                    // Same lift as the FAB, so the snackbar and FAB move together while the sheet
                    // slides in.
                    IntOffset(
                        0,
                        -(state.anchoredDraggableState.progressBetween(
                            ArdPlayerLayoutState.HIDDEN,
                            ArdPlayerLayoutState.COLLAPSED
                        ) * collapsedHeightPx).roundToInt()
                    )
                }
            }
        ) {
            snackbar()
        }
    }

    // Subcomposing inside measurement lets later slots use earlier results; the content padding
    // depends on the measured top bar and bottom bar heights.
    SubcomposeLayout { constraints: Constraints ->
        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight

        // Dropping the minimums lets each slot be smaller than the scaffold.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

        val topBarPlaceables = subcompose(
            ArdPlayerStickyAudioScaffoldLayoutContent.TopBar,
            topBar
        ).fastMap { it.measure(looseConstraints) }
        // Zero when the top bar emits nothing.
        val topBarHeight = topBarPlaceables.fastMaxBy { it.height }?.height ?: 0

        val snackbarPlaceables = subcompose(
            ArdPlayerStickyAudioScaffoldLayoutContent.Snackbar,
            snackbarWithOffset
        ).fastMap {
            // Insets narrow the allowed size; with a max width of 1080 and side insets of 40 each,
            // the snackbar may be at most 1000 wide, and the bottom inset is taken off the max
            // height.
            it.measure(
                looseConstraints.offset(
                    horizontal = -insets.getLeft(this@SubcomposeLayout, layoutDirection) -
                        insets.getRight(this@SubcomposeLayout, layoutDirection),
                    vertical = -insets.getBottom(this@SubcomposeLayout)
                )
            )
        }
        val snackbarHeight = snackbarPlaceables.fastMaxBy { it.height }?.height ?: 0
        val snackbarWidth = snackbarPlaceables.fastMaxBy { it.width }?.width ?: 0

        // The Box wrapper is always emitted, so an empty fab lambda gives a 0×0 placeable;
        // filtering out zero sizes is how the code detects that there is no FAB.
        val fabPlaceables =
            subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.Fab, fabWithOffset).fastMap {
                it.measure(
                    looseConstraints.offset(
                        horizontal = -insets.getLeft(this@SubcomposeLayout, layoutDirection) -
                            insets.getRight(this@SubcomposeLayout, layoutDirection),
                        vertical = -insets.getBottom(this@SubcomposeLayout)
                    )
                )
            }.fastFilter { it.height != 0 && it.width != 0 }

        val fabPlacement = if (fabPlaceables.isNotEmpty()) {
            // The non-null assertions hold because this branch runs only for a non-empty list.
            val fabWidth = fabPlaceables.fastMaxBy { it.width }!!.width
            val fabHeight = fabPlaceables.fastMaxBy { it.height }!!.height
            // FAB distance from the left of the layout, taking into account LTR / RTL
            val fabLeftOffset = if (fabPosition == FabPosition.Start) {
                if (layoutDirection == LayoutDirection.Ltr) {
                    FabSpacing.roundToPx()
                } else {
                    layoutWidth - FabSpacing.roundToPx() - fabWidth
                }
            } else if (fabPosition == FabPosition.End || fabPosition == FabPosition.EndOverlay) {
                if (layoutDirection == LayoutDirection.Ltr) {
                    layoutWidth - FabSpacing.roundToPx() - fabWidth
                } else {
                    FabSpacing.roundToPx()
                }
            } else {
                (layoutWidth - fabWidth) / 2
            }

            FabPlacement(left = fabLeftOffset, width = fabWidth, height = fabHeight)
        } else {
            null
        }

        // The bottom bar is not wrapped, so an empty lambda yields no placeables, and
        // bottomBarHeight is null rather than 0.
        val bottomBarPlaceables = subcompose(
            ArdPlayerStickyAudioScaffoldLayoutContent.BottomBar
        ) { bottomBar() }.fastMap { it.measure(looseConstraints) }
        val bottomBarHeight = bottomBarPlaceables.fastMaxBy { it.height }?.height

        // Total height of the FAB and the bottom bar below it,
        // or of the FAB and the bottom inset if there is no bottom bar
        val bottomBarAndUnderFabHeight = fabPlacement?.let { fab ->
            if (bottomBarHeight != null && fabPosition != FabPosition.EndOverlay) {
                // Example with a bottom bar of 200, a FAB of 168 and 42 px spacing: 410, so the
                // FAB's top sits 410 px above the bottom, leaving 42 px above the bar. EndOverlay
                // takes the other branch and ignores the bottom bar.
                bottomBarHeight + fab.height + FabSpacing.roundToPx()
            } else {
                fab.height + FabSpacing.roundToPx() + insets.getBottom(this@SubcomposeLayout)
            }
        }

        // distance of the snackbar's top from the bottom of the layout
        val snackbarOffsetFromBottom = if (snackbarHeight != 0) {
            // The first non-null value is used: FAB block, then bottom bar, then bottom inset. A
            // snackbar of 150 with no FAB over a 200 bottom bar gives 350, so it rests directly on
            // the bar.
            snackbarHeight + (bottomBarAndUnderFabHeight ?: bottomBarHeight
                ?: insets.getBottom(this@SubcomposeLayout))
        } else {
            0
        }

        // place the bottom bar
        val bottomBarOffsetY =
            layoutHeight - (bottomBarHeight ?: 0)

        // Composed after the bars so their measured heights can become padding. The content is
        // placed at the origin under the bars and must apply the padding itself.
        val bodyContentPlaceables = subcompose(
            ArdPlayerStickyAudioScaffoldLayoutContent.MainContent,
        ) {
            val insetsPadding = insets.asPaddingValues(this@SubcomposeLayout)
            // padding available for the content
            val topPadding = if (topBarPlaceables.isEmpty()) {
                // Without a top bar the top inset is used; with one, the bar's height replaces the
                // inset.
                insetsPadding.calculateTopPadding()
            } else {
                topBarHeight.toDp()
            }
            // The null check is implied by the non-empty list, but it lets bottomBarHeight be
            // smart-cast for toDp.
            val bottomPadding = if (bottomBarPlaceables.isNotEmpty() && bottomBarHeight != null) {
                bottomBarHeight.toDp()
            } else {
                insetsPadding.calculateBottomPadding()
            }
            content(
                PaddingValues(
                    start = insetsPadding.calculateStartPadding(layoutDirection),
                    top = topPadding,
                    end = insetsPadding.calculateEndPadding(layoutDirection),
                    bottom = bottomPadding
                )
            )
        }
            .fastMap { it.measure(looseConstraints) }

        // The player receives the full layout height, the bottom bar height (0 when absent), the
        // insets and the possibly null model.
        val playerPlaceable =
            subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.Player) {
                PlayerAudioSheet(
                    state = state,
                    minimizedHeight = collapsedHeightPx.roundToInt(),
                    peekHeight = layoutHeight,
                    extraOffset = bottomBarHeight ?: 0,
                    windowInsets = insets,
                    playerViewModel = model
                )
            }.fastMap { it.measure(looseConstraints) }

        // Placement order is drawing order: body, top bar, snackbar, bottom bar, FAB, and the
        // player last so it covers everything.
        layout(layoutWidth, layoutHeight) {
            // Placing to control drawing order to match default elevation of each placeable

            // Main Body
            bodyContentPlaceables.fastForEach {
                it.place(
                    0,
                    0
                )
            }

            topBarPlaceables.fastForEach {
                it.place(0, 0)
            }

            snackbarPlaceables.fastForEach {
                // Centres the snackbar over the full width, then shifts it by the left inset; with
                // width 1080, a snackbar of 1000 and a left inset of 40, x is 80.
                it.place(
                    (layoutWidth - snackbarWidth) / 2 +
                        insets.getLeft(this@SubcomposeLayout, this@SubcomposeLayout.layoutDirection),
                    layoutHeight - snackbarOffsetFromBottom
                )
            }
            // The bottom bar is always at the bottom of the layout
            bottomBarPlaceables.fastForEach {
                it.place(0, bottomBarOffsetY)
            }
            // Explicitly not using placeRelative here as `leftOffset` already accounts for RTL
            fabPlacement?.let { fab ->
                fabPlaceables.fastForEach {
                    // bottomBarAndUnderFabHeight is non-null whenever fabPlacement is, so the
                    // assertion holds inside this let.
                    it.place(fab.left, layoutHeight - bottomBarAndUnderFabHeight!!)
                }
            }

            playerPlaceable.fastForEach {
                // The player sheet is placed at the origin and drawn above every other slot.
                it.place(0, 0)
            }
        }
    }
}
