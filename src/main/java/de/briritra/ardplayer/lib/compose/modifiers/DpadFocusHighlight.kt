/*
 * Compose modifiers for dpad and keyboard navigation, each built with composed so its remembered
 * state belongs to the element it is applied to. The highlight modifier tracks focus within the
 * element through onFocusChanged and focus, hover, press and drag through an interaction source,
 * then adds a border or a background while any of them holds. The scrolling modifier handles
 * key-down events: it first asks getFocusDirection for a focus move and lets the focus manager try
 * it, and only when no move happens does it scroll the given ScrollState by 50 dp up or down.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.utils.dpFloat
import kotlinx.coroutines.launch

/**
 * Highlights the modified composable with a background or, if [outline] is set, a border
 * while it has focus or is focused, hovered, pressed or dragged.
 */
fun Modifier.dpadFocusHighlight(
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = RectangleShape,
    outline: Boolean = false,
    autofocus: Boolean = false
): Modifier = composed {
    // With autofocus the element requests focus once, on its first composition.
    val focusRequester = remember { FocusRequester() }
    if (autofocus) {
        LaunchedEffect(Unit) {
            // runCatching swallows the exception requestFocus throws when the requester is not
            // attached to a focus node, so a failed autofocus just leaves focus where it was.
            runCatching { focusRequester.requestFocus() }
        }
    }
    // A locally remembered source only reports interactions that something else emits into it;
    // this modifier emits none itself.
    val source = interactionSource ?: remember { MutableInteractionSource()}

    // Set from FocusState.hasFocus, which is also true while a child holds focus, so a container
    // is highlighted when focus is anywhere inside it.
    val focused = remember {
        mutableStateOf(false)
    }

    // monitor if we are focused, pressed, hovered or dragged
    val isFocused = source.collectIsFocusedAsState()
    val isPressed = source.collectIsPressedAsState()
    val isHovered = source.collectIsHoveredAsState()
    val isDragged = source.collectIsDraggedAsState()

    val primary = MaterialTheme.colors.primary
    val primaryVariant = MaterialTheme.colors.primaryVariant

    // Remembered so the same handler lambda is passed to onFocusChanged on every recomposition.
    val focusChangeHandler = remember {
        { it: FocusState ->
            focused.value = it.hasFocus
        }
    }

    // Any single flag is enough, e.g. hovered but not focused still highlights.
    val highlighted = focused.value || isFocused.value || isHovered.value || isPressed.value || isDragged.value

    (if (autofocus) this.focusRequester(focusRequester) else this).onFocusChanged(focusChangeHandler).then(
        if (!highlighted) {
            Modifier
        } else if (outline) {
            // The outline takes precedence over the background, using primaryVariant at 2 dp
            // instead of a primary fill.
            Modifier.border(2.dp, primaryVariant, shape)
        } else {
            Modifier.background(primary, shape)
        }
    )
}

/**
 * Handles vertical scrolling of [controlledScrollState] via dpad events,
 * moving the focus first where possible.
 */
fun Modifier.dpadVerticalScrolling(
    controlledScrollState: ScrollState,
) = composed {
    // Scroll animations launched here run in this composition-bound scope and are cancelled when
    // the element leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Keyed on all three captured values so the handler is rebuilt if any of them changes.
    val dpadHandler = remember(focusManager, controlledScrollState, scope) {
        { keyEvent: KeyEvent ->
            if(keyEvent.type == KeyEventType.KeyDown) {
                // move the focus in the direction given by the key
                val specificDirection = getFocusDirection(keyEvent)
                // moveFocus returns false when no focus target exists in that direction; only then
                // is scrolling tried, and Tab, Enter or Back keys that do move focus are consumed
                // here.
                if (specificDirection != null && focusManager.moveFocus(specificDirection)) {
                    true
                } else
                // otherwise scroll down/up if possible
                if (keyEvent.key == Key.DirectionDown) {
                    // E.g. value 0 and maxValue 300 starts a scroll down; at value 300 false is
                    // returned so the event keeps propagating.
                    if (controlledScrollState.value < controlledScrollState.maxValue) {
                        scope.launch {
                            controlledScrollState.animateScrollBy(50.dpFloat)
                        }
                        // The event is reported consumed at once, while the animation runs
                        // asynchronously.
                        true
                    } else {
                        false
                    }
                } else if (keyEvent.key == Key.DirectionUp) {
                    // At value 0 nothing is scrolled and the event is left unconsumed.
                    if (controlledScrollState.value > 0) {
                        scope.launch {
                            controlledScrollState.animateScrollBy((-50).dpFloat)
                        }
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                // Key-up and other event types are never consumed.
                false
            }
        }
    }

    this.onKeyEvent(dpadHandler)
}

/**
 * Maps a key to a focus direction, or null for keys without one; Shift+Tab gives Previous and
 * plain Tab gives Next.
 */
fun getFocusDirection(keyEvent: KeyEvent): FocusDirection? = when {
    keyEvent.key == Key.Tab -> {
        if (keyEvent.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
    }
    keyEvent.key == Key.DirectionRight -> FocusDirection.Right
    keyEvent.key == Key.DirectionLeft -> FocusDirection.Left
    keyEvent.key == Key.DirectionUp -> FocusDirection.Up
    keyEvent.key == Key.DirectionDown -> FocusDirection.Down
    (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter) -> {
        // Dpad center, Enter and numpad Enter all map to Enter.
        FocusDirection.Enter
    }
    // Back and Escape both map to Exit.
    keyEvent.key == Key.Back || keyEvent.key == Key.Escape -> FocusDirection.Exit
    else -> null
}
