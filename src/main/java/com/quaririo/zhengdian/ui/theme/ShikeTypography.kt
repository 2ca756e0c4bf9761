package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Text styles read through ZhengdianTheme.typography from LocalShikeTypography.
 */
data class ShikeTypography(
    val brandTitle: TextStyle,
    val sectionTitle: TextStyle,
    val shikeDate: TextStyle,
    val shikeUnit: TextStyle,
    val shikeNote: TextStyle,
    val heroNumber: TextStyle,
    val mealTitle: TextStyle,
    val body: TextStyle,
    val caption: TextStyle,
)
