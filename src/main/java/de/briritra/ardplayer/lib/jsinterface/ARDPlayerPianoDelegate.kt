/*
 * Receives each decoded PianoEvent through track; dispose runs when the next page loads.
 */
package de.briritra.ardplayer.lib.jsinterface

import de.briritra.ardplayer.lib.model.PianoEvent

/**
 * Receives the page's Piano analytics events.
 */
interface ARDPlayerPianoDelegate {
    fun track(event: PianoEvent)
    fun dispose()
}
