/*
 * Computes the live stream's current Unix time in seconds on the handler thread that
 * GetCurrentUnixTimeRunnable posts it to, and writes the result into returnVal. It releases the
 * semaphore the outer runnable acquired, and it releases sourceThreadSemaphore to signal that
 * returnVal has been set.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

internal class GetCurrentUnixTimeInnerRunnable constructor(
        private val returnVal: Ref.ObjectRef<Double>,
        private val player: ExoPlayer,
        private val sourceThreadSemaphore: Semaphore,
        private val semaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        try {
            returnVal.element = run {
                if (!player.isCurrentMediaItemLive) {
                    return@run -1.0
                }
                val mediaItemIndex = player.currentMediaItemIndex
                // Guards getWindow against a missing item or an empty timeline; -1.0 is the result
                // whenever no time can be computed.
                if (mediaItemIndex < 0 || player.currentTimeline.windowCount <= 0) {
                    return@run -1.0
                }
                val window = player.currentTimeline.getWindow(mediaItemIndex,
                        wrapper.liveTargetOffsetTimelineWindow)

                // Example: a window time of 100000 ms and a live offset of 30000 ms give (100000 -
                // 30000) / 1000 = 70.0 s.
                if (player.currentLiveOffset != C.TIME_UNSET) {
                    (window.currentUnixTimeMs - player.currentLiveOffset) / 1000.0
                } else {
                    -1.0
                }
            }
        } finally {
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
