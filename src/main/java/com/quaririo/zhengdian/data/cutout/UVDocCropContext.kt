package com.quaririo.zhengdian.data.cutout

/**
 * UVDoc 推理与展开共用的等比画幅上下文。
 *
 * 该对象全部为不可变字段。
 */
data class UVDocCropContext(
    /** 旋转角度（度） */
    val thetaDeg: Double,
    /** 设备画幅中心 */
    val boxCx: Double,
    val boxCy: Double,
    /** 设备画幅宽高 */
    val boxW: Double,
    val boxH: Double,
    /** 等比画幅宽高（像素） */
    val cropW: Double,
    val cropH: Double,
    /** 原图 mask 采样器 */
    val maskSampler: UVDocMaskSampler
)
