/*
 * Shows the view model's display list in a modal bottom sheet while the sheet is revealed and a
 * list exists, styled for audio or video. While composed, the view model holds a concealer
 * callback that animates the sheet closed and then runs a completion. Dismissing the sheet closes
 * the current display list instead of hiding the sheet directly.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.compose.utils.stateValue

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheetDialog(viewModel : ArdPlayerBaseViewModel) {
    // Both conditions must hold, so a revealed sheet with a null display list stays hidden.
    val show = viewModel.bottomSheetRevealed.stateValue() && viewModel.bottomSheetDisplayList.stateValue() != null
    val coroutineScope = rememberCoroutineScope()
    // A null or false audio flag picks the video style.
    val style = if (viewModel.isAudio.stateValue() == true) { displayListStyleAudio } else { displayListStyleVideo }

    // With partial expansion skipped, the sheet is either fully expanded or hidden.
    val hideSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )

    // Lets the view model hide the sheet animated before running its completion callback
    val bottomConcealerSetup = remember<DisposableEffectScope.() -> DisposableEffectResult>(viewModel, coroutineScope, hideSheetState) {
        {
            // The completion runs from invokeOnCompletion, so it still fires if the hide animation
            // is cancelled, for example when the scope leaves composition.
            viewModel._bottomSheetConcealer = { completion ->
                coroutineScope.launch {
                    hideSheetState.hide()
                }.invokeOnCompletion {
                    completion()
                }
            }
            onDispose {
                viewModel._bottomSheetConcealer = null
            }
        }
    }

    // The effect restarts each time show changes: disposal clears the concealer and setup installs
    // it again. Remembering the setup lambda avoids further restarts unless the view model, scope
    // or sheet state changes.
    DisposableEffect(show, bottomConcealerSetup)

    if (show) {
        ModalBottomSheet(
            onDismissRequest = {
                viewModel.bottomSheetDisplayList.value?.close()
            },
            modifier = Modifier.padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
            sheetState = hideSheetState,
            sheetMaxWidth =
                if (style == displayListStyleVideo) {
                    // Video sheets take the full width, while audio sheets are capped at 640 dp.
                    Dp.Unspecified
                } else {
                    640.dp
                },
            shape = style.sheetShape,
            containerColor = Color.Transparent,
            contentColor = Color.Transparent,
            dragHandle = {
                /* suppress default drag handle */
            },
            contentWindowInsets = { WindowInsets(0.dp, 0.dp, 0.dp, 0.dp) },
            properties = ModalBottomSheetProperties(
                shouldDismissOnBackPress = false
            )
        ) {
            // The display list is read again here, so the content follows list changes while the
            // sheet stays open.
            BottomSheetComposable(viewModel.isTV, style, viewModel.bottomSheetDisplayList.stateValue(), viewModel.lightMode.stateValue(), viewModel.theme.stateValue())
        }
    }
}
