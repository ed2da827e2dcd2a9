package de.briritra.ardplayer.lib.utils

/**
 * Chunks values based on given [predicate] method.
 * The method will be executed for the previous and the next value.
 */
fun <T> Sequence<T>.chunkedBy(predicate: (T, T) -> Boolean) = sequence {
    val current = ArrayList<T>()
    var previous: T? = null
    this@chunkedBy.forEach { value ->
        previous?.let { prevValue ->
            if (predicate(prevValue, value)) {
                // Copy, since current is cleared and reused; e.g. [1,2,5] with split-on-gap>1
                // yields [1,2],[5].
                yield(current.toList())
                current.clear()
            }
        }

        previous = value
        current.add(value)
    }

    if (current.isNotEmpty()) {
        // The last chunk is yielded without copying because nothing clears it afterwards.
        yield(current)
    }
}
