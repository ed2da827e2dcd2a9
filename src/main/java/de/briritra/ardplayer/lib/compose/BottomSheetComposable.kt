package de.briritra.ardplayer.lib.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp

import de.briritra.ardplayer.lib.model.displayList.DisplayList

/**
 * call this for displaying the bottom sheet compose view
 * @param compact true if the player is in compact mode (beteefelsaugenmodus)
 * @param style the style for the player
 * @param list the display list to show
 * @param lightModeActive true if the light theme should be used
 * @param override theme override
 * @param connection optional nested scroll connection for the nested scrolling child
 * @param bottomPadding optional bottom padding
 */
@Composable
fun BottomSheetComposable(
    compact: Boolean = false,
    style: DisplayListStyle = displayListStyleVideo,
    list: DisplayList?,
    lightModeActive : Boolean = false,
    override: ArdPlayerThemeOverride? = null,
    connection: NestedScrollConnection? = null,
    bottomPadding: Dp = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()
) {
    // A new render model is created only when the list id changes, so a list with the same id
    // keeps its render state.
    val model = remember(list?.id) { DisplayListRenderModel() }
    CompositionLocalProvider(
        LocalSystemConfig provides SystemConfig(isCompact = compact),
        LocalDisplayListStyle provides style,
        LocalLightModeActive provides lightModeActive,
        LocalThemeOverride provides override,
        LocalRenderModel provides model
    ) {
        ArdPlayerTheme(lightMode = LocalLightModeActive.current) {
            if (compact) {
                val focusManager = LocalFocusManager.current
                // This runs again only when the list id changes. Focus moves right only when the
                // list has no non-blank focus request.
                LaunchedEffect(list?.id) {
                    if (list != null) {
                        if(list.focusRequest.isNullOrBlank()) {
                            focusManager.moveFocus(FocusDirection.Right)
                        }
                    }
                }
            }
            if (list != null) {
                // The back action is rebuilt only for a new list instance. System back is
                // intercepted only while a list is shown.
                val backClick = remember(list) {
                    {
                        // When a back step is shown, back navigates within the list; otherwise it
                        // closes the list.
                        if(list.showBack) {
                            list.back()
                        }
                        else {
                            list.close()
                        }
                    }
                }
                BackHandler (onBack = backClick)
                var modifier: Modifier = Modifier
                if(connection != null) {
                    modifier = modifier.nestedScroll(connection)
                }
                ComposeDisplayList(
                    displayList = list,
                    modifier = modifier,
                    spacing = bottomPadding
                )
            }
        }
    }
}
