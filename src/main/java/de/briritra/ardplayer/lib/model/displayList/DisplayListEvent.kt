package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

/**
 * Payload of "BSNative.setList": the list travels in [data]; the event's "type" is skipped.
 */
@Serializable
data class DisplayListEvent(val data: DisplayList)
