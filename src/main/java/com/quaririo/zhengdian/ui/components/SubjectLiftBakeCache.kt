/*
 * Decodes image files into upright, downscaled bitmaps and bakes cutout images into a pair of
 * decorated bitmaps, a glow layer and a sticker layer, holding both in byte-bounded LRU caches
 * shared by every caller of this singleton. The get methods only look in a cache, while the OrGet
 * methods fill it on a miss. prebakeOrGet decodes its source through decodePreviewOrGet, so the
 * source stays owned by the preview cache while bakeAssets draws from it and frees only the
 * intermediates it made. Keys carry path, modification time and size, so a changed file misses,
 * and a recycled cached bitmap counts as a miss.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.media.PhotoCompressor
import java.io.File
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal object SubjectLiftBakeCache {
    /**
     * The sizeOf overrides return bytes, so this budget is 16 MiB of pixels; a 720x540 ARGB_8888
     * preview takes 720*540*4 = 1,555,200 bytes, so about ten fit before the least recently used
     * is evicted.
     */
    private const val MAX_PREVIEW_CACHE_BYTES = 16 * 1024 * 1024
    /**
     * One entry weighs its glow bitmap plus its sticker bitmap together.
     */
    private const val MAX_BAKE_CACHE_BYTES = 24 * 1024 * 1024
    /**
     * Stamps around the outline circle, 360/12 = 30 degrees apart.
     */
    private const val OUTLINE_STEPS = 12

    // The eight neighbouring offsets used to stamp the inner rim around the subject.
    private val rimDirections = arrayOf(
        -1f to -1f,
        0f to -1f,
        1f to -1f,
        -1f to 0f,
        1f to 0f,
        -1f to 1f,
        0f to 1f,
        1f to 1f,
    )

    private val previewCache = object : LruCache<String, Bitmap>(MAX_PREVIEW_CACHE_BYTES) {
        // The floor of 1 makes even a zero-byte entry use some budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount.coerceAtLeast(1)
    }
    private val bakeCache = object : LruCache<String, PrebakedLiftAssets>(MAX_BAKE_CACHE_BYTES) {
        override fun sizeOf(key: String, value: PrebakedLiftAssets): Int {
            return (value.glowBitmap.allocationByteCount + value.stickerBitmap.allocationByteCount).coerceAtLeast(1)
        }
    }

    /**
     * Lookup only, never decodes; a recycled bitmap found here is returned as null but stays in
     * the cache until evicted.
     */
    fun getPreview(file: File, maxPixel: Int = 720): Bitmap? {
        if (!file.isFile || file.length() <= 0L) return null
        val key = previewKey(file, maxPixel)
        return previewCache[key]?.takeIf { !it.isRecycled }
    }

    /**
     * The returned bitmap is the cached instance itself, so recycling it makes later lookups for
     * the same key miss.
     */
    fun decodePreviewOrGet(file: File, maxPixel: Int = 720): Bitmap? {
        if (!file.isFile || file.length() <= 0L) return null
        val key = previewKey(file, maxPixel)
        previewCache[key]?.takeIf { !it.isRecycled }?.let { return it }
        val decoded = decodeUprightBitmap(file, maxPixel) ?: return null
        previewCache.put(key, decoded)
        return decoded
    }

    /**
     * Lookup only; rim offset, glow bleed and shadow geometry are accepted but not part of the
     * key, so whatever was baked under the matching key is returned regardless of them.
     */
    fun getPrebakedAssets(
        cutoutFile: File,
        targetWidthPx: Int,
        targetHeightPx: Int,
        outlinePx: Float,
        rimOffsetPx: Float,
        glowBleedPx: Int,
        shadowOffsetYPx: Float,
        shadowBlurPx: Float,
        accentArgb: Int,
        borderArgb: Int,
        shadowArgb: Int,
        isDark: Boolean,
    ): PrebakedLiftAssets? {
        val key = buildBakeKey(
            cutoutFile = cutoutFile,
            targetWidthPx = targetWidthPx,
            targetHeightPx = targetHeightPx,
            outlinePx = outlinePx,
            accentArgb = accentArgb,
            borderArgb = borderArgb,
            shadowArgb = shadowArgb,
            isDark = isDark,
        )
        return bakeCache[key]?.takeIf {
            !it.glowBitmap.isRecycled && !it.stickerBitmap.isRecycled
        }
    }

    /**
     * Returns cached assets when both bitmaps are alive, otherwise decodes, bakes and caches; any
     * invalid input or failed step yields null.
     */
    fun prebakeOrGet(
        cutoutFile: File,
        targetWidthPx: Int,
        targetHeightPx: Int,
        outlinePx: Float,
        rimOffsetPx: Float,
        glowBleedPx: Int,
        shadowOffsetYPx: Float,
        shadowBlurPx: Float,
        liftShadowOffsetYPx: Float,
        liftShadowBlurPx: Float,
        outerGlowBlurPx: Float,
        innerGlowBlurPx: Float,
        accentArgb: Int,
        borderArgb: Int,
        shadowArgb: Int,
        isDark: Boolean,
    ): PrebakedLiftAssets? {
        if (!cutoutFile.isFile || cutoutFile.length() <= 0L || targetWidthPx <= 0 || targetHeightPx <= 0) return null
        val key = buildBakeKey(
            cutoutFile = cutoutFile,
            targetWidthPx = targetWidthPx,
            targetHeightPx = targetHeightPx,
            outlinePx = outlinePx,
            accentArgb = accentArgb,
            borderArgb = borderArgb,
            shadowArgb = shadowArgb,
            isDark = isDark,
        )
        bakeCache[key]?.takeIf {
            !it.glowBitmap.isRecycled && !it.stickerBitmap.isRecycled
        }?.let { return it }

        // Decode bound is the larger target side but at least 512, e.g. a 300x200 target decodes
        // at up to 512 and bakeAssets then scales to exactly 300x200.
        val source = decodePreviewOrGet(cutoutFile, maxOf(targetWidthPx, targetHeightPx).coerceAtLeast(512)) ?: return null
        val assets = bakeAssets(
            source = source,
            targetWidthPx = targetWidthPx,
            targetHeightPx = targetHeightPx,
            outlinePx = outlinePx,
            rimOffsetPx = rimOffsetPx,
            glowBleedPx = glowBleedPx,
            shadowOffsetYPx = shadowOffsetYPx,
            shadowBlurPx = shadowBlurPx,
            liftShadowOffsetYPx = liftShadowOffsetYPx,
            liftShadowBlurPx = liftShadowBlurPx,
            outerGlowBlurPx = outerGlowBlurPx,
            innerGlowBlurPx = innerGlowBlurPx,
            accentArgb = accentArgb,
            borderArgb = borderArgb,
            shadowArgb = shadowArgb,
            isDark = isDark,
        ) ?: return null

        // A later put under the same key replaces this entry.
        bakeCache.put(key, assets)
        return assets
    }

    // Keyed by path, modification time and size so edits to the file invalidate the entry.
    private fun previewKey(file: File, maxPixel: Int): String =
        "${file.absolutePath}|${file.lastModified()}|${file.length()}|$maxPixel"

    private fun buildBakeKey(
        cutoutFile: File,
        targetWidthPx: Int,
        targetHeightPx: Int,
        outlinePx: Float,
        accentArgb: Int,
        borderArgb: Int,
        shadowArgb: Int,
        isDark: Boolean,
    ): String {
        return buildString {
            append(cutoutFile.absolutePath)
            append('|').append(cutoutFile.lastModified())
            append('|').append(cutoutFile.length())
            append('|').append(targetWidthPx).append('x').append(targetHeightPx)
            // Outline width is kept to tenths of a pixel: 2.34 becomes 23 and 2.36 becomes 24, so
            // widths rounding alike share an entry.
            append('|').append((outlinePx * 10f).roundToInt())
            append('|').append(accentArgb)
            append('|').append(borderArgb)
            append('|').append(shadowArgb)
            append('|').append(if (isDark) 'd' else 'l')
        }
    }

    /**
     * Any Throwable, including out-of-memory, turns into null, and the finally block frees every
     * intermediate either way.
     */
    private fun bakeAssets(
        source: Bitmap,
        targetWidthPx: Int,
        targetHeightPx: Int,
        outlinePx: Float,
        rimOffsetPx: Float,
        glowBleedPx: Int,
        shadowOffsetYPx: Float,
        shadowBlurPx: Float,
        liftShadowOffsetYPx: Float,
        liftShadowBlurPx: Float,
        outerGlowBlurPx: Float,
        innerGlowBlurPx: Float,
        accentArgb: Int,
        borderArgb: Int,
        shadowArgb: Int,
        isDark: Boolean,
    ): PrebakedLiftAssets? {
        var resized: Bitmap? = null
        var outlineMask: Bitmap? = null
        var alphaMask: Bitmap? = null
        return try {
            // When sizes already match, resized is the source itself, which belongs to the preview
            // cache; the finally block checks this before recycling.
            resized = if (source.width != targetWidthPx || source.height != targetHeightPx) {
                Bitmap.createScaledBitmap(source, targetWidthPx, targetHeightPx, true)
            } else {
                source
            }

            // Falls back to the plain alpha channel if the crisp mask call throws or returns null;
            // if both fail the early return still runs the finally block.
            outlineMask = runCatching { StickerBakeCache.buildCrispOutlineMask(resized) }.getOrNull()
                ?: runCatching { resized.extractAlpha() }.getOrNull()
                    ?: return null
            // If this extraction fails both names point to one bitmap, and the finally block
            // compares them so it is recycled once.
            alphaMask = runCatching { resized.extractAlpha() }.getOrNull() ?: outlineMask

            // Bleed pads each side, e.g. glowBleedPx 16 on a 200x300 target gives a 232x332
            // bitmap.
            val glowPadding = glowBleedPx * 2
            val glowBitmap = Bitmap.createBitmap(
                targetWidthPx + glowPadding,
                targetHeightPx + glowPadding,
                Bitmap.Config.ARGB_8888,
            ).apply { setHasAlpha(true) }

            Canvas(glowBitmap).apply {
                val mainRect = RectF(
                    glowBleedPx.toFloat(),
                    glowBleedPx.toFloat(),
                    (glowBleedPx + targetWidthPx).toFloat(),
                    (glowBleedPx + targetHeightPx).toFloat(),
                )
                save()
                // The lift shadow alone is shifted down, and restore keeps the later glow and rim
                // unshifted.
                translate(0f, liftShadowOffsetYPx)
                drawBitmap(
                    alphaMask,
                    null,
                    mainRect,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                        color = shadowArgb.withAlpha(if (isDark) 0.50f else 0.28f)
                        maskFilter = BlurMaskFilter(liftShadowBlurPx.coerceAtLeast(1f), BlurMaskFilter.Blur.NORMAL)
                    },
                )
                restore()
                drawBitmap(
                    alphaMask,
                    null,
                    mainRect,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                        color = accentArgb.withAlpha(if (isDark) 0.88f else 0.78f)
                        // SOLID blur keeps the shape filled while adding a soft halo outside it.
                        maskFilter = BlurMaskFilter(outerGlowBlurPx.coerceAtLeast(1f), BlurMaskFilter.Blur.SOLID)
                    },
                )
                val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    color = borderArgb.withAlpha(if (isDark) 0.95f else 0.98f)
                    maskFilter = BlurMaskFilter(
                        innerGlowBlurPx.coerceAtLeast(0.5f),
                        BlurMaskFilter.Blur.SOLID,
                    )
                }
                // Eight copies of the outline mask shifted by rimOffsetPx per axis, so diagonals
                // move that far on both x and y.
                rimDirections.forEach { (directionX, directionY) ->
                    save()
                    translate(directionX * rimOffsetPx, directionY * rimOffsetPx)
                    drawBitmap(outlineMask, null, mainRect, rimPaint)
                    restore()
                }
            }

            // Margin must hold the outline, the shadow blur and its drop: outline 3, blur 6,
            // offset 4 give ceil(15) = 15, while small values are raised to 8.
            val margin = ceil(outlinePx + shadowBlurPx + shadowOffsetYPx + 2f).toInt().coerceAtLeast(8)
            val stickerBitmap = Bitmap.createBitmap(
                targetWidthPx + margin * 2,
                targetHeightPx + margin * 2,
                Bitmap.Config.ARGB_8888,
            ).apply { setHasAlpha(true) }

            Canvas(stickerBitmap).apply {
                val drawRect = RectF(
                    margin.toFloat(),
                    margin.toFloat(),
                    (margin + targetWidthPx).toFloat(),
                    (margin + targetHeightPx).toFloat(),
                )
                val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    color = shadowArgb
                    maskFilter = BlurMaskFilter(shadowBlurPx.coerceAtLeast(0.5f), BlurMaskFilter.Blur.NORMAL)
                }
                save()
                translate(0f, shadowOffsetYPx)
                drawBitmap(outlineMask, null, drawRect, shadowPaint)
                restore()

                val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    color = borderArgb
                    // The filter paints whatever the mask draws in borderArgb while keeping the
                    // mask's alpha.
                    colorFilter = PorterDuffColorFilter(borderArgb, PorterDuff.Mode.SRC_IN)
                }
                // Stamp the tinted mask around a circle of radius outlinePx to form the outline.
                repeat(OUTLINE_STEPS) { step ->
                    val angle = step * 2.0 * PI / OUTLINE_STEPS
                    // Step 3 is 90 degrees, giving dx 0 and dy equal to outlinePx.
                    val dx = (cos(angle) * outlinePx).toFloat()
                    val dy = (sin(angle) * outlinePx).toFloat()
                    save()
                    translate(dx, dy)
                    drawBitmap(outlineMask, null, drawRect, outlinePaint)
                    restore()
                }
                // The scaled cutout goes on last so the outline shows only beyond its edges.
                drawBitmap(resized, null, drawRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            }

            // stickerBleedPx tells the caller how far the subject sits inside the sticker bitmap.
            PrebakedLiftAssets(
                glowBitmap = glowBitmap,
                glowBleedPx = glowBleedPx,
                stickerBitmap = stickerBitmap,
                stickerBleedPx = margin,
            )
        } catch (_: Throwable) {
            null
        } finally {
            // Order matters: alphaMask is freed only when it is a distinct bitmap, then the
            // outline mask, then resized only when it is not the cached source.
            if (alphaMask != null && alphaMask != outlineMask && !alphaMask.isRecycled) {
                alphaMask.recycle()
            }
            outlineMask?.takeIf { !it.isRecycled }?.recycle()
            if (resized != null && resized != source && !resized.isRecycled) {
                resized.recycle()
            }
        }
    }

    /**
     * Scales the existing alpha rather than replacing it: 0xCC112233 with 0.5 gives 204*0.5 = 102,
     * so 0x66112233.
     */
    private fun Int.withAlpha(alphaFraction: Float): Int {
        val originalAlpha = (this ushr 24) and 0xFF
        val nextAlpha = (originalAlpha * alphaFraction.coerceIn(0f, 1f)).roundToInt()
        return (this and 0x00FFFFFF) or (nextAlpha.coerceIn(0, 255) shl 24)
    }

    private fun decodeUprightBitmap(file: File, maxPixel: Int): Bitmap? {
        return try {
            // The first pass reads only dimensions, so no pixels are allocated yet.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val rawWidth = bounds.outWidth
            val rawHeight = bounds.outHeight
            // An unreadable or non-image file reports zero or negative sizes and yields null.
            if (rawWidth <= 0 || rawHeight <= 0) return null

            val orientation = runCatching {
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

            val decodeOptions = BitmapFactory.Options().apply {
                // Sampling only reduces size coarsely; the matrix scale below brings the long side
                // down to maxPixel exactly.
                inSampleSize = PhotoCompressor.calculateInSampleSize(rawWidth, rawHeight, maxPixel)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = BitmapFactory.decodeFile(file.absolutePath, decodeOptions) ?: return null
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                // Rotate by 90, then mirror horizontally.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
            }
            // The long side is measured after rotation: a 1000x750 decode rotated by 90 is
            // 750x1000 logically, long side 1000, and with maxPixel 720 the scale is 0.72.
            val swapsAxes = PhotoCompressor.orientationSwapsAxes(orientation)
            val logicalLong = maxOf(
                if (swapsAxes) decoded.height else decoded.width,
                if (swapsAxes) decoded.width else decoded.height,
            )
            if (logicalLong > maxPixel) {
                val scale = maxPixel.toFloat() / logicalLong.toFloat()
                matrix.postScale(scale, scale)
            }

            // With no rotation, flip or scale needed, the decoded bitmap is returned as is and no
            // copy is made.
            if (matrix.isIdentity) {
                decoded
            } else {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                    // The source is freed only when createBitmap returned a new bitmap.
                    if (it != decoded && !decoded.isRecycled) decoded.recycle()
                }
            }
        } catch (_: Throwable) {
            null
        }
    }
}
