package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Semantic color slots. lightZhengdianColors and darkZhengdianColors must each supply every one.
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
) {
    /** Dark when the paper is dark, the same rule as a background luminance below 0.5. */
    val isDark: Boolean get() = paper.luminance() < 0.5f

    // Other names the screens read, each joined to the slot above that fits its use.
    val ink2: Color get() = inkDim
    val inkSoft: Color get() = inkDim
    val inkMid: Color get() = inkDim
    val ink3: Color get() = inkFaint
    val textTertiary: Color get() = inkFaint
    val inkHairline: Color get() = line
    val rule: Color get() = line
    val appBackground: Color get() = paper
    val card2: Color get() = cell
    val section: Color get() = cell
    val wash: Color get() = cell
    val teaInk: Color get() = ink
    val cinnabar: Color get() = accent
    val acc: Color get() = accent
    val qing: Color get() = accent
    val accentSoft: Color get() = accent.copy(alpha = 0.16f)
    val cinnabarLight: Color get() = accent.copy(alpha = 0.14f)
    val ok: Color get() = Tapes.at(0)
    val warn: Color get() = Tapes.at(1)
    val danger: Color get() = Tapes.at(2)
    val sweetness: Color get() = Tapes.at(3)
}
