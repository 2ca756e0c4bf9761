/*
 * Flattens a sticker from an upright bitmap by trying the neural unwarper first. It falls back to
 * the geometric alignment unwarp when the neural path is off, the model is not ready, no context
 * can be built, or the neural run returns null.
 */
package com.quaririo.zhengdian.data.cutout

import android.graphics.Bitmap

suspend fun MnnCupStickerEngine.unwarpWithAlignmentOrNeural(
    uprightBitmap: Bitmap,
    alignment: StickerAlignment,
    useNeuralUnwarp: Boolean,
    maxOutputEdge: Int,
): Bitmap? {
    // A recycled bitmap, or one of 1 pixel or less on either side, yields null with no fallback at
    // all.
    if (uprightBitmap.isRecycled || uprightBitmap.width <= 1 || uprightBitmap.height <= 1) {
        return null
    }
    if (!alignment.isValidConvexQuad()) {
        return null
    }
    if (!useNeuralUnwarp || !isUnwarperModelReady()) {
        return CupStickerUnwarper.unwarpWithAlignment(uprightBitmap, alignment, maxOutputEdge)
    }
    val context = CupStickerUnwarper.buildManualUVDocContext(
        bitmapW = uprightBitmap.width,
        bitmapH = uprightBitmap.height,
        alignment = alignment,
    ) ?: return CupStickerUnwarper.unwarpWithAlignment(uprightBitmap, alignment, maxOutputEdge)
    // maxOutputEdge reaches only the geometric path, and the neural call receives the fixed 760
    // instead.
    val maxInputSide = 760
    val neural = runNeuralUnwarp(
        uprightBitmap = uprightBitmap,
        context = context,
        maxInputSide = maxInputSide,
    )
    return neural ?: CupStickerUnwarper.unwarpWithAlignment(uprightBitmap, alignment, maxOutputEdge)
}
