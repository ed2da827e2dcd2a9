/*
 * Wraps a MutableStateFlow and delegates all of its members to it, except that assigning through
 * value first calls sideEffect with the old and new values.
 */
package de.briritra.ardplayer.lib.utils

import kotlinx.coroutines.flow.MutableStateFlow

class SideEffectMutableStateFlow<T> private constructor(
    private val state: MutableStateFlow<T>,
    private val sideEffect: (T, T) -> Unit
) : MutableStateFlow<T> by state {
    constructor(initial: T, sideEffect: (T, T) -> Unit) : this(
        MutableStateFlow(initial),
        sideEffect
    )

    override var value: T
        get() = state.value
        set(newValue) {
            // This runs before the store, so sideEffect still sees the previous value in state.
            sideEffect(state.value, newValue)
            state.value = newValue
        }
}
