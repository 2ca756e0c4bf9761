/*
 * Reads QR codes from cup-sticker images and maps their text to a PickupBrand. The byte, file and
 * bitmap entry points all converge on detectBrand. It makes a software ARGB copy when needed,
 * scales the longest edge down to MAX_DECODE_EDGE and passes the pixel array to the ZXing stage.
 * That stage uses a HybridBinarizer first and adds a GlobalHistogramBinarizer pass only when
 * PickupCode.resolveBrand finds no brand. No mutable state is shared, and every bitmap created
 * here is recycled before returning, while the caller's bitmap is left untouched.
 */
package com.quaririo.zhengdian.data.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import com.quaririo.zhengdian.data.media.PhotoCompressor
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 对杯贴图片做 QR 解码（ZXing），识别品牌。 */
object CupStickerQrBrandDetector {
    /**
     * Cap on the longest edge, in pixels, of the image handed to ZXing; used both for decode-time
     * sampling and for the later scaling.
     */
    const val MAX_DECODE_EDGE = 960

    /**
     * Read-only hints shared by every reader: QR only, payloads read as UTF-8, and TRY_HARDER for
     * a slower, more thorough search.
     */
    private val decodeHints = mapOf<DecodeHintType, Any>(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
        DecodeHintType.TRY_HARDER to true,
    )

    /**
     * Keeps the aspect ratio while fitting the longest edge into maxEdge, e.g. 4000x3000 gives
     * scale 0.24 and so 960x720; images already within the cap come back unchanged.
     */
    internal fun computeDownsampleDimensions(width: Int, height: Int, maxEdge: Int = MAX_DECODE_EDGE): Pair<Int, Int> {
        // Any non-positive input yields 0 to 0, which detectBrand treats as "give up".
        if (width <= 0 || height <= 0 || maxEdge <= 0) return 0 to 0
        val maxDim = maxOf(width, height)
        if (maxDim <= maxEdge) return width to height
        val scale = maxEdge.toDouble() / maxDim.toDouble()
        // Each side is clamped to at least 1 so that extreme ratios such as 10000x5 (0.48 rounds
        // to 0) still give a valid bitmap size.
        val w = (width * scale).roundToInt().coerceAtLeast(1)
        val h = (height * scale).roundToInt().coerceAtLeast(1)
        return w to h
    }

    /**
     * Returns trimmed, non-empty payloads in the order found; an empty list means no QR code was
     * read.
     */
    internal fun decodeQrPayloadsFromPixels(pixels: IntArray, width: Int, height: Int): List<String> {
        // Rejects arrays too short for the stated size before ZXing can index past their end.
        if (width <= 0 || height <= 0 || pixels.size < width * height) return emptyList()
        val source = RGBLuminanceSource(width, height, pixels)
        val hybridPayloads = decodeWithBinarizer(BinaryBitmap(HybridBinarizer(source)))
        // If the hybrid result already resolves a brand, the costlier histogram pass is skipped.
        if (PickupCode.resolveBrand(null, hybridPayloads) != null) return hybridPayloads

        // HybridBinarizer 结果无法识别品牌时，再用 GlobalHistogramBinarizer 补充
        val histogramPayloads = decodeWithBinarizer(BinaryBitmap(GlobalHistogramBinarizer(source)))
        // Merges the two lists with hybrid payloads first; distinct drops codes that both
        // binarizers read.
        return when {
            hybridPayloads.isEmpty() -> histogramPayloads
            histogramPayloads.isEmpty() -> hybridPayloads
            else -> (hybridPayloads + histogramPayloads).distinct()
        }
    }

    internal fun detectBrandFromPixels(pixels: IntArray, width: Int, height: Int): PickupBrand? =
        PickupCode.resolveBrand(null, decodeQrPayloadsFromPixels(pixels, width, height))

