/*
 * Throttles a flow: after each emission the transform pauses delayMillis, and conflate keeps only
 * the newest value that arrived during the pause, which is emitted next.
 */
package de.briritra.ardplayer.lib.utils

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform

fun <T> Flow<T>.throttleLatest(delayMillis: Long) = this
	.conflate()
	.transform {
		emit(it)
		delay(delayMillis)
	}
