package com.quaririo.zhengdian.data.cutout

/**
 * 提供对原图 mask alpha 的点采样。
 */
fun interface UVDocMaskSampler {
    /** 在原图 (pxSrc, pySrc) 处采样 mask alpha。 */
    fun sample(pxSrc: Float, pySrc: Float): Float
}
