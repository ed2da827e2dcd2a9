/*
 * Provides a modifier-local consumer that calls updateCalc with its stored local each time the
 * modifier locals are updated. Equality needs an equal local and the very same updateCalc
 * instance, and hashCode combines both.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.ui.modifier.ModifierLocalConsumer
import androidx.compose.ui.modifier.ModifierLocalReadScope
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.InspectorValueInfo

internal class DerivedUpdateOfModifier<T> constructor(
    private val local: T,
    inspectorInfo: InspectorInfo.() -> Unit,
    private val updateCalc: (T) -> Unit,
)  : InspectorValueInfo(
    inspectorInfo
), ModifierLocalConsumer {

    /**
     * This returns false for null, so two distinct instances that both hold a null local are never
     * equal.
     */
    fun localEquals(other: Any?): Boolean = other != null && other == local

    override fun onModifierLocalsUpdated(scope: ModifierLocalReadScope) {
        // The read scope is ignored, and updateCalc only ever receives the stored local.
        updateCalc(local)
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DerivedUpdateOfModifier<*>) return false
        return other.localEquals(local) &&
                other.updateCalc === updateCalc
    }
    override fun hashCode(): Int = local.hashCode() * 31 + updateCalc.hashCode()
}
