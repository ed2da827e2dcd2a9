/*
 * Loads the WebView early: androidx.startup calls WebViewInitializer.create, which launches
 * warmUpWebView in the process lifecycle scope. One second later, warmUpWebView fetches the
 * default user agent, which loads the WebView, and logs either the elapsed time or the error.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.webkit.WebSettings
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.startup.Initializer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val LOG_TAG = "[WebViewInitializer]"

/**
 * "warm up" task to pre-initialize the WebView
 */
internal suspend fun warmUpWebView(context: Context) {
    Log.i(LOG_TAG, "started warmup task")
    delay(1000)
    try {
        val start = System.currentTimeMillis()
        val appContext = context.applicationContext
        val ua = WebSettings.getDefaultUserAgent(appContext)
        val duration = System.currentTimeMillis() - start
        Log.i(LOG_TAG, "warmup done in $duration ms - UA: $ua")
    } catch (err: Throwable) {
        Log.e(LOG_TAG, "warmup failed", err)
    }
}

/**
 * Starts the warm-up task at app start (androidx.startup), before any player builds its WebView.
 */
class WebViewInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        ProcessLifecycleOwner.get().lifecycleScope.launch { warmUpWebView(context) }
    }

    /**
     * Runs ProcessLifecycleInitializer first so ProcessLifecycleOwner.get() is ready in create.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(ProcessLifecycleInitializer::class.java)
}
