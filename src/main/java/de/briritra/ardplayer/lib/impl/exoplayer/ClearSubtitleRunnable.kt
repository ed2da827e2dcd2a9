package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import de.briritra.ardplayer.lib.Log

import java.util.concurrent.Semaphore

internal class ClearSubtitleRunnable constructor(
        private val player: ExoPlayer,
        private val semaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        try {
            Log.v("[JSExoWrapper][SUB]", "clear subtitle")
            // This is cleared before the check below, so the stored subtitle is empty even when
            // the player selection stays unchanged.
            wrapper.currentSubtitle = ""
            val trackSelectionParameters = player.trackSelectionParameters

            // if no text language is preferred and text tracks are already disabled, skip
            val selectionClear = trackSelectionParameters.preferredTextLanguages.isEmpty() &&
                    trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
            // The parameters are only reassigned when the text selection is not already cleared.
            if (selectionClear) {
                Log.v("[JSExoWrapper][SUB]", "-> selection already clear, skipping param update")
            } else {
                player.trackSelectionParameters = trackSelectionParameters.buildUpon()
                        .setPreferredTextLanguage(null)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
            }
        } finally {
            // This is released in every case, also when the update throws. This runnable
            // never acquires it itself.
            semaphore.release()
        }
    }
}
