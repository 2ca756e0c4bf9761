/*
 * Decodes a sticker image at reduced size and bakes a blurred drop shadow, a ring of offset
 * outline copies and the image itself onto a padded transparent bitmap, then keeps the result in a
 * byte-bounded LRU cache. bakeOrGet checks the cache and only calls bakeSticker on a miss.
 * bakeSticker draws the shadow and outline from the hard-edged alpha mask that
 * buildCrispOutlineMask builds, and frees every intermediate bitmap before it returns.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.LruCache
import com.quaririo.zhengdian.data.media.PhotoCompressor
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 贴纸位图 LRU 缓存：解码并烘焙描边+软阴影+贴图内容。
 */
internal object StickerBakeCache {
    /**
     * The budget is in bytes because sizeOf returns allocationByteCount; one 1024x1024 ARGB_8888
     * bitmap costs 4 MiB of it.
     */
    private const val MAX_CACHE_BYTES = 24 * 1024 * 1024
    /**
     * The number of shifted mask copies that form the outline, spaced 360/12 = 30 degrees apart.
     */
    private const val OUTLINE_STEPS = 12

    /** Bakes run off the main thread, on the pool for CPU work. */
    val dispatcher: CoroutineDispatcher = Dispatchers.Default

    private val cache =
        object : LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
            // Each entry is charged at least 1, so even an empty bitmap counts toward the limit.
            override fun sizeOf(key: String, value: Bitmap): Int =
                value.allocationByteCount.coerceAtLeast(1)
        }

    /**
     * A recycled entry is not removed here, only hidden as null, so bakeOrGet bakes again and
     * overwrites it under the same key.
     */
    fun get(key: String): Bitmap? {
        val cached = cache.get(key)
        // 跳过已被回收的缓存位图。
        return cached?.takeIf { !it.isRecycled }
    }

    fun evictAll() = cache.evictAll()

    /** 同步读取 LRU 缓存，未命中时生成烘焙产物并写回。 */
    fun bakeOrGet(
        cacheKey: String,
        file: File,
        targetPx: Int,
        outlinePx: Float,
        outlineColorArgb: Int,
        shadowColorArgb: Int,
        shadowOffsetYPx: Float,
        shadowBlurPx: Float,
    ): Bitmap? {
        get(cacheKey)?.let { return it }
        // A failed bake returns null and is not cached, so the next call tries the file again.
        val bitmap =
            bakeSticker(
                file = file,
                targetPx = targetPx,
                outlinePx = outlinePx,
                outlineColorArgb = outlineColorArgb,
                shadowColorArgb = shadowColorArgb,
                shadowOffsetYPx = shadowOffsetYPx,
                shadowBlurPx = shadowBlurPx,
            ) ?: return null
        // Putting may evict older entries; they are dropped from the map without being recycled.
        cache.put(cacheKey, bitmap)
        return bitmap
    }

    private fun bakeSticker(
        file: File,
        targetPx: Int,
        outlinePx: Float,
        outlineColorArgb: Int,
        shadowColorArgb: Int,
        shadowOffsetYPx: Float,
        shadowBlurPx: Float,
    ): Bitmap? {
        return runCatching {
            // A bounds-only decode reads the size without allocating pixels; an unreadable file
            // leaves outWidth or outHeight non-positive.
            val bounds =
                BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    .also { BitmapFactory.decodeFile(file.absolutePath, it) }
            val srcW = bounds.outWidth
            val srcH = bounds.outHeight
            if (srcW <= 0 || srcH <= 0) return null

            val sample =
                BitmapFactory.Options().apply {
                    inSampleSize = PhotoCompressor.calculateInSampleSize(srcW, srcH, targetPx)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            // The subsampled decode only shrinks memory; exact sizing happens in the scaling step
            // below.
            var bitmap = BitmapFactory.decodeFile(file.absolutePath, sample) ?: return null

            val dimensions = PhotoCompressor.computeTargetDimensions(bitmap.width, bitmap.height, targetPx)
            // Coercing to 1 keeps createScaledBitmap and createBitmap from receiving zero sizes.
            val targetW = dimensions.width.coerceAtLeast(1)
            val targetH = dimensions.height.coerceAtLeast(1)
            var alphaMask: Bitmap? = null
            try {
                if (bitmap.width != targetW || bitmap.height != targetH) {
                    val scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
                    // createScaledBitmap can return the same instance, so the identity check
                    // avoids recycling the bitmap still in use.
                    if (scaled !== bitmap && !bitmap.isRecycled) bitmap.recycle()
                    bitmap = scaled
                }

                // `bitmap` 与 `alphaMask` 在 finally 中统一回收。
                val padding = ceil(outlinePx + shadowBlurPx + shadowOffsetYPx + 2f).toInt().coerceAtLeast(8)
                // The padding leaves room for outline, blur and shadow shift on every side:
                // outlinePx 3, blur 6 and offset 2 give ceil(13) = 13, while all zeros give
                // ceil(2) = 2, raised to 8.
                val outWidth = targetW + padding * 2
                val outHeight = targetH + padding * 2
                val output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
                output.setHasAlpha(true)
                val canvas = Canvas(output)

                val left = padding.toFloat()
                val top = padding.toFloat()
                // Shadow, outline and content all use this rectangle, so the masks line up with
                // the image pixels.
                val dstRect = RectF(left, top, left + targetW, top + targetH)

                // 优先使用高对比硬边轮廓，失败时退回普通 extractAlpha。
                alphaMask = runCatching { buildCrispOutlineMask(bitmap) }.getOrNull()
                    ?: runCatching { bitmap.extractAlpha() }.getOrNull()

                // If both mask attempts fail, only the plain image is drawn.
                alphaMask?.let { mask ->
                    val shadowPaint =
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                            color = shadowColorArgb
                            // BlurMaskFilter rejects a radius of zero or less, hence the 0.5
                            // floor.
                            maskFilter =
                                BlurMaskFilter(
                                    shadowBlurPx.coerceAtLeast(0.5f),
                                    BlurMaskFilter.Blur.NORMAL,
                                )
                        }
                    // The shadow is drawn first so the outline and the image cover it.
                    canvas.save()
                    canvas.translate(0f, shadowOffsetYPx)
                    canvas.drawBitmap(mask, null, dstRect, shadowPaint)
                    canvas.restore()

                    val outlinePaint =
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                            color = outlineColorArgb
                            // SRC_IN paints every covered mask pixel in the outline color.
                            colorFilter = PorterDuffColorFilter(outlineColorArgb, PorterDuff.Mode.SRC_IN)
                        }
                    repeat(OUTLINE_STEPS) { step ->
                        val angle = 2.0 * Math.PI * step / OUTLINE_STEPS
                        // Step 3 gives an angle of pi/2, so dx is about 0 and dy equals outlinePx;
                        // together the copies widen the silhouette by outlinePx.
                        val dx = (cos(angle) * outlinePx).toFloat()
                        val dy = (sin(angle) * outlinePx).toFloat()
                        canvas.save()
                        canvas.translate(dx, dy)
                        canvas.drawBitmap(mask, null, dstRect, outlinePaint)
                        canvas.restore()
                    }
                }

                // The original pixels go on top of the outline.
                canvas.drawBitmap(
                    bitmap,
                    null,
                    dstRect,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )
                output
            } finally {
                alphaMask?.takeIf { !it.isRecycled }?.recycle()
                // At this point bitmap is the scaled copy, since any larger decode was already
                // recycled above.
                if (bitmap.isRecycled.not()) {
                    bitmap.recycle()
                }
            }
        }.getOrNull()
    }

    // 生成贴纸描边用的硬边 alpha 蒙版。
    internal fun buildCrispOutlineMask(subject: Bitmap): Bitmap {
        val width = subject.width
        val height = subject.height
        val pixelCount = width * height
        val pixels = IntArray(pixelCount)
        subject.getPixels(pixels, 0, width, 0, 0, width, height)

        // 按阈值硬化 alpha，颜色统一为白色。
        for (index in 0 until pixelCount) {
            val alpha = (pixels[index] ushr 24) and 0xFF
            // Alpha below 72 becomes 0 and alpha from 140 up becomes 255; between them it ramps
            // linearly, e.g. 100 gives (100-72)*3.75 = 105.
            val hardAlpha = when {
                alpha < 72 -> 0
                alpha < 140 -> (((alpha - 72) * 3.75f).roundToInt()).coerceIn(0, 255)
                else -> 255
            }
            // The color is forced to white because only the alpha channel is kept.
            pixels[index] = (hardAlpha shl 24) or 0x00FFFFFF
        }

        val sharpened = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        sharpened.setHasAlpha(true)
        sharpened.setPixels(pixels, 0, width, 0, 0, width, height)
        return try {
            // extractAlpha returns a new bitmap, so sharpened can be recycled right after.
            sharpened.extractAlpha()
        } finally {
            if (!sharpened.isRecycled) sharpened.recycle()
        }
    }
}