    /**
     * Returns null on a recycled or empty bitmap and on any failure, because every Throwable below
     * is caught.
     */
    fun detectBrand(bitmap: Bitmap): PickupBrand? {
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return null

        val softwareBitmap = runCatching {
            // Hardware bitmaps cannot serve getPixels, so they are copied into ARGB_8888 first; a
            // failed copy ends with null.
            if (bitmap.config == Bitmap.Config.HARDWARE) {
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                bitmap
            }
        }.getOrNull() ?: return null

        // Tracks only a scaled bitmap created here, so that finally recycles neither the caller's
        // bitmap nor the software copy twice.
        var working: Bitmap? = null
        return try {
            val (targetW, targetH) = computeDownsampleDimensions(softwareBitmap.width, softwareBitmap.height)
            if (targetW <= 0 || targetH <= 0) return null
            val scaled = if (targetW == softwareBitmap.width && targetH == softwareBitmap.height) {
                softwareBitmap
            } else {
                Bitmap.createScaledBitmap(softwareBitmap, targetW, targetH, true)
                    .also { working = it }
            }
            val w = scaled.width
            val h = scaled.height
            if (w <= 0 || h <= 0) return null
            val pixels = IntArray(w * h)
            scaled.getPixels(pixels, 0, w, 0, 0, w, h)
            detectBrandFromPixels(pixels, w, h)
        } catch (_: Throwable) {
            null
        } finally {
            // Runs on the early returns as well, freeing only the intermediate bitmaps this method
            // made.
            working?.let { scaledCopy ->
                if (scaledCopy !== softwareBitmap && !scaledCopy.isRecycled) {
                    scaledCopy.recycle()
                }
            }
            if (softwareBitmap !== bitmap && !softwareBitmap.isRecycled) {
                softwareBitmap.recycle()
            }
        }
    }

    /**
     * Moves the CPU-bound decoding off the caller's thread.
     */
    suspend fun detectBrandAsync(bitmap: Bitmap): PickupBrand? =
        withContext(Dispatchers.Default) { detectBrand(bitmap) }

    /**
     * Decodes at reduced size before detection; detectBrand may still scale the result down
     * further to MAX_DECODE_EDGE.
     */
    suspend fun detectBrandFromJpegBytes(jpegBytes: ByteArray): PickupBrand? {
        if (jpegBytes.isEmpty()) return null
        return withContext(Dispatchers.Default) {
            val bitmap = decodeDownsampledByteArray(jpegBytes, MAX_DECODE_EDGE) ?: return@withContext null
            try {
                detectBrand(bitmap)
            } finally {
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    suspend fun detectBrandFromFile(sourceFile: File): PickupBrand? {
        if (!sourceFile.isFile) return null
        // Runs on the IO dispatcher because file reading and bitmap decoding both happen inside
        // this block.
        return withContext(Dispatchers.IO) {
            val bitmap = decodeDownsampledFile(sourceFile, MAX_DECODE_EDGE) ?: return@withContext null
            try {
                detectBrand(bitmap)
            } finally {
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    /**
     * Multi-reader first, so that several codes on one sticker are all returned; ZXing's not-found
     * exception becomes an empty result.
     */
    private fun decodeWithBinarizer(binaryBitmap: BinaryBitmap): List<String> {
        val multiResults = runCatching {
            QRCodeMultiReader().decodeMultiple(binaryBitmap, decodeHints)
        }.getOrNull()?.mapNotNull { result ->
            result.text?.trim()?.takeIf { it.isNotEmpty() }
        }.orEmpty()
        if (multiResults.isNotEmpty()) return multiResults.distinct()

        // Single-code reader used as a fallback when the multi-reader finds nothing.
        return listOfNotNull(
            runCatching {
                QRCodeReader().decode(binaryBitmap, decodeHints)?.text?.trim()?.takeIf { it.isNotEmpty() }
            }.getOrNull(),
        )
    }

    /**
     * Two passes: a bounds-only decode reads the size, then a sampled full decode uses it.
     */
    private fun decodeDownsampledByteArray(bytes: ByteArray, maxEdge: Int): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Non-positive bounds mean the bytes are not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inSampleSize = PhotoCompressor.calculateInSampleSize(
                        bounds.outWidth,
                        bounds.outHeight,
                        maxEdge,
                    )
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        }.getOrNull()
    }

    /**
     * Same two-pass decode as decodeDownsampledByteArray, reading from the file path instead.
     */
    private fun decodeDownsampledFile(sourceFile: File, maxEdge: Int): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            BitmapFactory.decodeFile(
                sourceFile.absolutePath,
                BitmapFactory.Options().apply {
                    inSampleSize = PhotoCompressor.calculateInSampleSize(
                        bounds.outWidth,
                        bounds.outHeight,
                        maxEdge,
                    )
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        }.getOrNull()
    }
}
