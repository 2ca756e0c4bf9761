/*
 * Decodes the cup sticker file through decodeUprightSampledBitmap with 1,000 as its sampling
 * argument; a null result passes through.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import java.io.File

internal class ShareCupStickerDecoder(
    private val cupStickerFile: File,
) {
    fun decode(): Bitmap? =
        decodeUprightSampledBitmap(cupStickerFile, 1_000)
}
