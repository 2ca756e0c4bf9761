/*
 * Decodes a photo file at reduced size and turns it upright. A first pass reads only the bounds,
 * which pick a sample size. A second pass decodes the pixels, and the EXIF orientation then builds
 * a matrix to rotate or mirror the result.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.media.PhotoCompressor
import java.io.File

/**
 * Decodes [file] subsampled so its long edge stays near [maxPixel], then turns it upright by its
 * EXIF orientation. A missing or undecodable file gives null.
 */
internal fun decodeUprightSampledBitmap(file: File, maxPixel: Int): Bitmap? = try {
    // Streams rather than decodeFile: the host's decodeFile needs java.io opened to it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This pass decodes only the dimensions into bounds; no pixels are allocated.
    file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, bounds) }
    // A file that cannot be read as an image leaves non-positive dimensions, and the result is
    // null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        null
    } else {
        val options = BitmapFactory.Options().apply {
            // The sample size comes from the bounds and maxPixel.
            inSampleSize = PhotoCompressor.calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxPixel)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, options) }?.let { decoded ->
            val orientation = runCatching {
                ExifInterface(file.absolutePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                // Transpose is a 90 degree turn followed by a horizontal mirror, and transverse is
                // the same with 270 degrees.
                ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { postRotate(270f); postScale(-1f, 1f) }
            }
            // Normal or unknown orientations leave the matrix as identity, so the decoded bitmap
            // is returned as is.
            if (matrix.isIdentity) {
                decoded
            } else {
                // createBitmap can return its own source, so the original is recycled only when a
                // new bitmap was made.
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    .also { if (it !== decoded) decoded.recycle() }
            }
        }
    }
} catch (_: Exception) {
    // Any exception in either pass or in the transform yields null.
    null
}
