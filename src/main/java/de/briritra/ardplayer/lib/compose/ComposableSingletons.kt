package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import de.briritra.ardplayer.lib.R

/**
 * Icon lambdas are held once here, so every call site reuses the same instances.
 */
internal object ComposableSingletons {
    /**
     * Icon size is read from localDisplayListStyle where the icon is composed, so it follows the
     * caller's style.
     */
    val closeIcon: @Composable () -> Unit = {
        androidx.compose.material.Icon(
            painter = painterResource(R.drawable.ardplayer_icon_close),
            contentDescription = "Schliessen",
            modifier = Modifier.size(localDisplayListStyle.current.iconSizeLarge)
        )
    }

    val backIcon: @Composable () -> Unit = {
        androidx.compose.material.Icon(
            painter = painterResource(R.drawable.ardplayer_icon_back),
            contentDescription = "Zurück",
            modifier = Modifier.size(localDisplayListStyle.current.iconSizeLarge)
        )
    }
}
