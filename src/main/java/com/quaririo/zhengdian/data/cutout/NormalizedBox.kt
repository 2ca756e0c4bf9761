/*
 * An edge-based box whose width, height and area are clamped at zero.
 */
package com.quaririo.zhengdian.data.cutout

data class NormalizedBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Inverted edges give a width of 0, so the area is 0 as well.
     */
    val width: Float get() = (right - left).coerceAtLeast(0f)
    val height: Float get() = (bottom - top).coerceAtLeast(0f)
    val area: Float get() = width * height
}
