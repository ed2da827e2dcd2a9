/*
 * Base for events the library sends itself; each subclass implements encode so that its output
 * includes the type field.
 */
package de.briritra.ardplayer.lib

import kotlinx.serialization.Serializable

/**
 * An event the lib itself sends to the web player. [type] names the event and is encoded along with
 * the fields of the subclass, e.g. {"type":"Jumpmarks.updateMediaSaved", ...}.
 */
@Serializable
abstract class InternalArdPlayerEvent(val type: String) {
    abstract fun encode(): String
}
