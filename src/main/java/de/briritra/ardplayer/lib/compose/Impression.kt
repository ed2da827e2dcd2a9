/*
 * A Compose modifier that runs a callback once for each key while the element is in composition.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Runs [onImpression] once when the modified element is first shown for [key] (impression
 * tracking); a new key counts as a new impression.
 */
fun Modifier.impression(key: Any?, onImpression: () -> Unit): Modifier = composed {
    // LaunchedEffect runs again when the key changes, and also when the element leaves composition
    // and enters it again.
    LaunchedEffect(key) {
        onImpression()
    }
    this
}
