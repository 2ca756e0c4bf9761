/*
 * Supplies the light and dark value for every ZhengdianColors slot. ZhengdianTheme picks one set
 * from its resolved dark flag and also maps that set onto the Material colour scheme.
 */
@file:JvmName("ZhengdianColorsKt")

package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The light paper has a luminance above 0.5, so isDark reads false for this set.
 */
val lightZhengdianColors = ZhengdianColors(
    paper = Color(0xFFEFE3CC),
    card = Color(0xFFFBF4E6),
    cell = Color(0xFFE7DAC0),
    ink = Color(0xFF382C20),
    inkDim = Color(0xFF8A7A63),
    inkFaint = Color(0xFFB1A488),
    accent = Color(0xFFD9722E),
    onAccent = Color(0xFFFBF4E6),
    border = Color(0xFFFBF7EE),
    grain = Color(0xFF6E4A22),
    polaroid = Color(0xFFF4F1EA),
    polaroidInk = Color(0xFF382C20),
    line = Color(0xFFDCCDB0),
    softShadow = Color(0xFF2A1C10).copy(alpha = 0.16f),
)

/**
 * The dark paper keeps isDark true; softShadow here is stronger, 0.36 alpha against 0.16 in the
 * light set.
 */
val darkZhengdianColors = ZhengdianColors(
    paper = Color(0xFF1F1812),
    card = Color(0xFF30261D),
    cell = Color(0xFF3A2E22),
    ink = Color(0xFFF0E6D6),
    inkDim = Color(0xFFA8967D),
    inkFaint = Color(0xFF7E6E58),
    accent = Color(0xFFE8915A),
    onAccent = Color(0xFF1F1812),
    border = Color(0xFFF0E9DA),
    grain = Color(0xFFFFF0D2),
    polaroid = Color(0xFFE8E2D2),
    polaroidInk = Color(0xFF2A1F16),
    line = Color(0xFF3A2E22),
    softShadow = Color(0xFF0C0704).copy(alpha = 0.36f),
)
