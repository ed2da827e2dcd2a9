/*
 * Seeks a live stream to a Unix timestamp in seconds by moving the current position by the gap to
 * the wrapper's current Unix time, then releases the semaphore.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

internal class SeekToUnixTimeInnerRunnable constructor(
        private val player: ExoPlayer,
        private val semaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper,
        private val timestamp: Double
) : Runnable {
    override fun run() {
        try {
            if (player.isCurrentMediaItemLive) {
                val currentUnixTime = wrapper.currentUnixTime
                // Items that aren't live, or a current time of 0 or less, skip the seek. A
                // timestamp of 950 against a current time of 1000 moves back 50000 ms.
                if (currentUnixTime > 0) {
                    val adjustedPos = ((timestamp - currentUnixTime) * 1000).toLong()
                    player.seekTo(player.currentPosition + adjustedPos)
                }
            }
        } finally {
            semaphore.release()
        }
    }
}
