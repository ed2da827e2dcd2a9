package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.utils.weakReference
import okhttp3.OkHttpClient

/**
 * manages networking for the ARDPlayer library
 * can be used by the lib to configure stuff like okhttp and the user-agent string
 */
object Networking {

    /**
     * used for OkHttp
     */
    private var okHttpImageClient: OkHttpClient? = null

    /**
     * used for OkHttp
     *
     * @see setOkhttpClient
     */
    internal var okHttpClient: OkHttpClient? by weakReference()

    /**
     * get the shared [OkHttpClient] for image loading
     * based on the client from [okHttpClient]
     */
    internal fun okHttpImageClient(): OkHttpClient {
        // Built once from okHttpClient via newBuilder and cached. If no client is set, or the
        // weakly held one was collected, a default client is built and cached instead.
        return okHttpImageClient ?: okHttpClient
            ?.newBuilder()
            ?.build()
            ?.also { okHttpImageClient = it }
            ?: OkHttpClient.Builder().build().also { okHttpImageClient = it }
    }

    /**
     * Sets the OkHttpClient to be used by the ARDPlayer library. Can be called multiple times after initialization.
     * (Can use the same instance as your app's client to profit from shared HTTP cache.)
     *
     * @param client The OkHttpClient to use. When set to null, the internal OKHttp client is used.
     */
    fun setOkhttpClient(client: OkHttpClient?) {
        // Setting the same client again keeps the cached image client.
        if (client != okHttpClient) {
            okHttpClient = client
            // Cleared so the next image request rebuilds it from the new client.
            okHttpImageClient = null
        }
    }

    /**
     * This string will be send as user-agent in every HTTP request.
     *
     * Defaults to:
     * - library name
     * - lib version
     * - build type
     *
     * @example
     * ARDPlayer/Android (v:7.5.0; build:release)
     */
    var userAgent: String = "ARDPlayer/Android (v:7.5.0; build:release)"
}
