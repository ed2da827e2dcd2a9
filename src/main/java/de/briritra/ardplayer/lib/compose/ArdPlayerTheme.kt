/*
 * Builds the player's Material theme and the display list style presets. ArdPlayerTheme reads the
 * context, system config, list style and optional colour override from composition locals. It
 * derives dark and light Colors from a colour lookup table and the override, then picks one by
 * lightMode. It chooses ripple alphas, loads the configured font into a Typography, and runs the
 * content inside MaterialTheme with the ripple configuration and lookup table provided.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalRippleConfiguration
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RippleConfiguration
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R

/**
 * Default preset; it has the same values as the fallback of LocalDisplayListStyle.
 */
internal val displayListStyleVideo = DisplayListStyle()
/**
 * Audio preset: only the top corners are rounded, icons are larger, episode labels are hidden, and
 * title and button text are 18sp.
 */
internal val displayListStyleAudio = DisplayListStyle(
    // corner
    corner = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
    // icon
    iconSizeMedium = 48.dp, canShowEpisodeLabel = false,
    // spacers
    unspecifiedSpacer = 16.dp, spacerHorizontal = 14.dp,
    // font size
    fontSizeTitle = 18.sp, fontWeightTitle = FontWeight.Normal,
    fontSizeButton = 18.sp,
)
/**
 * A static local, so providing a different style recomposes the whole subtree below the provider
 * rather than only the readers.
 */
val LocalDisplayListStyle = staticCompositionLocalOf<DisplayListStyle> { DisplayListStyle() }

/**
 * Whether light mode is active; defaults to `false` when nothing is provided.
 */
internal val LocalLightModeActive = compositionLocalOf<Boolean> { false }

/**
 * Null means no override, so colours come from the lookup table alone.
 */
internal val LocalThemeOverride = staticCompositionLocalOf<ArdPlayerThemeOverride?> { null }


