/*
 * A single-method factory for the player's media element; it receives the owning player, its UI
 * thread and the event callback, and may return null.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper

/**
 * Creates the media element the page asks for with getVideoView(controller). dispatch sends
 * video events (type, payload) back to the page.
 */
fun interface ARDPlayerMediaElementFactory {
    fun createMediaElement(
        owner: AbstractArdPlayer<*>,
        uiThread: Thread,
        dispatch: (String, String?) -> Unit
    ): ThreadSafeMediaElementWrapper<*>?
}
