/*
 * Installs an ArdPlayerBlacklistMediaCodecSelector as the codec selector only when its
 * isRequired() returns true; otherwise the default selection stays.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory

@UnstableApi
class ArdPlayerDefaultRendererFactory(ctx: Context) : DefaultRenderersFactory(ctx) {
    init {
        if (ArdPlayerBlacklistMediaCodecSelector.isRequired()) {
            setMediaCodecSelector(ArdPlayerBlacklistMediaCodecSelector())
        }
    }
}
