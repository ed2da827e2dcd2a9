package de.briritra.ardplayer.lib.utils

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Semaphore

import kotlin.Lazy

/*** An extremely stripped down version of Kotlin lazy that only supports SynchronizedLazyImpl, but initializes on the UI thread even if accessed on another thread. */
internal class LazyOnUIThread<T>(initializer: () -> T) : Lazy<T> {
	/**
	 * The initializer only ever runs on the main thread. Background callers block until the main
	 * thread has run it.
	 */
	@Volatile
	private var initializer: (() -> T)? = initializer
	@Volatile
	private var _value: Any? = UNINITIALIZED_VALUE
	private val initLock: Semaphore = Semaphore(1)

	override val value: T
		get() {
			val _v1 = _value
			if (_v1 !== UNINITIALIZED_VALUE) {
				@Suppress("UNCHECKED_CAST")
				return _v1 as T
			}

			// Main thread initialization happens without acquiring the semaphore as that makes the initialization synchronous.
			if (Looper.getMainLooper().thread == Thread.currentThread()) {
				_value = initializer!!()
				initializer = null
				return _value as T
			}

			// Only one background thread at a time may enqueue the initialization on the main thread.
			initLock.acquire()
			val _v2 = _value
			// Whoever took the permit before may have finished the initialization already.
			if (_v2 !== UNINITIALIZED_VALUE) { // Initialization might already be over despite changes that may have occurred on the main thread during self-init.
				initLock.release()
				@Suppress("UNCHECKED_CAST")
				return _v2 as T
			}
			Handler(Looper.getMainLooper()).post {
				// The main thread may have initialized the value itself between posting and
				// running, so it checks again before running the initializer.
				if (_value === UNINITIALIZED_VALUE) {
					_value = initializer!!()
					initializer = null
				}
				// Allow the blocked thread to continue once the main thread self-init is done.
				initLock.release()
			}
			// This will block until the init on the main thread is complete.
			initLock.acquire()
			// Give the permit back for later callers.
			initLock.release()
			return _value as T
		}

	override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

	/**
	 * Does not trigger initialization.
	 */
	override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

	/**
	 * Serialization stores the resolved value, so it forces initialization first.
	 */
	private fun writeReplace(): Any = lazyOf(value)
}
