/*
 * The player creates one of these per page load and disposes it at the next load.
 */
package de.briritra.ardplayer.lib.jsinterface

/**
 * A host's AT Internet tracker, created for each loaded player page.
 */
interface ARDPlayerATIDelegate {
    fun dispose()
}
