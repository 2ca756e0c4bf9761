/*
 * Abstracts the session calls the executor drives; the executor treats a 0 handle from
 * createSession or a nonzero runAlpha code as failure.
 */
package com.quaririo.zhengdian.data.cutout

interface CutoutBackendRunner<Input> {
    fun createSession(option: MnnBackendOption): Long

    fun runAlpha(
        handle: Long,
        input: Input,
        outAlpha: ByteArray,
        normalizeInput: Boolean,
        applySigmoid: Boolean,
    ): Int

    fun releaseSession(handle: Long)
}
