/*
 * Stores an image URL in the wrapper's images map under its minimum width, holding the semaphore
 * for the write and releasing it even if the write throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import java.util.concurrent.Semaphore

internal class AddImageRunnable(
        private val semaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper,
        private val minWidth: Int,
        private val url: String
) : Runnable {
    override fun run() {
        semaphore.acquire()
        try {
            wrapper.images[minWidth] = url
        } finally {
            semaphore.release()
        }
    }
}
