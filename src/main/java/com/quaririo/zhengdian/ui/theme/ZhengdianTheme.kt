/*
 * Resolves the appearance choice to a dark flag, picks the matching colours and font family, and
 * publishes them through composition locals that the ZhengdianTheme object reads back. The same
 * colours also feed a Material 3 colour scheme, so Material components and custom screens agree. A
 * haptics flag rides in its own local, and rememberShikeHaptic reads it.
 */
package com.quaririo.zhengdian.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each composable getter returns the value provided by the nearest ZhengdianTheme call above the
 * caller, or the local's default when there is none.
 */
object ZhengdianTheme {
    val colors: ZhengdianColors
        @Composable
        get() = LocalZhengdianColors.current

    val typography: ShikeTypography
        @Composable
        get() = LocalShikeTypography.current

    val shikeFont: FontFamily
        @Composable
        get() = LocalShikeFontFamily.current

    val fontStyle: FontStylePreference
        @Composable
        get() = LocalShikeFontStyle.current

    val isDark: Boolean
        @Composable
        get() = LocalIsDarkTheme.current

    /** Shape measures that the screens read, from ZhengdianTokens. */
    val spec: ZhengdianSpec get() = ZhengdianSpec
}

object ZhengdianSpec {
    /**
     * The chip radius token converted to dp; it is fixed and does not change between light and
     * dark.
     */
    val pillRadius: Dp = ZhengdianTokens.Radii.CHIP_DP.dp
}

/**
 * These are static locals: changing a provided value recomposes everything under the provider,
 * which suits values that change rarely, such as theme and font.
 */
val LocalZhengdianColors = staticCompositionLocalOf { lightZhengdianColors }
val LocalShikeFontFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Serif }
val LocalShikeTypography = staticCompositionLocalOf { buildShikeTypography(FontFamily.Serif) }
val LocalShikeFontStyle = staticCompositionLocalOf { FontStylePreference.NOTO_SERIF }
val LocalIsDarkTheme = staticCompositionLocalOf { false }

/** The colour and text-style locals under the other names that some screens read. */
val LocalShikePalette: ProvidableCompositionLocal<ZhengdianColors> = LocalZhengdianColors
/**
 * These are the same local objects, so providing or reading under either name gives the same
 * value.
 */
val LocalZhengdianTypography: ProvidableCompositionLocal<ShikeTypography> = LocalShikeTypography

/** Chart colours for dots and legends: the four tapes, then accent and inkDim. */
class ZhengdianExtendedColors(val chart: List<Color>)

/**
 * ZhengdianTheme below does not provide this local, so unless a caller does, readers get this
 * default, built from the light accent and inkDim even in dark mode.
 */
val LocalZhengdianExtendedColors = staticCompositionLocalOf {
    ZhengdianExtendedColors(Tapes.palette + lightZhengdianColors.accent + lightZhengdianColors.inkDim)
}

/**
 * 是否启用触觉反馈。统一走这一个 CompositionLocal，从 `ZhengdianTheme` 根入口设一次。
 */
val LocalHapticsEnabled = compositionLocalOf { true }

/**
 * Returns a callback that plays a TextHandleMove haptic when haptics are on and does nothing
 * otherwise.
 */
@Composable
fun rememberShikeHaptic(): () -> Unit {
    val hapticsEnabled = LocalHapticsEnabled.current
    val feedbackPerformer = LocalHapticFeedback.current

    // Keyed on both values, so the same lambda is reused across recompositions and a new one, with
    // the fresh flag and performer, is made only when either changes.
    return remember(hapticsEnabled, feedbackPerformer) {
        {
            if (hapticsEnabled) {
                feedbackPerformer.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }
}

/**
 * The root theme entry point; content sees the colours, fonts, typography, dark flag and haptics
 * flag set here.
 */
@Composable
fun ZhengdianTheme(
    appearance: AppearancePreference = AppearancePreference.SYSTEM,
    fontStyle: FontStylePreference = FontStylePreference.NOTO_SERIF,
    hapticsEnabled: Boolean = true,
    fontReloadVersion: Int = 0,
    content: @Composable () -> Unit,
) {
    val isDark = when (appearance) {
        AppearancePreference.SYSTEM -> isSystemInDarkTheme()
        AppearancePreference.LIGHT -> false
        AppearancePreference.DARK -> true
    }

    val colors = if (isDark) darkZhengdianColors else lightZhengdianColors
    val fontFamily = rememberShikeFontFamily(fontStyle, fontReloadVersion)
    // Rebuilt on each composition of this function, unlike the Material typography below, which is
    // kept until fontFamily changes.
    val shikeTypography = buildShikeTypography(fontFamily)

    // Both schemes map the same slots, with two differences: primaryContainer is accent at 0.24
    // alpha in dark against 0.16 in light, and surfaceContainerLowest is paper in dark but card in
    // light.
    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            primaryContainer = colors.accent.copy(alpha = 0.24f),
            onPrimaryContainer = colors.accent,
            secondary = colors.inkDim,
            onSecondary = colors.card,
            secondaryContainer = colors.cell,
            onSecondaryContainer = colors.ink,
            tertiary = colors.accent,
            onTertiary = colors.onAccent,
            tertiaryContainer = colors.cell,
            onTertiaryContainer = colors.ink,
            background = colors.paper,
            onBackground = colors.ink,
            surface = colors.card,
            onSurface = colors.ink,
            surfaceVariant = colors.cell,
            onSurfaceVariant = colors.inkDim,
            outline = colors.line,
            outlineVariant = colors.line,
            surfaceContainer = colors.card,
            surfaceContainerHigh = colors.card,
            surfaceContainerHighest = colors.cell,
            surfaceContainerLow = colors.card,
            surfaceContainerLowest = colors.paper,
        )
    } else {
        lightColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            primaryContainer = colors.accent.copy(alpha = 0.16f),
            onPrimaryContainer = colors.accent,
            secondary = colors.inkDim,
            onSecondary = colors.card,
            secondaryContainer = colors.cell,
            onSecondaryContainer = colors.ink,
            tertiary = colors.accent,
            onTertiary = colors.onAccent,
            tertiaryContainer = colors.cell,
            onTertiaryContainer = colors.ink,
            background = colors.paper,
            onBackground = colors.ink,
            surface = colors.card,
            onSurface = colors.ink,
            surfaceVariant = colors.cell,
            onSurfaceVariant = colors.inkDim,
            outline = colors.line,
            outlineVariant = colors.line,
            surfaceContainer = colors.card,
            surfaceContainerHigh = colors.card,
            surfaceContainerHighest = colors.cell,
            surfaceContainerLow = colors.card,
            surfaceContainerLowest = colors.card,
        )
    }

    val baseM3Typography = remember(fontFamily) { buildMaterialTypography(fontFamily) }

    // LocalHapticsEnabled is provided here, so rememberShikeHaptic anywhere under content follows
    // the hapticsEnabled argument.
    CompositionLocalProvider(
        LocalZhengdianColors provides colors,
        LocalShikeFontFamily provides fontFamily,
        LocalShikeTypography provides shikeTypography,
        LocalShikeFontStyle provides fontStyle,
        LocalIsDarkTheme provides isDark,
        LocalHapticsEnabled provides hapticsEnabled,
    ) {
        // Nested inside the providers so content gets both the custom locals and the Material
        // scheme and typography.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = baseM3Typography,
            content = content,
        )
    }
}
