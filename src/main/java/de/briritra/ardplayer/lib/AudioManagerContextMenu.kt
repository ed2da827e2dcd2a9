/*
 * Builds a one-entry menu whose title and active flag show whether the media stream was muted when
 * the menu was built.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.media.AudioManager
import de.briritra.ardplayer.lib.model.ContextMenu

/**
 * The audio menu the player offers in the web player, built from the current audio state: one
 * entry that mutes or unmutes the media stream.
 */
internal class AudioManagerContextMenu(audioManager: AudioManager, context: Context) : ContextMenu {
    /**
     * The mute state is read once, so the entry and its callback stay fixed; a menu built while
     * muted always unmutes, even if the state changed later.
     */
    override val entries: List<ContextMenu.Entry> = run {
        val muted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        listOf(
            ContextMenu.Entry(
                id = "audio-mute",
                title = if (muted) "Ton an" else "Ton aus",
                isActive = muted,
                callback = {
                    audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        if (muted) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE,
                        0
                    )
                }
            )
        )
    }
}
