package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic color slots. LightZhengdianColors and DarkZhengdianColors must each supply every one.
 */
data class ZhengdianColors(
    val paper: Color,
    val card: Color,
    val cell: Color,
    val ink: Color,
    val inkDim: Color,
    val inkFaint: Color,
    val accent: Color,
    val onAccent: Color,
    val border: Color,
    val grain: Color,
    val polaroid: Color,
    val polaroidInk: Color,
    val line: Color,
    val softShadow: Color,
)
