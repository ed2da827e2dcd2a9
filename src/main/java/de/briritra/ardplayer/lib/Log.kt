package de.briritra.ardplayer.lib

import java.lang.ref.WeakReference

/**
 * Log for the lib
 */
abstract class Log private constructor() {
    companion object {
        const val TAG = "[ARDP]"
        /**
         * Held weakly: the caller must keep its own strong reference to the Logger, or forwarding
         * stops without notice once it is collected.
         */
        private var logger: WeakReference<Logger>? = null
        private var suppressLogcat: Boolean = false

        /**
         * set Logger for the lib, this enables receiving log events of player-lib
         *
         * @param externalLogger (optional) implementation for [Logger] to receive callbacks for all player-lib logs. If null, unsets the logger.
         * @param suppressLogcat (optional) prevents player-lib from logging to logcat as well, default false (will log to logcat).
         */
        @JvmStatic
        fun setLogger(externalLogger: Logger?, suppressLogcat: Boolean = false) {
            // Passing null clears the logger. Omitting suppressLogcat resets it to false on every
            // call.
            this.logger = externalLogger?.let { WeakReference(it) }
            this.suppressLogcat = suppressLogcat
        }

        internal fun v(tag: String, message: String) {
            // Every tag gets the lib prefix, e.g. "[Player]" becomes "[ARDP][Player]".
            val tag = TAG + tag
            if (!suppressLogcat) android.util.Log.v(tag, message)
            // The external logger gets the prefixed tag and is called even when logcat output is
            // suppressed.
            this.logger?.get()?.v(tag, message)
        }

        internal fun d(tag: String, message: String) {
            val tag = TAG + tag
            if (!suppressLogcat) android.util.Log.d(tag, message)
            this.logger?.get()?.d(tag, message)
        }

        internal fun i(tag: String, message: String) {
            val tag = TAG + tag
            if (!suppressLogcat) android.util.Log.i(tag, message)
            this.logger?.get()?.i(tag, message)
        }

        internal fun w(tag: String, message: String) {
            val tag = TAG + tag
            if (!suppressLogcat) android.util.Log.w(tag, message)
            this.logger?.get()?.w(tag, message)
        }

        internal fun e(tag: String, message: String, e: Throwable? = null) {
            val tag = TAG + tag
            if (!suppressLogcat) android.util.Log.e(tag, message, e)
            this.logger?.get()?.e(tag, message, e)
        }
    }

    interface Logger {
        fun v(tag: String, message: String)
        fun d(tag: String, message: String)
        fun i(tag: String, message: String)
        fun w(tag: String, message: String)
        fun e(tag: String, message: String, e: Throwable? = null)
    }

}
