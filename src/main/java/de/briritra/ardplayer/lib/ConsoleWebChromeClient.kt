/*
 * Routes the web core's console messages to debug logs tagged with their level and supplies a 1x1
 * alpha-only bitmap in place of the default video poster.
 */
package de.briritra.ardplayer.lib

import android.graphics.Bitmap
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class ConsoleWebChromeClient : WebChromeClient() {
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getDefaultVideoPoster(): Bitmap? =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)

    /**
     * Returning true marks the message as handled.
     */
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d("[APlayer][CORE][${message.messageLevel()}]", message.message())
        return true
    }
}
