package com.quaririo.zhengdian.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * Every getter reads a composition local. It is callable only during composition and returns the
 * nearest provided value.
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
}
