package com.quaririo.zhengdian.data.cutout

/**
 * UVDoc 展开后的像素数据。
 *
 * @property argbPixels ARGB_8888 打包像素数组
 */
data class UVDocUnwarpedPixels(
    val argbPixels: IntArray,
    val width: Int,
    val height: Int
)
