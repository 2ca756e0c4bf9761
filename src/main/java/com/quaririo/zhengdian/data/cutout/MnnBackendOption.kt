package com.quaririo.zhengdian.data.cutout

data class MnnBackendOption(
    val type: MnnBackendType,
    val precision: MnnPrecision,
    /** Number of threads for inference. */
    val numThreads: Int = 4,
    /**
     * GPU mode passed to the native session. Default: 1.
     * Only used for OPENCL / VULKAN; 0 falls back to 1.
     */
    val gpuMode: Int = 1,
) {
    /**
     * Built from the enum names, e.g. OPENCL with LOW gives "OPENCL_LOW".
     */
    val label: String
        get() = "${type.name}_${precision.name}"

    /**
     * CPU always reports 0, so gpuMode is ignored there. GPU backends map 0 to 1, so 0 becomes 1
     * and 4 stays 4.
     */
    val effectiveGpuMode: Int
        get() = when (type) {
            MnnBackendType.CPU -> 0
            MnnBackendType.OPENCL, MnnBackendType.VULKAN -> if (gpuMode == 0) 1 else gpuMode
        }
}
