package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Paint
import android.text.TextPaint

class ShareCardTemplatesRenderer(
    private val context: Context,
    private val layoutScreenWidthPx: Int,
) {

    /**
     * Linear text keeps glyph widths proportional to size; bitmap filtering smooths scaled images
     * drawn with this paint.
     */
    private val textPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
            // Pixels, not sp.
            textSize = 40f
        }

    // Measured sizes of a stage: total height, grid height and the optional size of a single photo.
    private data class StageMeasured(
        val height: Float,
        val gridHeight: Float = 0f,
        val soloPhotoSize: Pair<Float, Float>? = null,
    )

}
