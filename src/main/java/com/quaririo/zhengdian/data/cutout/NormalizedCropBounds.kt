/*
 * A crop rectangle stored as its left-top origin plus width and height.
 */
package com.quaririo.zhengdian.data.cutout

data class NormalizedCropBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
