/*
 * Acquires the semaphore on the calling thread, then posts GetCurrentUnixTimeInnerRunnable to the
 * handler, which computes the time and releases both semaphores. Run returns before the result
 * exists, so returnVal is set only once sourceThreadSemaphore has been released.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

internal class GetCurrentUnixTimeRunnable constructor(
        private val semaphore: Semaphore,
        private val handler: Handler,
        private val returnVal: Ref.ObjectRef<Double>,
        private val player: ExoPlayer,
        private val sourceThreadSemaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(GetCurrentUnixTimeInnerRunnable(
                returnVal, player, sourceThreadSemaphore, semaphore, wrapper))
    }
}
