@file:JvmName("PlayerSheetStateKt")

package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity

import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.Log

@Composable
fun rememberPlayerSheetState(
    confirmValueChange: (ArdPlayerLayoutState) -> Boolean = { true },
    initialValue: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN,
): PlayerSheetState {
    val density = LocalDensity.current
    Log.e("sheetState", "rememberSaveable")
    // Keyed on confirmValueChange, so a new lambda instance recreates the state. initialValue is
    // read only on first creation, so later changes to it are ignored.
    return rememberSaveable(
        confirmValueChange,
        saver = PlayerSheetState.Saver(confirmValueChange, ArdPlayerLayoutState.COLLAPSED, density)) {
        Log.e("sheetState","recreate $initialValue")
        PlayerSheetState(density, initialValue, confirmValueChange = confirmValueChange)
    }
}
