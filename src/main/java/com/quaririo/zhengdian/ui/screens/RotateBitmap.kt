/*
 * Rotates a bitmap clockwise by quarter turns. Returns the input itself for zero turns and null
 * when creation fails.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Matrix

internal suspend fun rotateBitmap(nextTurns: Int, base: Bitmap): Bitmap? {
    if (nextTurns == 0) return base
    val matrix = Matrix().apply { postRotate(nextTurns * 90f) }
    return runCatching {
        Bitmap.createBitmap(base, 0, 0, base.width, base.height, matrix, true)
    }.getOrNull()
}
