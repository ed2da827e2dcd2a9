/*
 * Watches content changes and reports the media volume to the player only when the music stream
 * level differs from the last one seen, so notifications that leave the level unchanged are
 * dropped.
 */
package de.briritra.ardplayer.lib

import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Handler

import de.briritra.ardplayer.lib.utils.currentMediaVolume

internal class VolumeObserver(
    private val manager: AudioManager,
    private val player: AbstractArdPlayer<*>,
    handler: Handler
) : ContentObserver(handler) {
    /**
     * Read at construction so the first change is compared against the starting level.
     */
    private var lastVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
    override fun deliverSelfNotifications(): Boolean {
        return false
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        val current = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (current != lastVolume) {
            lastVolume = current
            player.sendVolumeUpdate(manager.currentMediaVolume, null)
        }
    }
}
