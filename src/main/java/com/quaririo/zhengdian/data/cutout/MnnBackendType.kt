/*
 * Maps each backend choice to the integer forward type passed to native session creation.
 */
package com.quaririo.zhengdian.data.cutout

enum class MnnBackendType(val nativeForwardType: Int) {
    CPU(0),
    OPENCL(3),
    VULKAN(7),
}
