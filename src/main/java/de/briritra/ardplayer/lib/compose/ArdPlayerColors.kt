/*
 * Resolves the player's theme colours from the Android theme, with a built-in default for each,
 * and lets a per-theme override replace any of them. Each enum entry pairs a styleable attribute
 * index with a default colour resource, and Dark and Light entries come in matching pairs.
 * ArdPlayerColorLUT reads every attribute once into a map. The Composable getters pick the Light
 * or Dark entry from LocalLightModeActive and resolve it through current. The override is checked
 * first, then the theme attribute, then the default resource. getFrom(context, ...) follows the
 * same order without a cached table.
 */
package de.briritra.ardplayer.lib.compose

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import de.briritra.ardplayer.lib.R

/**
 * resId indexes into the ArdPlayerTheme styleable array, and defaultRes is a colour resource used
 * whenever the theme leaves that attribute unset.
 */
enum class ArdPlayerColors(
    private val resId: Int,
    private val defaultRes: Int,
) {
    DarkColorPrimary(
        R.styleable.ArdPlayerTheme_ardPlayerColorPrimary,
        R.color.ardPlayerColorPrimaryDefault,
    ),
    DarkColorPrimaryDark(
        R.styleable.ArdPlayerTheme_ardPlayerColorPrimaryDark,
        R.color.ardPlayerColorPrimaryDarkDefault,
    ),
    DarkColorPrimaryLive(
        R.styleable.ArdPlayerTheme_ardPlayerColorPrimaryLive,
        R.color.ardPlayerColorPrimaryLiveDefault,
    ),
    DarkColorSecondary(
        R.styleable.ArdPlayerTheme_ardPlayerColorSecondary,
        R.color.ardPlayerColorSecondaryDefault,
    ),
    DarkColorTertiary(
        R.styleable.ArdPlayerTheme_ardPlayerColorTertiary,
        R.color.ardPlayerColorTertiaryDefault,
    ),
    DarkColorTertiaryDark(
        R.styleable.ArdPlayerTheme_ardPlayerColorTertiaryDark,
        R.color.ardPlayerColorTertiaryDarkDefault,
    ),
    DarkColorDark(
        R.styleable.ArdPlayerTheme_ardPlayerColorDark,
        R.color.ardPlayerColorDarkDefault,
    ),
    DarkColorDarkest(
        R.styleable.ArdPlayerTheme_ardPlayerColorDarkest,
        R.color.ardPlayerColorDarkestDefault,
    ),
    DarkColorLight(
        R.styleable.ArdPlayerTheme_ardPlayerColorLight,
        R.color.ardPlayerColorLightDefault,
    ),
    DarkColorLightest(
        R.styleable.ArdPlayerTheme_ardPlayerColorLightest,
        R.color.ardPlayerColorLightestDefault,
    ),
    DarkColorBackgroundAccent(
        R.styleable.ArdPlayerTheme_ardPlayerColorBackgroundAccent,
        R.color.ardPlayerColorBackgroundAccentDefault,
    ),
    LightColorPrimary(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorPrimary,
        R.color.ardPlayerLightModeColorPrimaryDefault,
    ),
    LightColorPrimaryDark(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorPrimaryDark,
        R.color.ardPlayerLightModeColorPrimaryDarkDefault,
    ),
    LightColorPrimaryLive(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorPrimaryLive,
        R.color.ardPlayerLightModeColorPrimaryLiveDefault,
    ),
    LightColorSecondary(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorSecondary,
        R.color.ardPlayerLightModeColorSecondaryDefault,
    ),
    LightColorTertiary(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorTertiary,
        R.color.ardPlayerLightModeColorTertiaryDefault,
    ),
    LightColorTertiaryDark(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorTertiaryDark,
        R.color.ardPlayerLightModeColorTertiaryDarkDefault,
    ),
    LightColorDark(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorDark,
        R.color.ardPlayerLightModeColorDarkDefault,
    ),
    LightColorDarkest(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorDarkest,
        R.color.ardPlayerLightModeColorDarkestDefault,
    ),
    LightColorLight(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorLight,
        R.color.ardPlayerLightModeColorLightDefault,
    ),
    LightColorLightest(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorLightest,
        R.color.ardPlayerLightModeColorLightestDefault,
    ),
    LightColorBackgroundAccent(
        R.styleable.ArdPlayerTheme_ardPlayerLightModeColorBackgroundAccent,
        R.color.ardPlayerLightModeColorBackgroundAccentDefault,
    );

    /**
     * Resolves all entries eagerly, so later lookups never touch the theme or resources again.
     */
    class ArdPlayerColorLUT(context: Context) {
        private val colors: Map<ArdPlayerColors, Int>

        init {
            val styledAttributes =
                context.obtainStyledAttributes(R.styleable.ArdPlayerTheme)
            // associateWith runs over all enum entries, so every ArdPlayerColors value has a key;
            // this is what keeps the !! in getColor from failing. The default resource is resolved
            // for each entry even when the theme supplies the attribute.
            colors = entries.associateWith { color ->
                styledAttributes.getColor(color.resId, getColor(context, color.defaultRes))
            }
            // Recycled only after the map is filled, because the TypedArray must not be read once
            // recycled.
            styledAttributes.recycle()
        }

        /**
         * Override first, then the cached theme value. For example, with an override mapping
         * DarkColorPrimary to a colour C, the result is C.toArgb(); without one, the value read at
         * construction is returned.
         */
        fun getColor(
            ref: ArdPlayerColors,
            override: ArdPlayerThemeOverride?,
        ): Int = override?.colors?.get(ref)?.toArgb() ?: colors[ref]!!

        companion object {
            /**
             * Passing a null theme resolves the colour resource on its own, independent of any
             * theme.
             */
            fun getColor(
                ctx: Context,
                resId: Int,
            ): Int {
                return ctx.resources.getColor(resId, null)
            }

            /**
             * Each access returns a staticCompositionLocalOf whose default, when used, builds a
             * LUT from the composition's current context and so reads the theme from it.
             */
            @get:Composable
            val LocalColorLUT: ProvidableCompositionLocal<ArdPlayerColorLUT>
                get() {
                    val context = LocalContext.current
                    // The default factory is kept across recompositions until the context changes
                    val defaultFactory = remember(context) { { ArdPlayerColorLUT(context) } }
                    return staticCompositionLocalOf(defaultFactory)
                }
        }
    }

    companion object {
        /**
         * Each call builds a new LUT, reading the whole styleable array again.
         */
        internal fun forContext(ctx: Context): ArdPlayerColorLUT = ArdPlayerColorLUT(ctx)

        /**
         * These getters differ only in the pair they choose: LocalLightModeActive true picks the
         * Light entry and false the Dark one, then current resolves it. For example, in light mode
         * colorPrimary becomes LightColorPrimary.current.
         */
        @get:Composable
        val colorPrimary: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorPrimary else DarkColorPrimary) { this.current }

        @get:Composable
        val colorPrimaryDark: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorPrimaryDark else DarkColorPrimaryDark) { this.current }

        @get:Composable
        val colorPrimaryLive: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorPrimaryLive else DarkColorPrimaryLive) { this.current }

        @get:Composable
        val colorSecondary: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorSecondary else DarkColorSecondary) { this.current }

        @get:Composable
        val colorTertiary: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorTertiary else DarkColorTertiary) { this.current }

        @get:Composable
        val colorTertiaryDark: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorTertiaryDark else DarkColorTertiaryDark) { this.current }

        @get:Composable
        val colorDark: Color
            get() = with(if (LocalLightModeActive.current) LightColorDark else DarkColorDark) { this.current }

        @get:Composable
        val colorDarkest: Color
            get() = with(if (LocalLightModeActive.current) LightColorDarkest else DarkColorDarkest) { this.current }

        @get:Composable
        val colorLight: Color
            get() = with(if (LocalLightModeActive.current) LightColorLight else DarkColorLight) { this.current }

        @get:Composable
        val colorLightest: Color
            get() = with(if (LocalLightModeActive.current) LightColorLightest else DarkColorLightest) { this.current }

        @get:Composable
        val colorBackgroundAccent: Color
            get() =
                with(if (LocalLightModeActive.current) LightColorBackgroundAccent else DarkColorBackgroundAccent) { this.current }
    }

    /**
     * Combines the composition's LUT and theme override, then wraps the resulting ARGB Int in a
     * Compose Color.
     */
    @get:Composable
    val current: Color
        get() {
            val lut = ArdPlayerColorLUT.LocalColorLUT.current
            val override = LocalThemeOverride.current
            return Color(getFrom(lut, override))
        }

    /**
     * Delegates to the LUT so the override precedence matches current exactly.
     */
    internal fun getFrom(
        lut: ArdPlayerColorLUT,
        override: ArdPlayerThemeOverride?,
    ): Int = lut.getColor(ref = this, override = override)

    /**
     * Composition-free path that reads only this entry's attribute on every call, with no caching.
     */
    internal fun getFrom(
        context: Context,
        override: ArdPlayerThemeOverride?,
    ): Int {
        // Returning early here means no TypedArray is obtained when the override has this colour.
        override?.colors?.get(this)?.let { return it.toArgb() }
        context.obtainStyledAttributes(R.styleable.ArdPlayerTheme).let { styledAttributes ->
            return styledAttributes.getColor(resId, ArdPlayerColorLUT.getColor(context, defaultRes))
                .also {
                    styledAttributes.recycle()
                }
        }
    }
}
