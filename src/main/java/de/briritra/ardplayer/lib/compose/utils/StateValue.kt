package de.briritra.ardplayer.lib.compose.utils

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Returns the current value of the state flow and ties the collection to the lifecycle.
 *
 * By default, values are only collected while the lifecycle is at least [Lifecycle.State.STARTED].
 * When the lifecycle falls below [minActiveState], collection is cancelled and resumed when
 * it becomes active again.
 *
 * @param lifecycleOwner [LifecycleOwner] to observe.
 * @param minActiveState [Lifecycle.State] to start collecting from, and the minimum state
 * that must be maintained to continue collection.
 * @param context [CoroutineContext] to use when collecting values.
 */
@Suppress("StateFlowValueCalledInComposition")
@Composable
internal fun <T> StateFlow<T>.stateValue(
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    context: CoroutineContext = EmptyCoroutineContext
) = collectAsStateWithLifecycle(lifecycleOwner, minActiveState, context).value
