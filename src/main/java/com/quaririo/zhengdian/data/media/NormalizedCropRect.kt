/*
 * Crop rectangle in fractions of the image size, with FULL covering 0..1 on both axes.
 */
package com.quaririo.zhengdian.data.media

import kotlin.ranges.coerceAtLeast

data class NormalizedCropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Clamped so an inverted rect has zero size; contains is edge-inclusive and false for inverted
     * rects.
     */
    val width: Float
        get() = (right - left).coerceAtLeast(0f)

    val height: Float
        get() = (bottom - top).coerceAtLeast(0f)

    val centerX: Float
        get() = (left + right) * 0.5f

    val centerY: Float
        get() = (top + bottom) * 0.5f

    fun contains(xNorm: Float, yNorm: Float): Boolean {
        return xNorm in left..right && yNorm in top..bottom
    }

    companion object {
        val FULL = NormalizedCropRect(0f, 0f, 1f, 1f)
    }
}
