/*
 * Integer pixel crop produced by PhotoCropMath.toPixelCropRect.
 */
package com.quaririo.zhengdian.data.media

data class PixelCropRect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
