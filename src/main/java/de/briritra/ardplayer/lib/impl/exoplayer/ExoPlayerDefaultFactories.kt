package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.Networking

private const val TAG = "[ExoPlayerDefaultFactory]"

/**
 * Creates a [DefaultMediaSourceFactory] that uses our HTTP stack to create a proper [MediaSource].
 *
 * Uses the library's configured OkHttp client if available.
 * Otherwise falls back to a [DefaultHttpDataSource] wrapped in a [DefaultDataSource].
 */
@Suppress("FunctionName")
fun createArdPlayerDefaultMediaSourceFactory(ctx: Context): MediaSource.Factory {
    // The configured OkHttp client is preferred. Only the fallback sets cross-protocol redirects
    // explicitly.
    val dataSourceFactory: DataSource.Factory = Networking.okHttpClient?.let {
        OkHttpDataSource.Factory(it).apply {
            setUserAgent(Networking.userAgent)
        }
    } ?: run {
        Log.w(TAG,"Creating source with default networking stack")
        val httpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
            setUserAgent(Networking.userAgent)
            setAllowCrossProtocolRedirects(true)
        }
        // DefaultDataSource routes http(s) URIs to the HTTP factory and also handles local file,
        // asset and content URIs.
        DefaultDataSource.Factory(ctx, httpDataSourceFactory)
    }
    return DefaultMediaSourceFactory(dataSourceFactory)
}
