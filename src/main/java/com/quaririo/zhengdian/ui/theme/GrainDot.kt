package com.quaririo.zhengdian.ui.theme

/** 单个粒点：归一化坐标，明暗与强度。 */
private data class GrainDot(
    val nx: Float,
    val ny: Float,
    val isLight: Boolean,
    val intensity: Float,
)
