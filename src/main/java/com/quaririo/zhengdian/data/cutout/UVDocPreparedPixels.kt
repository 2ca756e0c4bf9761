package com.quaririo.zhengdian.data.cutout

/**
 * 预处理后的等比画幅图。
 *
 * @property argbPixels ARGB_8888 打包的像素数组
 * @property width 等比画幅像素宽
 * @property height 等比画幅像素高
 * @property context 等比画幅坐标上下文
 */
data class UVDocPreparedPixels(
    val argbPixels: IntArray,
    val width: Int,
    val height: Int,
    val context: UVDocCropContext
)
