/*
 * Turns the page's Piano JSON into plain Kotlin values. decodeFromString reads the envelope, and
 * toValueMap and toValue recursively convert nested JSON into maps, lists, strings, booleans and
 * numbers, keeping key order.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A Piano (AT Internet AV Insights) event from the web player: the event [type] with its [options]
 * and [properties]. Whole numbers arrive as Long (e.g. the positions "av_position" in ms), other
 * numbers as Double, so trackers can do arithmetic on them.
 */
class PianoEvent(
    val type: String,
    val options: MutableMap<String, Any?>?,
    val properties: Map<String, Any?>,
) {
    companion object {
        /**
         * Decodes {"type": ..., "options": {...}, "properties": {...}}; absent options stay null,
         * absent properties become an empty map.
         */
        @JvmStatic
        fun decodeFromString(value: String): PianoEvent {
            // Throws if the text is not a JSON object or lacks "type"; TrackingDelegates catches
            // and logs this.
            val json = format.parseToJsonElement(value).jsonObject
            return PianoEvent(
                json.getValue("type").jsonPrimitive.content,
                (json["options"] as? JsonObject)?.toValueMap(),
                (json["properties"] as? JsonObject)?.toValueMap() ?: mutableMapOf(),
            )
        }

        /**
         * A LinkedHashMap keeps the keys in their JSON order.
         */
        private fun JsonObject.toValueMap(): MutableMap<String, Any?> =
            mapValuesTo(LinkedHashMap()) { (_, v) -> v.toValue() }

        /**
         * Strings are checked first, then booleans, then Long before Double. For example, 1500
         * becomes Long 1500 and 2.5 becomes Double 2.5, while a quoted "1500" stays a String.
         */
        private fun JsonElement.toValue(): Any? = when (this) {
            is JsonNull -> null
            is JsonObject -> toValueMap()
            is JsonArray -> map { it.toValue() }
            is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
        }
    }
}
