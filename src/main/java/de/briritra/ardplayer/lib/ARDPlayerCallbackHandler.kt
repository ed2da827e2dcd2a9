package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.EPGData

/**
 * Callbacks for events concerning internal ARDPlayer state.
 */
interface ARDPlayerCallbackHandler {

    /**
     * Callback for ArdPlayerEvent.
     */
    fun onEvent(event: ArdPlayerEvent) {
        // ignore this callback by default
    }

    /**
     * Callback for internal state change
     */
    fun onStateChange(changed: String) {
        // ignore this callback by default
    }

    /**
     * Callback for epg data change
     */
    fun onEpgDataChange(epgData: EPGData?) {
        // ignore this callback by default
    }

    /**
     * Callback for errors
     */
    fun onError(error: ARDPlayerErrorEvent) {
        // ignore this callback by default
    }
}
