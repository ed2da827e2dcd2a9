/*
 * Defines the serializable messages exchanged with the player about media items. A MediaId
 * identifies an item, an ActionEvent decoded from a string carries the requested Action, and a
 * MediaSavedStateResponse reports an item's saved state back through the player.
 */
package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.ArdPlayerPublicInterface
import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

class ContentEvent {
    @Serializable
    data class MediaId(val id: String, val type: String? = null, val url: String? = null) {

        /**
         * The response is only sent when the target is an AbstractArdPlayer; for any other
         * implementation the safe cast yields null and nothing happens.
         */
        fun updateState(isSaved: Boolean, targetPlayer: ArdPlayerPublicInterface) {
            (targetPlayer as? AbstractArdPlayer<*>)?.sendEvent(MediaSavedStateResponse(this, isSaved))
        }
    }

    @Serializable
    enum class Action {
        PLAY,
        MARK_SAVED,
        MARK_NOT_SAVED,
        QUERY_SAVED
    }

    /**
     * Feature: Merkliste. Reports the saved state of a media item to the player.
     */
    @Serializable
    data class MediaSavedStateResponse(val mediaId: MediaId, val isSaved: Boolean): InternalArdPlayerEvent("Jumpmarks.updateMediaSaved") {
        override fun encode(): String = format.encodeToString(this)
    }

    /**
     * Carries an action requested for a media item.
     */
    @Serializable
    data class ActionEvent(val mediaId: MediaId, val action: Action): InternalArdPlayerEvent("Jumpmarks.ContentEventAction") {
        override fun encode(): String = format.encodeToString(this)

        companion object {
            // Uses the generated serializer; the nullable result lets callers skip strings that
            // decodeOrNull does not turn into an ActionEvent.
            fun decodeFromStringOrNull(value: String): ActionEvent? = decodeOrNull(serializer(), value)
        }
    }
}
