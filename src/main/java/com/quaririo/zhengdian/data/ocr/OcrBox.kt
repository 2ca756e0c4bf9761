/*
 * Holds an OCR detection box and its score; width and height clamp at 0, so right 5 and left 9
 * give width 0.
 */
package com.quaririo.zhengdian.data.ocr

data class OcrBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val score: Float,
) {
    val width: Int
        get() = (right - left).coerceAtLeast(0)

    val height: Int
        get() = (bottom - top).coerceAtLeast(0)
}
