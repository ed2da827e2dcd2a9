/*
 * Checks on the handler thread whether the device's spatializer could spatialize the player's
 * current audio, and stores true or false in returnVal. The outer runnable acquires the semaphore;
 * this runnable releases it and sourceThreadSemaphore once returnVal has been written.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.media.AudioFormat

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer

import de.briritra.ardplayer.lib.Log

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

internal class IsPlayingSpatializedAudioInnerRunnable constructor(
        private val returnVal: Ref.ObjectRef<Boolean>,
        private val player: ExoPlayer,
        private val sourceThreadSemaphore: Semaphore,
        private val semaphore: Semaphore,
        private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        try {
            returnVal.element = run {
                // Any exception is logged and becomes false, and each return@run below also gives
                // false.
                runCatching {
                    val channels = player.audioFormat?.channelCount ?: Format.NO_VALUE
                    val channelMask = Util.getAudioTrackChannelConfig(channels)
                    // A missing audio format gives NO_VALUE channels; a channel count with no
                    // channel mask ends the check with false.
                    if (channelMask == AudioFormat.CHANNEL_INVALID)
                        return@run false

                    // Without an audio manager or a spatializer there is nothing to ask, so the
                    // answer is false.
                    val audioManager = wrapper.owner.audioManager ?: return@run false
                    val spatializer = audioManager.spatializer ?: return@run false

                    val audioAttrs = player.audioAttributes.audioAttributesV21.audioAttributes

                    val format = AudioFormat.Builder()
                            .setChannelMask(channelMask)
                            .apply {
                                // Big-endian PCM maps to the same sample size. Encodings not
                                // listed here, NO_VALUE included, leave the builder's encoding
                                // unset.
                                when (player.audioFormat?.pcmEncoding) {
                                    C.ENCODING_PCM_8BIT -> setEncoding(AudioFormat.ENCODING_PCM_8BIT)
                                    C.ENCODING_PCM_16BIT, C.ENCODING_PCM_16BIT_BIG_ENDIAN -> setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    C.ENCODING_PCM_24BIT, C.ENCODING_PCM_24BIT_BIG_ENDIAN -> setEncoding(AudioFormat.ENCODING_PCM_24BIT_PACKED)
                                    C.ENCODING_PCM_32BIT, C.ENCODING_PCM_32BIT_BIG_ENDIAN -> setEncoding(AudioFormat.ENCODING_PCM_32BIT)
                                    C.ENCODING_PCM_FLOAT -> setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                    Format.NO_VALUE, C.ENCODING_INVALID -> Unit
                                }
                            }
                            .build()

                    spatializer.canBeSpatialized(audioAttrs, format)
                }.onFailure { e ->
                    Log.e("[JSExoWrapper]", "spatialization check failed", e)
                }.getOrDefault(false)
            }
        } finally {
            // Both are released in finally, so they are freed even when the check throws.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
