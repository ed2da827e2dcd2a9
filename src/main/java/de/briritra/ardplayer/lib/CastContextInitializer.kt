/*
 * Warms up the Cast framework's shared CastContext during androidx.startup, skipping TVs and apps
 * whose manifest names no Cast options provider. Creation completes asynchronously on the main
 * thread. On success, the receiver application id from the options is copied into the companion's
 * receiverID for other code to read.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.os.Build

import androidx.core.os.ExecutorCompat
import androidx.core.os.HandlerCompat
import androidx.startup.Initializer

import com.google.android.gms.cast.framework.CastContext

import de.briritra.ardplayer.lib.utils.applicationInfoWithMetadata
import de.briritra.ardplayer.lib.utils.isTV

class CastContextInitializer : Initializer<Unit> {
    companion object {
        const val TAG = "[CastContextInitializer]"

        /**
         * Receiver application id from the cast options, set once the cast context was created.
         */
        var receiverID: String? = null
    }

    override fun create(context: android.content.Context) {
        if (context.isTV) {
            Log.i(TAG, "skipped on TV")
            return;
        }
        try {
            val ctx = context.applicationContext

            val ai = context.applicationInfoWithMetadata

            // This manifest metadata entry names the Cast options provider class; a missing or
            // blank value ends setup here.
            val optionsProvider =
                ai.metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)
            if (optionsProvider == null || optionsProvider.isBlank()) {
                Log.i(TAG, "no cast options provider found - skip init")
                return;
            }
            Log.i(TAG, "warming up with CastOptionsProvider: $optionsProvider")
            // Context.getMainExecutor exists only from API 28 (P), so older devices get an
            // executor wrapping an async Handler on the main looper.
            val castContextTask = CastContext.getSharedInstance(
                ctx,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ctx.mainExecutor
                else ExecutorCompat.create(HandlerCompat.createAsync(ctx.mainLooper))
            )
            castContextTask.addOnCompleteListener { t ->
                if (!t.isSuccessful) return@addOnCompleteListener Log.e(TAG, "init failed", t.exception)
                receiverID = t.result.castOptions.receiverApplicationId
                Log.i(TAG, "context creation successful: ${t.result}")
            }
        } catch (e: Throwable) {
            // Any exception thrown during setup is logged rather than rethrown, so startup
            // continues without Cast.
            Log.e(TAG, "init failed", e)
        }
    }

    /**
     * @return An empty list for no dependencies.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return ArrayList()
    }
}
