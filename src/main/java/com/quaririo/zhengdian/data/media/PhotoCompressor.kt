/*
 * Downscales and re-encodes photo bytes, baking EXIF orientation into the pixels. compressPhoto
 * reads bounds without decoding, decodes at a power-of-two sample size, checks corners and a
 * sample grid for transparency, then rotates, mirrors and scales with one Matrix before encoding
 * PNG for transparent images or JPEG otherwise. The public helpers hold the decision rules
 * separately, and every error path returns the input bytes unchanged.
 */
package com.quaririo.zhengdian.data.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object PhotoCompressor {
    const val DEFAULT_MAX_PIXEL = 2400
    const val DEFAULT_QUALITY = 82
    const val DEFAULT_CUTOUT_MAX_PIXEL = 2048

    data class Dimensions(
        val width: Int,
        val height: Int,
    )

    /**
     * 压缩图片字节。
     *
     * 原图无需缩小、方向正立且重编码结果不更小时保留原字节。
     * 任意异常都返回原图。
     */
    fun compressPhoto(
        inputBytes: ByteArray,
        maxPixel: Int = DEFAULT_MAX_PIXEL,
        quality: Int = DEFAULT_QUALITY,
    ): ByteArray {
        /**
         * An empty input or non-positive limit is returned as is.
         */
        if (inputBytes.isEmpty() || maxPixel <= 0) return inputBytes
        /**
         * runCatching is inline, so the early returns inside leave compressPhoto directly.
         */
        return runCatching {
            val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, boundsOptions)
            val width = boundsOptions.outWidth
            val height = boundsOptions.outHeight
            if (width <= 0 || height <= 0) return inputBytes

            val exifOrientation = readExifOrientation(inputBytes)
            val isUpright = isUprightOrientation(exifOrientation)

            val decodeOptions = BitmapFactory.Options().apply {
                // Sampling only halves while the result stays at or above maxPixel; the matrix
                // scale below does the exact fit, e.g. 6000x4000 with 2400 decodes at 3000x2000,
                // then scales by 0.8 to 2400x1600.
                inSampleSize = calculateInSampleSize(width, height, maxPixel)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            var decoded = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, decodeOptions)
                ?: return inputBytes

            try {
                val hasAlpha = hasSignificantTransparency(decoded)
                // Transparent images become PNG, so their long edge is also capped at 2048.
                val effectiveMaxPixel = if (hasAlpha) minOf(maxPixel, DEFAULT_CUTOUT_MAX_PIXEL) else maxPixel
                // Measured on the source bounds, not the sampled bitmap, for the keep-original
                // decision.
                val needsResize = maxOf(width, height) > effectiveMaxPixel

                val matrix = buildOrientationMatrix(exifOrientation)

                val transformedLongEdge = if (orientationSwapsAxes(exifOrientation)) {
                    maxOf(decoded.height, decoded.width)
                } else {
                    maxOf(decoded.width, decoded.height)
                }
                // A uniform postScale after the rotation shrinks the rotated long edge to the
                // limit.
                if (transformedLongEdge > effectiveMaxPixel) {
                    val scale = effectiveMaxPixel.toFloat() / transformedLongEdge.toFloat()
                    matrix.postScale(scale, scale)
                }

                if (!matrix.isIdentity) {
                    val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    // createBitmap may hand back the same instance; recycling it then would
                    // destroy the result.
                    if (rotated != decoded) {
                        decoded.recycle()
                        decoded = rotated
                    }
                }

                val out = ByteArrayOutputStream()
                val format = if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                // Quality is clamped to 1..100; PNG encoding ignores it.
                val safeQuality = quality.coerceIn(1, 100)
                val ok = decoded.compress(format, safeQuality, out)
                if (!ok) return inputBytes

                val compressed = out.toByteArray()
                if (compressed.isEmpty()) return inputBytes
                // e.g. an upright 2000 px JPEG of 500 KB that re-encodes to 520 KB is returned
                // untouched.
                if (shouldKeepOriginalBytes(
                        needsResize = needsResize,
                        isUpright = isUpright,
                        originalSize = inputBytes.size,
                        encodedSize = compressed.size,
                    )
                ) {
                    return inputBytes
                }
                compressed
            } finally {
                if (!decoded.isRecycled) {
                    decoded.recycle()
                }
            }
        }.getOrDefault(inputBytes)
    }

    private fun readExifOrientation(inputBytes: ByteArray): Int =
        runCatching {
            // Unreadable EXIF is treated as normal orientation.
            val exif = ExifInterface(ByteArrayInputStream(inputBytes))
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun buildOrientationMatrix(exifOrientation: Int): Matrix {
        return Matrix().apply {
            // Unlisted values, including undefined, leave the matrix as identity; createBitmap
            // moves the transformed bounds back to the origin, so mirroring needs no translate.
            when (exifOrientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                // Transpose is a 90 degree turn followed by a horizontal mirror; transverse uses
                // 270 degrees.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    postRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    postRotate(270f)
                    postScale(-1f, 1f)
                }
            }
        }
    }

    private fun hasSignificantTransparency(bitmap: Bitmap): Boolean {
        if (!bitmap.hasAlpha()) return false
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return false

        val corners = arrayOf(
            0 to 0,
            (width - 1) to 0,
            0 to (height - 1),
            (width - 1) to (height - 1),
        )
        for ((x, y) in corners) {
            // Alpha below 250 on any corner counts as transparent, catching cut-outs cheaply
            // before the grid scan.
            if (Color.alpha(bitmap.getPixel(x, y)) < 250) return true
        }

        // About 32 samples per axis, e.g. a 1000x800 bitmap is sampled every 31 px horizontally
        // and every 25 px vertically.
        val stepX = maxOf(1, width / 32)
        val stepY = maxOf(1, height / 32)
        for (y in 0 until height step stepY) {
            for (x in 0 until width step stepX) {
                if (Color.alpha(bitmap.getPixel(x, y)) < 250) return true
            }
        }
        return false
    }

    fun isUprightOrientation(exifOrientation: Int): Boolean =
        exifOrientation == ExifInterface.ORIENTATION_NORMAL ||
            exifOrientation == ExifInterface.ORIENTATION_UNDEFINED

    fun orientationSwapsAxes(exifOrientation: Int): Boolean =
        exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE

    fun shouldKeepOriginalBytes(
        needsResize: Boolean,
        isUpright: Boolean,
        originalSize: Int,
        encodedSize: Int,
    ): Boolean = !needsResize && isUpright && encodedSize >= originalSize

    fun calculateInSampleSize(
        srcWidth: Int,
        srcHeight: Int,
        maxPixel: Int,
    ): Int {
        // Invalid input gives 1, meaning no subsampling.
        if (srcWidth <= 0 || srcHeight <= 0 || maxPixel <= 0) return 1
        var sampleSize = 1
        val longEdge = maxOf(srcWidth, srcHeight)
        while ((longEdge / (sampleSize * 2)) >= maxPixel) {
            sampleSize *= 2
        }
        return sampleSize
    }

    fun computeTargetDimensions(
        width: Int,
        height: Int,
        maxPixel: Int,
    ): Dimensions {
        if (width <= 0 || height <= 0 || maxPixel <= 0) return Dimensions(width, height)
        val longEdge = maxOf(width, height)
        if (longEdge <= maxPixel) return Dimensions(width, height)
        // e.g. 4000x3000 with 2400 gives ratio 0.6 and 2400x1800; each side stays at least 1.
        val ratio = maxPixel.toDouble() / longEdge.toDouble()
        val targetWidth = maxOf(1, (width * ratio).roundToInt())
        val targetHeight = maxOf(1, (height * ratio).roundToInt())
        return Dimensions(targetWidth, targetHeight)
    }

    fun needsTransform(
        srcWidth: Int,
        srcHeight: Int,
        maxPixel: Int,
        exifOrientation: Int,
    ): Boolean {
        if (srcWidth <= 0 || srcHeight <= 0 || maxPixel <= 0) return false
        val longEdge = maxOf(srcWidth, srcHeight)
        // Same test as compressPhoto's keep rule, but without the transparency cap.
        return longEdge > maxPixel || !isUprightOrientation(exifOrientation)
    }
}
