package de.briritra.ardplayer.lib.utils

import de.briritra.ardplayer.lib.Log

/**
 * General utilities to make Iterables easier to work with.
 */

fun <T> Iterable<T>.forEachCatching(errorTag: String, errorMsg: String, action: (T) -> Unit) {
	// A throw from one element is logged and the loop goes on to the next, so every element is
	// visited.
	@Suppress("ExplicitCollectionElementAccessMethod")
	for (element in this) {
		try {
			action(element)
		} catch (ex: Throwable) {
			Log.e(errorTag, errorMsg, ex)
		}
	}
}
