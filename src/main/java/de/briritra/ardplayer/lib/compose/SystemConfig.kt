/*
 * Holds display flags; isTV reads the same value as isCompact.
 */
package de.briritra.ardplayer.lib.compose

/**
 * How the display list is shown: compact on TV.
 */
data class SystemConfig(val isCompact: Boolean = false) {
    val isTV: Boolean
        get() = isCompact
}
