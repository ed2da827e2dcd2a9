/*
 * Seeks the player to a position given in seconds, using different maps for live and on-demand
 * items, and releases the semaphore in every case. While the wrapper is stopped, it records the
 * target instead of seeking.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents

import java.util.concurrent.Semaphore

import kotlin.math.max

internal class SeekToInnerRunnable constructor(
        private val player: ExoPlayer,
        private val semaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper,
        private val secs: Double
) : Runnable {
    override fun run() {
        try {
            if (!wrapper.isStopped) {
                if (player.isCurrentMediaItemLive) {
                    // Without a live offset, secs counts from the window start, less
                    // liveTargetWindowOffset. With one: a duration of 600000, a live offset of
                    // 40000 and a target offset of 10000 give a start of 570000, so position
                    // 580000 and secs 5 seek to 15000.
                    if (player.currentLiveOffset == C.TIME_UNSET) {
                        player.seekTo((secs * 1000).toLong() - wrapper.liveTargetWindowOffset)
                    } else {
                        // calculate currently seekable timerange
                        val startMs = player.duration - (player.currentLiveOffset - wrapper.liveTargetWindowOffset)
                        // time we'd like to jump to (in relation to the already adjusted offset)
                        val relSeekTime = player.currentPosition - startMs + (secs * 1000).toLong()
                        // avoid seeking into negative timestamps
                        player.seekTo(max(0L, relSeekTime))
                    }
                } else {
                    player.seekTo((secs * 1000).toLong())
                }
            } else if (!player.isCurrentMediaItemLive) {
                // For stopped on-demand playback, this only stores the target and fires SEEKING,
                // then SEEKED. For stopped live playback, the seek is ignored.
                wrapper.stoppedAt = (secs * 1000).toLong()
                wrapper.dispatch(MediaElementEvents.SEEKING)
                wrapper.dispatch(MediaElementEvents.SEEKED)
            }
        } finally {
            semaphore.release()
        }
    }
}
