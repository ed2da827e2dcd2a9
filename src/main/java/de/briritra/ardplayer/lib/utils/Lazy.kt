package de.briritra.ardplayer.lib.utils

import kotlin.Lazy
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

fun KProperty0<*>.isLazyInitialized(): Boolean {
	if (this !is Lazy<*>) return true

	// A delegate can only be read with accessibility on; the previous flag is put back afterwards.
	val previousAccessibleFlag = isAccessible
	isAccessible = true
	val result = (getDelegate() as Lazy<*>).isInitialized()
	isAccessible = previousAccessibleFlag
	return result
}

fun <T> lazyOnUIThread(initializer: () -> T): Lazy<T> {
	return LazyOnUIThread(initializer)
}