/**
 * Wraps [MaterialTheme] with the player's colors, ripple configuration and typography:
 *
 * - Loads the font family configured by `ardPlayerFontFamily`, falling back to the `ard_player` font resource.
 * - Provides the color lookup table via `ArdPlayerColorLUT.localColorLUT`.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ArdPlayerTheme(
    colors: Colors = MaterialTheme.colors,
    typography: Typography? = null,
    shapes: Shapes = MaterialTheme.shapes,
    lightMode: Boolean = true,
    content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val systemConfig = LocalSystemConfig.current
    val displayListStyle = LocalDisplayListStyle.current
    val theme = LocalThemeOverride.current

    // Keyed on the override only: a new colors argument or context alone does not rebuild the
    // triple until the override changes.
    val (colorLut, darkColors, lightColors) = remember(theme) {
        val lut = ArdPlayerColors.forContext(ctx)
        // Both palettes copy the caller's colors. Secondary, background and surface all take the
        // PrimaryDark entry, and every on-colour takes the Lightest entry.
        Triple(
            lut,
            colors.copy(
                primary = ArdPlayerColors.DarkColorPrimary.getFrom(lut, theme).let(::Color),
                primaryVariant = ArdPlayerColors.DarkColorTertiary.getFrom(lut, theme).let(::Color),
                secondary = ArdPlayerColors.DarkColorPrimaryDark.getFrom(lut, theme).let(::Color),
                secondaryVariant = ArdPlayerColors.DarkColorSecondary.getFrom(lut, theme).let(::Color),
                background = ArdPlayerColors.DarkColorPrimaryDark.getFrom(lut, theme).let(::Color),
                surface = ArdPlayerColors.DarkColorPrimaryDark.getFrom(lut, theme).let(::Color),
                onPrimary = ArdPlayerColors.DarkColorLightest.getFrom(lut, theme).let(::Color),
                onSecondary = ArdPlayerColors.DarkColorLightest.getFrom(lut, theme).let(::Color),
                onSurface = ArdPlayerColors.DarkColorLightest.getFrom(lut, theme).let(::Color),
            ),
            colors.copy(
                primary = ArdPlayerColors.LightColorPrimary.getFrom(lut, theme).let(::Color),
                primaryVariant = ArdPlayerColors.LightColorTertiary.getFrom(lut, theme).let(::Color),
                secondary = ArdPlayerColors.LightColorPrimaryDark.getFrom(lut, theme).let(::Color),
                secondaryVariant = ArdPlayerColors.LightColorSecondary.getFrom(lut, theme).let(::Color),
                background = ArdPlayerColors.LightColorPrimaryDark.getFrom(lut, theme).let(::Color),
                surface = ArdPlayerColors.LightColorPrimaryDark.getFrom(lut, theme).let(::Color),
                onPrimary = ArdPlayerColors.LightColorLightest.getFrom(lut, theme).let(::Color),
                onSecondary = ArdPlayerColors.LightColorLightest.getFrom(lut, theme).let(::Color),
                onSurface = ArdPlayerColors.LightColorLightest.getFrom(lut, theme).let(::Color),
            )
        )
    }

    // Equivalent to !lightMode; for example, lightMode = false selects darkColors and pressed
    // alpha 0.10 below.
    val activeColors = if (true != lightMode) {
        darkColors
    } else lightColors

    // rippleAlpha
    val rippleAlpha = when {
        // TV wins over light mode. Positional arguments follow the constructor order dragged,
        // focused, hovered, pressed, so pressed is 0.24 and focused is 0.
        systemConfig.isTV -> RippleAlpha(0.16f, 0.0f, 0.08f, 0.24f)
        true != lightMode -> RippleAlpha(
            pressedAlpha = 0.10f, focusedAlpha = 0.12f,
            draggedAlpha = 0.08f, hoveredAlpha = 0.04f)
        else -> RippleAlpha(
            pressedAlpha = 0.12f, focusedAlpha = 0.12f,
            draggedAlpha = 0.08f, hoveredAlpha = 0.04f)
    }
    // The ripple colour follows the active palette's primary, so it switches with lightMode.
    val rippleTheme = RippleConfiguration(activeColors.primary, rippleAlpha)

    // A caller-supplied typography skips font loading entirely; otherwise the loaded typography is
    // remembered and built again only when the display list style changes.
    val loadedTypography = typography ?: remember(displayListStyle) {
        // font family from the ardPlayerFontFamily theme attribute, falling back to R.font.ard_player
        val typedArray = ctx.obtainStyledAttributes(R.styleable.ArdPlayerTheme)
        // Stays Default whenever the attribute resolves to -1, getFont returns null, or loading
        // throws.
        var fontFamily: FontFamily = FontFamily.Default
        try {
            // When the theme does not set the attribute, the bundled ard_player font id is used
            // instead.
            val res = typedArray.getResourceId(R.styleable.ArdPlayerTheme_ardPlayerFontFamily, R.font.ard_player)
            if (res != -1) {
                val typeface = ResourcesCompat.getFont(ctx, res)
                if (typeface != null) {
                    fontFamily = FontFamily(typeface)
                }
            }
        } catch (e:Exception) {
            // A failure is only logged, so the theme still renders with the default font family.
            Log.e(TAG,"could not load configured font", e)
        } finally {
            // Runs on every path so the TypedArray is released even when font loading throws.
            typedArray.recycle()
        }

        // text styles
        Typography(
            defaultFontFamily = fontFamily,
            button = TextStyle.Default.copy(fontSize = displayListStyle.fontSizeButton,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.25.sp
            ),
        )
    }

    // The ripple configuration and colour lookup table are provided inside MaterialTheme, so every
    // composable in content sees them together with the active colors, typography and shapes.
    MaterialTheme(colors = activeColors, typography = loadedTypography, content = {
        CompositionLocalProvider(
            LocalRippleConfiguration provides rippleTheme,
            ArdPlayerColors.ArdPlayerColorLUT.LocalColorLUT provides colorLut,
            content = content,
        )
    }, shapes = shapes)
}
