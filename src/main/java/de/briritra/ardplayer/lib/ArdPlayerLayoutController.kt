/*
 * Declares the three layout states of the player's host layout, and the controller contract
 * through which the page changes that state, hides the layout while the player is unavailable,
 * toggles gestures and passes safe-area insets.
 */
package de.briritra.ardplayer.lib

import androidx.core.graphics.Insets

enum class ArdPlayerLayoutState {
    HIDDEN,
    COLLAPSED,
    EXPANDED
}

/**
 * A layout hosting the player (sticky audio sheet) that the page can drive.
 */
interface ArdPlayerLayoutController {
    val currentLayoutState: ArdPlayerLayoutState
    fun setLayoutState(state: ArdPlayerLayoutState)
    fun setPlayerUnavailable(unavailable: Boolean)
    fun setLayoutGesturesDisabled(disabled: Boolean, reason: String)
    fun applySafeInsets(insets: Insets)
}

/**
 * Holds the layout controller the player reports to.
 */
interface ArdPlayerLayoutControllerHolder {
    var layoutController: ArdPlayerLayoutController?
}
