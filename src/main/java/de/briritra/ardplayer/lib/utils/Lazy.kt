/*
 * Uses reflection to test whether a delegated property's lazy value is set, and provides a factory
 * for a lazy that initializes on the main thread.
 */
package de.briritra.ardplayer.lib.utils

import kotlin.Lazy
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

fun KProperty0<*>.isLazyInitialized(): Boolean {
	val previousAccessibleFlag = isAccessible
	isAccessible = true
	val delegate = getDelegate()
	isAccessible = previousAccessibleFlag
	// A property without a Lazy delegate counts as initialized.
	if (delegate !is Lazy<*>) return true
	return delegate.isInitialized()
}

fun <T> lazyOnUIThread(initializer: () -> T): Lazy<T> {
	return LazyOnUIThread(initializer)
}
