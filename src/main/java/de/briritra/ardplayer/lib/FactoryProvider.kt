/*
 * Two single-method host hooks: one builds a value of type T for a given Context, the other may
 * answer a requested Uri with a WebResourceResponse.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Host hook for ExoplayerConfig: builds a factory (renderers, media sources) for a player's context.
 */
fun interface FactoryProvider<T> {
    fun create(context: Context): T
}

/**
 * Host hook for ExoplayerConfig: answers the player page's requests before the bundled assets do.
 */
fun interface ARDPlayerAssetLoader {
    fun shouldInterceptRequest(url: Uri): WebResourceResponse?
}
