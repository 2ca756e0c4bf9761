package com.quaririo.zhengdian.data.cutout

/**
 * A point in normalized bitmap coordinates: x and y run from 0 at the left and top edge to 1 at
 * the right and bottom edge.
 */
data class NormPoint(
    val x: Double,
    val y: Double,
)
