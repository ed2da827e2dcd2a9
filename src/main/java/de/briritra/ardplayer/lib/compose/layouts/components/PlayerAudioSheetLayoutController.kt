/*
 * Lets player code drive the audio sheet. Requested layout states are stored in targetState,
 * mirrored into the view model's sheetState and animated on PlayerSheetState. While the player is
 * marked unavailable, the sheet is forced to HIDDEN and requests are only stored; they are
 * replayed once it becomes available again. Named gesture locks switch the sheet's dragEnabled
 * flag, which PlayerAudioSheet reads to turn dragging and nested scrolling on or off.
 */
package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.core.graphics.Insets

import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerLayoutController
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.compose.modifiers.animateTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerAudioSheetLayoutController(
    private val playerViewModel: ArdPlayerBaseViewModel?,
    private val state: PlayerSheetState,
    private val scope: CoroutineScope,
) : ArdPlayerLayoutController {
    private var playerUnavailable: Boolean = false

    /**
     * Starts from the state saved on the view model, so a recreated sheet resumes it. The init
     * block snaps the sheet, without animation, when the sheet's value differs.
     */
    private var targetState: ArdPlayerLayoutState
        = playerViewModel?.sheetState?.value ?: state.currentValue
        init {
            if (state.currentValue != targetState) {
                scope.launch {
                    state.snapTo(targetState)
                }
            }
        }

    /**
     * While the player is unavailable the sheet sits at HIDDEN, so the stored target is reported
     * instead of the sheet's value.
     */
    override val currentLayoutState: ArdPlayerLayoutState
        get() {
            return if (playerUnavailable) {
                targetState
            } else {
                state.currentValue
            }
        }

    /**
     * The target is saved even while the player is unavailable, so setPlayerUnavailable(false) can
     * replay it later.
     */
    override fun setLayoutState(target: ArdPlayerLayoutState) {
        targetState = target
        playerViewModel?.sheetState?.value = target

        if (playerUnavailable) {
            return
        }

        scope.launch {
            state.anchoredDraggableState.animateTo(target)
        }
    }

    override fun setPlayerUnavailable(unavailable: Boolean) {
        if (playerUnavailable == unavailable) {
            // nothing changes
            return
        }

        if (unavailable) {
            // Read before the flag is set, so it captures the sheet's actual value, which is
            // restored later.
            targetState = currentLayoutState
            playerUnavailable = true

            if (state.currentValue != ArdPlayerLayoutState.HIDDEN) {
                scope.launch {
                    state.animateTo(ArdPlayerLayoutState.HIDDEN)
                }
            }
        } else {
            playerUnavailable = false

            setLayoutState(targetState)
        }
    }

    /**
     * Each name is held only once. Locking "a" twice and unlocking it once re-enables dragging if
     * no other name remains.
     */
    private val layoutGestureLocks = mutableSetOf<String>()

    override fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String) {
        if (disabled) {
            layoutGestureLocks.add(lockName)
        } else {
            layoutGestureLocks.remove(lockName)
        }
        state.dragEnabled.value = layoutGestureLocks.isEmpty()
    }

    // insets are not applied by the player sheet layout
    override fun applySafeInsets(insets: Insets) {
    }
}
