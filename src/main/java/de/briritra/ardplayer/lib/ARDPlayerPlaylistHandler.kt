/*
 * Declares callbacks for playlist events: item selection, current-index changes and playlist
 * replacement. Each has a default body that only logs an error.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem

interface ARDPlayerPlaylistHandler {
    /**
     * Implementers override only the callbacks they need; any they leave out log instead of
     * failing.
     */
    fun onPlaylistItemSelected(
        item: PlaylistItem,
        index: Int,
        isAutoplay: Boolean,
        isMoreOf: Boolean
    ) {
        Log.e("[ArdPlayerEventHandler]", "no handler implemented for ARDPlayerPlaylistHandler.onPlaylistItemSelected")
    }

    fun onPlaylistCurrentIndexChanged(index: Int) {
        Log.e("[ArdPlayerEventHandler]", "no handler implemented for ARDPlayerPlaylistHandler.onCurrentIndexChanged")
    }

    fun onPlaylistChanged(playlist: Playlist) {
        Log.e("[ArdPlayerEventHandler]", "no handler implemented for ARDPlayerPlaylistHandler.onPlaylistChanged")
    }
}
