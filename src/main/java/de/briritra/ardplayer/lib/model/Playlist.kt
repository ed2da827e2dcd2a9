/*
 * Models the playlist and its exchange with the web player. Set and SetCurrentIndex are outgoing
 * events, while Update and ItemSelected decode incoming payloads through decodeOrNull.
 * isKnownToCore is Transient and declared outside the constructor. As a result it is not
 * serialized, not compared by equals, and comes back false from copy.
 */
package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The playlist shown by the player.
 *
 * @param items the entries
 * @param currentIndex index of the entry playing
 * @param moreOf index of the first entry after the divider ("more of ..." recommendations), null
 * without divider
 * @param moreOfTitle title of the divider
 */
@Serializable
data class Playlist(
    val items: List<PlaylistItem>,
    val currentIndex: Int = 0,
    val moreOf: Int? = null,
    val moreOfTitle: String? = null,
) {
    /**
     * True when this playlist came from the web player itself (or was already sent to it), so it
     * must not be sent back. copy() resets it.
     */
    @Transient
    var isKnownToCore: Boolean = false

    /**
     * The player handles back navigation while there is an earlier entry to go back to.
     */
    val shouldWillHandleBackNav: Boolean
        get() = currentIndex > 0

    /**
     * Replaces the web player's playlist.
     */
    @Serializable
    data class Set(
        val items: List<PlaylistItem>,
        val currentIndex: Int,
        val moreOf: Int?,
        val moreOfTitle: String?,
    ) : InternalArdPlayerEvent("Playlist.set") {
        /**
         * Copies only the four serialized fields; isKnownToCore is not sent.
         */
        constructor(playlist: Playlist) : this(playlist.items, playlist.currentIndex, playlist.moreOf, playlist.moreOfTitle)

        override fun encode(): String = format.encodeToString(serializer(), this)
    }

    /**
     * Moves the web player to another entry.
     */
    @Serializable
    data class SetCurrentIndex(val currentIndex: Int) : InternalArdPlayerEvent("Playlist.setCurrentIndex") {
        override fun encode(): String = format.encodeToString(serializer(), this)
    }

    /**
     * Payload of "Playlist.updated": the web player's playlist, without the divider title the host
     * set.
     */
    @Serializable
    data class Update(
        val items: List<PlaylistItem>? = null,
        val currentIndex: Int = 0,
        val moreOf: Int? = null,
    ) {
        /**
         * Null when the update carries no items.
         */
        fun toPlaylist(moreOfTitle: String?): Playlist? = items?.let {
            // For example, three items with currentIndex 2 give a Playlist at index 2 whose
            // shouldWillHandleBackNav is true and whose isKnownToCore is already set.
            Playlist(it, currentIndex, moreOf, moreOfTitle).apply { isKnownToCore = true }
        }

        companion object {
            /**
             * Malformed JSON is logged by decodeOrNull and gives null instead of throwing.
             */
            fun decodeFromStringOrNull(value: String): Update? = decodeOrNull(serializer(), value)
        }
    }

    /**
     * Payload of "Playlist.itemSelected".
     *
     * @param autoplay whether the entry was started by autoplay
     * @param afterDivider whether the entry is one of the "more of" entries
     */
    @Serializable
    data class ItemSelected(
        val item: PlaylistItem,
        val index: Int,
        val autoplay: Boolean = false,
        val afterDivider: Boolean = false,
    ) {
        companion object {
            /**
             * A missing item or index makes decoding fail, so the result is null. When absent,
             * autoplay and afterDivider default to false.
             */
            fun decodeFromStringOrNull(value: String): ItemSelected? = decodeOrNull(serializer(), value)
        }
    }
}
