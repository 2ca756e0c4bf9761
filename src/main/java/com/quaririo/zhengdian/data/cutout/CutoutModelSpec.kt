/*
 * Describes one model for the MNN runtime: where its file is found, its input and output tensor
 * geometry, whether input is normalized and output passed through a sigmoid, and an ordered list
 * of backends to try. The constructor rejects blank ids and non-positive sizes. Height and output
 * grid default from inputSize, so one number gives a square model. Callers read
 * effectiveBackendChain to get the list after Vulkan filtering, CPU cleanup, deduplication and the
 * CPU fallback. The companion functions build the preset specs.
 */
package com.quaririo.zhengdian.data.cutout

data class CutoutModelSpec(
    val modelId: String,
    val assetPath: String,
    val externalFileName: String,
    val inputSize: Int = 512,
    val inputHeight: Int = inputSize,
    val outputChannels: Int = 1,
    val outputGridWidth: Int = inputSize,
    val outputGridHeight: Int = inputHeight,
    val normalizeInput: Boolean = true,
    val applySigmoid: Boolean = true,
    val allowVulkan: Boolean = false,
    val backendChain: List<MnnBackendOption>
) {
    /**
     * Runs at construction, so every spec that exists has positive dimensions; assetPath and
     * externalFileName are not checked.
     */
    init {
        require(modelId.isNotBlank()) { "modelId must not be blank" }
        require(inputSize > 0) { "inputSize must be positive" }
        require(inputHeight > 0) { "inputHeight must be positive" }
        require(outputChannels > 0) { "outputChannels must be positive" }
        require(outputGridWidth > 0 && outputGridHeight > 0) { "output grid dimensions must be positive" }
    }

    /**
     * Width has no constructor parameter of its own: inputSize is the width, and non-square models
     * set inputHeight separately, as the unwarper preset does.
     */
    val inputWidth: Int
        get() = inputSize

    /**
     * Number of values the output tensor holds; for the default 512 spec this is 1 × 512 × 512 =
     * 262144.
     */
    val outputElementCount: Int
        get() = outputChannels * outputGridWidth * outputGridHeight

    /**
     * Recomputed on every read, keeping backendChain's order: Vulkan entries are dropped unless
     * allowVulkan is set, CPU entries get at least one thread and gpuMode 0, and others take their
     * effectiveGpuMode. distinct runs after this mapping, so entries that differed only in those
     * fields collapse into one.
     */
    val effectiveBackendChain: List<MnnBackendOption> get() {
        val filtered = backendChain
            .filter { allowVulkan || it.type != MnnBackendType.VULKAN }
            .map {
                when (it.type) {
                    MnnBackendType.CPU -> it.copy(
                        numThreads = it.numThreads.coerceAtLeast(1),
                        gpuMode = 0,
                    )
                    else -> it.copy(gpuMode = it.effectiveGpuMode)
                }
            }
            .distinct()
        // Always keep a CPU / NORMAL option as the last resort
        val cpuFallback = MnnBackendOption(MnnBackendType.CPU, MnnPrecision.NORMAL)
        // The match ignores numThreads and gpuMode, so a CPU/NORMAL entry anywhere in the list is
        // enough and nothing is appended; for example [VULKAN LOW, CPU LOW] without allowVulkan
        // becomes [CPU LOW, CPU NORMAL].
        return if (filtered.any { it.type == MnnBackendType.CPU && it.precision == MnnPrecision.NORMAL }) {
            filtered
        } else {
            filtered + cpuFallback
        }
    }

    companion object {
        /**
         * Tries OpenCL at low precision, then CPU low, then CPU normal, which already meets the
         * fallback check.
         */
        fun defaultCnnSpec(
            modelId: String = "cutout-cnn-512",
            assetPath: String = "models/cutout_cnn_512.mnn",
            externalFileName: String = "cutout_cnn_512.mnn",
            inputSize: Int = 512,
            applySigmoid: Boolean = true,
            allowVulkan: Boolean = false,
        ): CutoutModelSpec {
            return CutoutModelSpec(
                modelId = modelId,
                assetPath = assetPath,
                externalFileName = externalFileName,
                inputSize = inputSize,
                applySigmoid = applySigmoid,
                allowVulkan = allowVulkan,
                backendChain = listOf(
                    MnnBackendOption(MnnBackendType.OPENCL, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.NORMAL),
                ),
            )
        }

        /**
         * Same backend order as the default preset, but input normalization and the sigmoid are
         * off by default.
         */
        fun cupStickerSegSpec(
            modelId: String = "cup-sticker-seg-512",
            assetPath: String = "models/cup_sticker_seg_512.mnn",
            externalFileName: String = "cup_sticker_seg_512.mnn",
            inputSize: Int = 512,
            normalizeInput: Boolean = false,
            applySigmoid: Boolean = false,
        ): CutoutModelSpec {
            return CutoutModelSpec(
                modelId = modelId,
                assetPath = assetPath,
                externalFileName = externalFileName,
                inputSize = inputSize,
                normalizeInput = normalizeInput,
                applySigmoid = applySigmoid,
                backendChain = listOf(
                    MnnBackendOption(MnnBackendType.OPENCL, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.NORMAL),
                ),
            )
        }

        /**
         * Two output channels over the grid instead of one; width goes in through inputSize, and
         * sizes default from CupStickerUnwarper constants.
         */
        fun cupStickerUnwarperSpec(
            modelId: String = "cup-sticker-unwarper-uvdoc",
            assetPath: String = "models/cup_sticker_unwarper_288.mnn",
            externalFileName: String = "cup_sticker_unwarper_288.mnn",
            inputWidth: Int = CupStickerUnwarper.UVDOC_INPUT_WIDTH,
            inputHeight: Int = CupStickerUnwarper.UVDOC_INPUT_HEIGHT,
            outputGridWidth: Int = CupStickerUnwarper.UVDOC_GRID_WIDTH,
            outputGridHeight: Int = CupStickerUnwarper.UVDOC_GRID_HEIGHT,
        ): CutoutModelSpec {
            return CutoutModelSpec(
                modelId = modelId,
                assetPath = assetPath,
                externalFileName = externalFileName,
                inputSize = inputWidth,
                inputHeight = inputHeight,
                outputChannels = 2,
                outputGridWidth = outputGridWidth,
                outputGridHeight = outputGridHeight,
                normalizeInput = false,
                applySigmoid = false,
                backendChain = listOf(
                    MnnBackendOption(MnnBackendType.OPENCL, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.NORMAL),
                ),
            )
        }

        /**
         * Skips CPU low precision: OpenCL low is tried, then CPU normal directly.
         */
        fun biRefNetSpec(
            modelId: String = "birefnet-lite-512",
            assetPath: String = "models/birefnet_lite_512.mnn",
            externalFileName: String = "birefnet_lite_512.mnn",
            inputSize: Int = 512,
            applySigmoid: Boolean = true,
        ): CutoutModelSpec {
            return CutoutModelSpec(
                modelId = modelId,
                assetPath = assetPath,
                externalFileName = externalFileName,
                inputSize = inputSize,
                applySigmoid = applySigmoid,
                backendChain = listOf(
                    MnnBackendOption(MnnBackendType.OPENCL, MnnPrecision.LOW),
                    MnnBackendOption(MnnBackendType.CPU, MnnPrecision.NORMAL),
                ),
            )
        }
    }
}
