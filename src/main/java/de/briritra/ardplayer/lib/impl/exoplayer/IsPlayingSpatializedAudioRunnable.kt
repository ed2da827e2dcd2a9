/*
 * Acquires the semaphore on the calling thread and posts IsPlayingSpatializedAudioInnerRunnable to
 * the handler, which runs the check there and releases this semaphore and sourceThreadSemaphore.
 * returnVal holds the answer only after that release.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

internal class IsPlayingSpatializedAudioRunnable constructor(
        private val semaphore: Semaphore,
        private val handler: Handler,
        private val returnVal: Ref.ObjectRef<Boolean>,
        private val player: ExoPlayer,
        private val sourceThreadSemaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(IsPlayingSpatializedAudioInnerRunnable(
                returnVal, player, sourceThreadSemaphore, semaphore, wrapper))
    }
}
