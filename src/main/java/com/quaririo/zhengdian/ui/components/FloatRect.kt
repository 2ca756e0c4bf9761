/*
 * A rectangle stored as origin plus size, with its midpoints and far edges computed on each read.
 */
package com.quaririo.zhengdian.ui.components

data class FloatRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    val midX: Float get() = left + width * 0.5f
    val midY: Float get() = top + height * 0.5f
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
