package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.graphics.createBitmap
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.map.ShikeMapContract
import kotlin.math.roundToInt

private fun createFoodStickerPinBitmap(
    photoPath: String?,
    pinContract: ShikeMapContract.PinContract,
    isSelected: Boolean,
    borderColor: Int,
    accentColor: Int,
    placeholderBgColor: Int,
    shadowColor: Int,
): Bitmap {
    val sizePx = pinContract.textureSizePx.coerceIn(64, 192)
    val sizeF = sizePx.toFloat()

    // The border leaves margin for the shadow. At 64px it computes 5.44, rounds to 5 and is raised
    // to 6, leaving a 52px card.
    val borderPx = (sizeF * 0.085f).roundToInt().coerceAtLeast(6).toFloat()
    val innerPx = sizeF - borderPx * 2f
    // The floor of 1 avoids dividing by a zero or negative point size.
    val ptScale = innerPx / pinContract.sizePt.toFloat().coerceAtLeast(1f)

    val out = createBitmap(sizePx, sizePx)
    // Density 160*ptScale makes one density-independent unit equal ptScale pixels, with a floor of
    // 120.
    out.setDensity((160f * ptScale).roundToInt().coerceAtLeast(120))
    val canvas = Canvas(out)

    val cardRect = RectF(borderPx, borderPx, borderPx + innerPx, borderPx + innerPx)

    val outerCornerPx = pinContract.cornerRadiusPt.toFloat() * ptScale

    val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = borderColor
        setShadowLayer(3.2f * ptScale, 0f, 1.5f * ptScale, shadowColor)
    }

    canvas.drawRoundRect(cardRect, outerCornerPx, outerCornerPx, outerPaint)

    val pw = pinContract.borderWidthPt.toFloat() * ptScale
    val photoRect = RectF(cardRect.left + pw, cardRect.top + pw, cardRect.right - pw, cardRect.bottom - pw)
    val photoCorner = (outerCornerPx - pw * 0.7f).coerceAtLeast(2f)

    val photoClip = Path().apply { addRoundRect(photoRect, photoCorner, photoCorner, Path.Direction.CW) }

    val placePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = placeholderBgColor }
    canvas.drawPath(photoClip, placePaint)

    val thumb = photoPath?.let { decodeSampledThumbnail(it, innerPx.toInt()) }

    if (thumb != null) {
        canvas.save()
        canvas.clipPath(photoClip)
        // Center-crop the thumbnail to a square
        val s = minOf(thumb.width, thumb.height)
        val xo = (thumb.width - s) / 2
        val yo = (thumb.height - s) / 2
        canvas.drawBitmap(
            thumb,
            Rect(xo, yo, xo + s, yo + s),
            photoRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()
        // The thumbnail exists only for this draw and is released right after.
        thumb.recycle()
    } else {
        val fallback = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor }
        canvas.drawCircle(photoRect.centerX(), photoRect.centerY(), photoRect.width() * 0.22f, fallback)
    }

    if (isSelected) {
        val strokePx = 2.5f * ptScale
        // Strokes straddle their path, so a half-width inset keeps the ring inside the card.
        val strokeHalf = strokePx * 0.5f
        val ring = RectF(
            cardRect.left + strokeHalf,
            cardRect.top + strokeHalf,
            cardRect.right - strokeHalf,
            cardRect.bottom - strokeHalf,
        )
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokePx
            color = accentColor
        }
        canvas.drawRoundRect(ring, outerCornerPx, outerCornerPx, ringPaint)
    }

    return out
}

private fun decodeSampledThumbnail(path: String, targetPx: Int): Bitmap? {
    val target = targetPx.coerceIn(64, 240)
    // Any decode or rotation failure yields null, and the caller draws the accent dot instead.
    return runCatching {
        val opts =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeFile(path, opts)
        // This returns null from the whole function, since runCatching is inline. It happens when
        // the bounds pass cannot read the file as an image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        // Largest power-of-two sample that keeps both sides at or above the target
        var sample = 1
        // Picks the largest power-of-two sample that keeps both sides at or above the target. For
        // a 4000x3000 photo and target 240, the sample is 8, decoding to 500x375, because 3000/16
        // is only 187.
        while (opts.outWidth / (sample * 2) >= target && opts.outHeight / (sample * 2) >= target) {
            sample *= 2
        }

        val decodeOpts =
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        var bitmap = BitmapFactory.decodeFile(path, decodeOpts) ?: return null
        val rotation = readExifRotationDegrees(path)
        if (rotation != 0) {
            val matrix =
                Matrix().apply {
                    postRotate(rotation.toFloat())
                }
            val rotated =
                Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true,
                )
            // createBitmap may hand back the source itself, so recycle only a distinct copy.
            if (rotated != bitmap) {
                bitmap.recycle()
            }
            bitmap = rotated
        }
        bitmap
    }.getOrNull()
}

/**
 * Flipped, transposed and unreadable orientations all count as 0.
 */
private fun readExifRotationDegrees(path: String): Int =
    runCatching {
        val exif = ExifInterface(path)
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)
