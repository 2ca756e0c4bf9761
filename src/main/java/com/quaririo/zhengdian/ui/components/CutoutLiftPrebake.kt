/*
 * Forwards a ready cutout file, target pixel sizes, blur and offset amounts, three ARGB colours
 * and a dark-mode flag to SubjectLiftBakeCache.prebakeOrGet, and returns its PrebakedLiftAssets
 * unchanged.
 */
package com.quaririo.zhengdian.ui.components

import java.io.File

internal fun cutoutLiftPrebake(
  readyCutoutFile: File,
  endWPx: Int,
  endHPx: Int,
  outlinePx: Float,
  rimOffsetPx: Float,
  glowBleedPx: Int,
  shadowOffsetYPx: Float,
  shadowBlurPx: Float,
  liftShadowOffsetYPx: Float,
  liftShadowBlurPx: Float,
  outerGlowBlurPx: Float,
  innerGlowBlurPx: Float,
  accentArgb: Int,
  borderArgb: Int,
  shadowArgb: Int,
  isDark: Boolean,
): PrebakedLiftAssets {
  // Arguments are passed by position, so their order here must match prebakeOrGet's parameter list
  // exactly.
  return SubjectLiftBakeCache.prebakeOrGet(
    readyCutoutFile,
    endWPx,
    endHPx,
    outlinePx,
    rimOffsetPx,
    glowBleedPx,
    shadowOffsetYPx,
    shadowBlurPx,
    liftShadowOffsetYPx,
    liftShadowBlurPx,
    outerGlowBlurPx,
    innerGlowBlurPx,
    accentArgb,
    borderArgb,
    shadowArgb,
    isDark,
  )
}
