/*
 * Host callback for picture-in-picture; active says whether to enter or leave it.
 */
package de.briritra.ardplayer.lib

/**
 * Enters or leaves picture-in-picture when the page requests it.
 */
interface PiPHandler {
    fun handlePiPRequest(active: Boolean)
}
