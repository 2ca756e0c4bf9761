package com.quaririo.zhengdian.data.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 裁剪页的位图读写：按 EXIF 摆正的预览、整数次直角旋转、按裁剪框导出 JPEG。失败时返回 null。
 */
object PhotoCropExporter {
    private const val PREVIEW_MAX_SIDE = 2048
    private const val EXPORT_MAX_SIDE = 4096
    private const val JPEG_QUALITY = 92

    suspend fun decodeUprightPreviewBitmap(sourceFile: File): Bitmap? =
        withContext(Dispatchers.IO) { decodeUpright(sourceFile, PREVIEW_MAX_SIDE) }

    suspend fun rotatePreviewBitmap(base: Bitmap, quarterTurns: Int): Bitmap? =
        withContext(Dispatchers.Default) { rotate(base, PhotoCropMath.normalizeQuarterTurns(quarterTurns)) }

    /** 从原文件重新解码，先摆正、再旋转 [quarterTurns] 个直角，最后按 [cropRect] 裁出。 */
    suspend fun exportCroppedJpegBytes(
        sourceFile: File,
        quarterTurns: Int,
        cropRect: NormalizedCropRect,
    ): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            val upright = decodeUpright(sourceFile, EXPORT_MAX_SIDE) ?: return@runCatching null
            val turned = rotate(upright, PhotoCropMath.normalizeQuarterTurns(quarterTurns)) ?: return@runCatching null
            val px = PhotoCropMath.toPixelCropRect(cropRect, turned.width, turned.height)
            val cropped = Bitmap.createBitmap(turned, px.x, px.y, px.width, px.height)
            ByteArrayOutputStream().use { out ->
                cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.toByteArray()
            }
        }.getOrNull()
    }

    private fun rotate(base: Bitmap, quarterTurns: Int): Bitmap? {
        if (quarterTurns == 0) return base
        val matrix = Matrix().apply { postRotate(quarterTurns * 90f) }
        return runCatching { Bitmap.createBitmap(base, 0, 0, base.width, base.height, matrix, true) }.getOrNull()
    }

    private fun decodeUpright(file: File, maxSide: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@runCatching null
        val exif = ExifInterface(file.absolutePath)
        if (exif.rotationDegrees == 0 && !exif.isFlipped) return@runCatching bitmap
        val matrix = Matrix().apply {
            postRotate(exif.rotationDegrees.toFloat())
            if (exif.isFlipped) postScale(-1f, 1f)
        }
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }.getOrNull()
}
