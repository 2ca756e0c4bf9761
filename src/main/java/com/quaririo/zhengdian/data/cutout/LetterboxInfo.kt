/*
 * Holds a model input size with the scaled image dimensions and padding offsets.
 */
package com.quaririo.zhengdian.data.cutout

data class LetterboxInfo(
    val inputSize: Int,
    val scaledW: Int,
    val scaledH: Int,
    val padX: Int,
    val padY: Int,
)
