package de.briritra.ardplayer.lib.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * The `ArdPlayerThemeOverride` holds a [Map] from [ArdPlayerColors] keys to replacement [Color] values.
 *
 * It allows to set an alternative theme.
 */
data class ArdPlayerThemeOverride(val colors:Map<ArdPlayerColors, Color>) {
    /**
     * The override as the JS object the web player takes (setThemeFromNative), each colour as
     * "r, g, b" under its name, e.g. { DarkColorPrimary: '255, 0, 0' }.
     */
    internal fun toJsObject(): String = colors.entries.joinToString(", ", "{ ", " }") { (key, color) ->
        val argb = color.toArgb()
        "${key.name}: '${android.graphics.Color.red(argb)}, ${android.graphics.Color.green(argb)}, ${android.graphics.Color.blue(argb)}'"
    }
}
