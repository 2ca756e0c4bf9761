/*
 * Holds a paper, ink and border color set. Each derived color is ink at a fixed alpha from
 * CupPaperOpacities and is recomputed on every read. Badge text reuses the paper color.
 */
package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.graphics.Color

data class CupPaperPalette(
    val paper: Color,
    val ink: Color,
    val cardBorder: Color,
) {
    val dim: Color get() = ink.copy(alpha = CupPaperOpacities.DIM)
    val divider: Color get() = ink.copy(alpha = CupPaperOpacities.DIVIDER)
    val specBorder: Color get() = ink.copy(alpha = CupPaperOpacities.SPEC_BORDER)
    val specFill: Color get() = ink.copy(alpha = CupPaperOpacities.SPEC_FILL)
    val modeBadgeBg: Color get() = ink.copy(alpha = CupPaperOpacities.MODE_BADGE_BG)
    val modeBadgeText: Color get() = paper
}
