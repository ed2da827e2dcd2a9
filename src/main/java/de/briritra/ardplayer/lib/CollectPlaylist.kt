/*
 * Collects playlist state and turns each new value into core events. A null value sends an empty
 * Set and clears the tracked index. A change in items, moreOf or moreOfTitle sends a full Set, and
 * any other change sends only the current index. Every value, null included, is then handed to the
 * media session on the UI handler.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.Playlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun CoroutineScope.collectPlaylist(stateFlow: MutableStateFlow<Playlist?>, playerFlow: AbstractArdPlayer<*>.ArdPlayerMutableStateFlow, player: AbstractArdPlayer<*>) {
    var lastPlaylist: Playlist? = null
    stateFlow.collect {
        // isKnownToCore is set on every emitted playlist below, so re-emitting the same instance skips
        // the core events and only refreshes the media session.
        if (it?.isKnownToCore != true) {
            if (it == null) {
                player.sendEvent(Playlist.Set(emptyList(), 0, 0, null))
                playerFlow.lastPlaylistIndex = null
            } else {
                // Seeds the tracked index only when none is held, such as on the first playlist or
                // after a null cleared it.
                if (playerFlow.lastPlaylistIndex == null) {
                    playerFlow.lastPlaylistIndex = it.currentIndex
                }
                if (it.items != lastPlaylist?.items || it.moreOf != lastPlaylist?.moreOf || it.moreOfTitle != lastPlaylist?.moreOfTitle) {
                    player.sendEvent(Playlist.Set(it))
                } else {
                    // only set index
                    player.sendEvent(Playlist.SetCurrentIndex(it.currentIndex))
                }
            }
        }
        it?.isKnownToCore = true
        lastPlaylist = it
        player.uiHandler.post { player.mediaSession.setPlaylist(it) }
    }
}
