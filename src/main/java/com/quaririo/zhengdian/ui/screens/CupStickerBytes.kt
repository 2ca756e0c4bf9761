/*
 * Turns a sticker photo and its chosen alignment into image bytes, using whichever producer the
 * caller supplied.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import kotlin.coroutines.cancellation.CancellationException

import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.cutout.StickerAlignment

// Prefers the supplied unwarp callback, then the app engine, and finally a plain crop.
internal suspend fun cupStickerBytes(
    onUnwarp: (suspend (Bitmap, StickerAlignment?, Boolean) -> ByteArray?)?,
    app: ZhengdianApplication?,
    bmp: Bitmap,
    chosenAlignment: StickerAlignment,
    chosenUseNeural: Boolean
): ByteArray? {
    return if (onUnwarp != null) {
        try {
            onUnwarp(bmp, chosenAlignment, chosenUseNeural)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    } else if (app != null) {
        try {
            app.cupStickerEngine.unwarpWithAlignmentOrNeuralJpeg(
                bmp,
                chosenAlignment,
                chosenUseNeural
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    } else {
        // Reached only when both onUnwarp and app are null; it is not wrapped, so its exceptions
        // reach the caller.
        cropAndCompressJpeg(bmp, chosenAlignment)
    }
}
