/*
 * Lets a host filter raw page events by their type and payload strings.
 */
package de.briritra.ardplayer.lib

/**
 * Sees page events before the player maps them; returning true consumes the event.
 */
interface EventInterceptor {
    fun interceptEvent(type: String, payload: String): Boolean
}
