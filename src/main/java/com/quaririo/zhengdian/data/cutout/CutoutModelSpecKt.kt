@file:JvmName("CutoutModelSpecKt")

package com.quaririo.zhengdian.data.cutout

// MNN GPU mode value for "no tuning"
const val MNN_GPU_TUNING_NONE = 1
