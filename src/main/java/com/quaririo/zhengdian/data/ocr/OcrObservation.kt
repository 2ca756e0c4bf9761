/*
 * Holds recognized text, its confidence and a normalized box; top 0.2 with height 0.1 gives
 * midYNorm 0.25.
 */
package com.quaririo.zhengdian.data.ocr

data class OcrObservation(
    val text: String,
    val confidence: Float,
    val leftNorm: Double,
    val topNorm: Double,
    val widthNorm: Double,
    val heightNorm: Double,
) {
    val rightNorm: Double
        get() = leftNorm + widthNorm

    val midYNorm: Double
        get() = topNorm + heightNorm * 0.5
}
