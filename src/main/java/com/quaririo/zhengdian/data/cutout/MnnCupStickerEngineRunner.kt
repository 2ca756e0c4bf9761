/*
 * Adapts the native bridge to the cutout runner interface. A session is created from an
 * MnnBackendOption and yields a Long handle. That handle is then used to fill a caller-supplied
 * alpha byte buffer from a bitmap, and is finally given back to release the session.
 */
package com.quaririo.zhengdian.data.cutout

/** [CutoutBackendRunner] that runs sessions through [MnnNativeBridge] for a [MnnCupStickerEngine]. */
class MnnCupStickerEngineRunner(
    private val cachePath: String,
    private val modelPath: String,
    private val engine: MnnCupStickerEngine,
) : CutoutBackendRunner<android.graphics.Bitmap> {

    /**
     * The expected input size comes from the engine spec. The GPU mode comes from
     * effectiveGpuMode, so CPU always sends 0. The cache file path is passed for OPENCL and
     * VULKAN, while CPU gets null.
     */
    override fun createSession(option: MnnBackendOption): Long =
        MnnNativeBridge.nativeCreateSession(
            modelPath = modelPath,
            forwardType = option.type.nativeForwardType,
            precisionMode = option.precision.nativePrecisionMode,
            numThreads = option.numThreads,
            gpuMode = option.effectiveGpuMode,
            expectedInputSize = engine.spec.inputSize,
            cacheFilePath = if (option.type == MnnBackendType.CPU) null else cachePath,
        )

    /**
     * The Int returned by the native call is handed back unchanged, and outAlpha is written by the
     * native side.
     */
    override fun runAlpha(
        handle: Long,
        input: android.graphics.Bitmap,
        outAlpha: ByteArray,
        normalizeInput: Boolean,
        applySigmoid: Boolean,
    ): Int = MnnNativeBridge.nativeRunAlpha(handle, input, outAlpha, normalizeInput, applySigmoid)

    /**
     * Pairs with createSession, since the handle from nativeCreateSession is freed through
     * nativeRelease.
     */
    override fun releaseSession(handle: Long) = MnnNativeBridge.nativeRelease(handle)
}
