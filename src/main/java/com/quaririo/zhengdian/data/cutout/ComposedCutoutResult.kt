/*
 * Pairs a composed bitmap with its normalized crop bounds.
 */
package com.quaririo.zhengdian.data.cutout

import android.graphics.Bitmap

data class ComposedCutoutResult(
    val bitmap: Bitmap,
    val normalizedBounds: NormalizedCropBounds,
)
