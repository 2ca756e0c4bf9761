/*
 * Bitmaps prepared ahead of drawing, each paired with its bleed in pixels.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap

data class PrebakedLiftAssets(
    val glowBitmap: Bitmap,
    val glowBleedPx: Int,
    val stickerBitmap: Bitmap,
    val stickerBleedPx: Int
)
