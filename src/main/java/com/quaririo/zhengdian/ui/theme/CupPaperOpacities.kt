/*
 * Alpha fractions from 0 to 1 that CupPaperPalette applies to its ink color for secondary
 * elements.
 */
package com.quaririo.zhengdian.ui.theme

object CupPaperOpacities {
    const val DIM: Float = 0.68f
    const val DIVIDER: Float = 0.14f
    const val SPEC_BORDER: Float = 0.32f
    const val SPEC_FILL: Float = 0.05f
    const val MODE_BADGE_BG: Float = 0.84f
}
