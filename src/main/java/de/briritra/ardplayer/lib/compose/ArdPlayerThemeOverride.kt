package de.briritra.ardplayer.lib.compose

import androidx.compose.ui.graphics.Color

/**
 * The `ArdPlayerThemeOverride` holds a [Map] from [ArdPlayerColors] keys to replacement [Color] values.
 *
 * It allows to set an alternative theme.
 */
data class ArdPlayerThemeOverride(val colors:Map<ArdPlayerColors, Color>)
