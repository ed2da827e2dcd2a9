/*
 * Wraps Media3's decoder lookup and removes the decoders named in blacklistedDecoders from every
 * list it returns.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/**
 * The default codec selection without the decoders listed as broken, so playback falls back to
 * the next decoder for the format.
 */
@UnstableApi
class ArdPlayerBlacklistMediaCodecSelector : MediaCodecSelector {
    /**
     * While blacklistedDecoders is empty, isRequired returns false without listing the device's
     * codecs, and getDecoderInfos filters nothing out. An exception while listing codecs also
     * yields false.
     */
    companion object {
        /** Decoder names known not to play the streams; none are known for current devices. */
        private val blacklistedDecoders = setOf<String>()

        /** True when this device has one of the listed decoders. */
        fun isRequired(): Boolean = blacklistedDecoders.isNotEmpty() && runCatching {
            (0 until android.media.MediaCodecList.getCodecCount()).any {
                // Matches on the exact decoder name.
                android.media.MediaCodecList.getCodecInfoAt(it).name in blacklistedDecoders
            }
        }.getOrDefault(false)
    }

    /**
     * Keeps Media3's order, so the next decoder in line is tried once one is removed.
     */
    override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> =
        MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            .filter { it.name !in blacklistedDecoders }
}
