/*
 * Appends a DerivedUpdateOfModifier built from local, inspector info naming it onUpdateOf with
 * that value, and a callback invoking onUpdate with local.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.debugInspectorInfo

fun <T> Modifier.onUpdateOf(
    local: T,
    onUpdate: (T) -> Unit
): Modifier =
    this.then(
        DerivedUpdateOfModifier(local, debugInspectorInfo {
            name = "onUpdateOf"
            properties["local"] = local
        }, { onUpdate(local) })
    )
