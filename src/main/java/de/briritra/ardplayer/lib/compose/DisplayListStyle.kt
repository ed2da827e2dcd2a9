package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sizes, spacings and shapes of a display list (bottom sheet); the defaults are the video style,
 * the audio style overrides some of them (ArdPlayerTheme.kt).
 */
data class DisplayListStyle(
    val corner: Shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
    val sheetShape: Shape = corner,
    val showCloseButton: Boolean = true,
    val paddingH: Dp = 16.dp,
    val paddingV: Dp = 8.dp,
    val iconSizeLarge: Dp = 24.dp,
    val iconSizeMedium: Dp = 40.dp,
    val iconSizeButton: Dp = 20.dp,
    val canShowEpisodeLabel: Boolean = true,
    val unspecifiedSpacer: Dp = 8.dp,
    val spacerHorizontal: Dp = 8.dp,
    val fontSizeTitle: TextUnit = 16.sp,
    val fontWeightTitle: FontWeight = FontWeight.Medium,
    val fontSizeButton: TextUnit = 14.sp,
    val fontSizesHeading: List<TextUnit> = listOf(20.sp, 18.sp, 16.sp, 14.sp, 14.sp, 14.sp),
)
