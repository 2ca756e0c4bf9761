/*
 * Integer crop rectangle whose width and height clamp at zero, e.g. left 5, right 3 gives width 0.
 */
package com.quaririo.zhengdian.data.cutout

data class AlphaCropRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)
}
