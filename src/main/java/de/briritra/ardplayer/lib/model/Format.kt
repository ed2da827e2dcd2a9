/*
 * Holds the one shared Json configuration and a lenient decode helper used by the payload parsers.
 */
package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.Log
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * The Json instance shared by the lib's models and events. Keys a model does not know (such as the
 * "type" of an event envelope) are skipped, and absent keys of nullable properties decode as null.
 */
val format = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * Decodes with [format]; a failure is logged and gives null.
 */
internal fun <T> decodeOrNull(deserializer: DeserializationStrategy<T>, value: String): T? = try {
    // Throwable is caught, so malformed JSON, missing required keys and unknown enum values all
    // give null after logging.
    format.decodeFromString(deserializer, value)
} catch (error: Throwable) {
    Log.e("[JSON]", "decoding failed, returning null", error)
    null
}
