package com.quaririo.zhengdian.ui.screens

import java.io.File

/**
 * 读取旋转校正后的图片宽高比。
 */
internal fun readOrientedAspectRatio(validFile: File): Float? =
    validFile.readOrientedImageAspectRatio()
