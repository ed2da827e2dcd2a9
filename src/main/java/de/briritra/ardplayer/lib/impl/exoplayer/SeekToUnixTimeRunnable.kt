/*
 * Acquires the semaphore, then posts SeekToUnixTimeInnerRunnable to the handler, which seeks and
 * then releases it, so the semaphore stays held until that seek has run.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

internal class SeekToUnixTimeRunnable constructor(
        private val semaphore: Semaphore,
        private val handler: Handler,
        private val player: ExoPlayer,
        private val wrapper: JSExoplayerWrapper,
        private val timestamp: Double
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SeekToUnixTimeInnerRunnable(player, semaphore, wrapper, timestamp))
    }
}
