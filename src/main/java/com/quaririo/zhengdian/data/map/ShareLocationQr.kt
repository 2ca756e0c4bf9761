/*
 * Turns a store location into an Amap marker link, and renders any text as a QR code in three
 * steps: a ZXing bit matrix, then an ARGB pixel array scaled by whole modules, then an Android
 * Bitmap. buildAmapMarkerUrl converts the coordinates through CoordTransform and percent-encodes
 * the name with encodeQueryValue. renderQrBitmap calls renderQrPixels, which calls encodeQrMatrix.
 * A null at any stage (blank payload, non-positive size, failed encoding or failed bitmap
 * creation) is passed back as null rather than thrown. The object keeps no mutable state.
 */
package com.quaririo.zhengdian.data.map

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

object ShareLocationQr {

    /**
     * Default quiet zone. encodeQrMatrix raises any smaller value to 2.
     */
    private const val QR_QUIET_ZONE_MODULES = 2
    /**
     * Upper-case digits used by encodeQueryValue to write each %XX escape.
     */
    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

    /** 应用分享落地页 */
    const val APP_SHARE_URL: String = "https://share.example"

    /** 离线二维码默认墨色 */
    const val DEFAULT_INK_COLOR: Int = 0xFF382C20.toInt()

    /** 默认二维码底色：Ivory（0xFFFFFDF9） */
    const val IVORY_BG_COLOR: Int = 0xFFFFFDF9.toInt()

    /** 日间二维码墨色 */
    const val DAY_QR_INK_COLOR: Int = 0xFF2E241B.toInt()

    /** 夜间二维码底色 */
    const val NIGHT_BG_COLOR: Int = 0xFFF5EFE4.toInt()

    /** 夜间二维码墨色 */
    const val NIGHT_QR_INK_COLOR: Int = 0xFF241B14.toInt()

    /**
     * pixels is row-major with width * height entries, where width = matrixWidth * moduleSizePx
     * and height = matrixHeight * moduleSizePx.
     */
    data class QrPixelBuffer(
        val width: Int,
        val height: Int,
        val moduleSizePx: Int,
        val matrixWidth: Int,
        val matrixHeight: Int,
        val pixels: IntArray,
    )

    /**
     * 生成高德「点标注」协议 URL：`https://uri.amap.com/marker`
     * - `position` 为经纬度，顺序为 **经度,纬度**
     * - `name` 为门店名，为空时回退为 [fallbackTitle]
     * - 坐标经 **WGS84 → GCJ-02** 转换为高德适用坐标系（`coordinate=gaode`）
     *
     * 任一坐标无效时返回 `null`。
     */
    fun buildAmapMarkerUrl(
        latitude: Double?,
        longitude: Double?,
        store: String?,
        fallbackTitle: String,
    ): String? {
        if (!CoordTransform.isValidCoordinate(latitude, longitude)) return null
        val (latGcj, lngGcj) = CoordTransform.wgs84ToGcj02(latitude!!, longitude!!)
        // Locale.US keeps the dot as the decimal separator, and longitude comes first. For
        // example, lng 116.397428 and lat 39.90923 give "116.39743,39.90923".
        val position = String.format(Locale.US, "%.5f,%.5f", lngGcj, latGcj)
        // A null or blank store falls back to the trimmed fallbackTitle. If that is also blank,
        // the name parameter ends up empty.
        val name = store?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackTitle.trim()
        val nameEnc = encodeQueryValue(name)
        return "https://uri.amap.com/marker?position=$position&name=$nameEnc&coordinate=gaode"
    }

    /** 对查询参数值做 UTF-8 百分号编码，非保留字符原样保留 */
    internal fun encodeQueryValue(value: String): String {
        if (value.isEmpty()) return ""
        val bytes = value.toByteArray(Charsets.UTF_8)
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking maps the signed byte to 0..255. For example, byte -28 becomes 228 (0xE4) and
            // is written "%E4". Every byte of a non-ASCII character is 0x80 or higher, so it is
            // always escaped, and a space becomes %20.
            val u = b.toInt() and 0xFF
            val unreserved =
                (u in 'A'.code..'Z'.code) ||
                    (u in 'a'.code..'z'.code) ||
                    (u in '0'.code..'9'.code) ||
                    u == '-'.code ||
                    u == '.'.code ||
                    u == '_'.code ||
                    u == '~'.code
            if (unreserved) {
                sb.append(u.toChar())
            } else {
                sb.append('%')
                // The high nibble is written first, then the low nibble.
                sb.append(HEX_CHARS[u ushr 4])
                sb.append(HEX_CHARS[u and 0xF])
            }
        }
        return sb.toString()
    }

    internal fun encodeQrMatrix(payload: String, quietZoneModules: Int = QR_QUIET_ZONE_MODULES): BitMatrix? {
        if (payload.isBlank()) return null
        val hints: Map<EncodeHintType, Any> = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to quietZoneModules.coerceAtLeast(2),
        )
        return runCatching {
            // Width and height of 0 ask ZXing for its minimal size, so each matrix cell is one
            // module. runCatching turns encoding exceptions, such as an over-long payload, into
            // null.
            QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints)
        }.getOrNull()
    }

    /**
     * @param payload ZXing 可编码的字符串（见 [encodeQrMatrix]）
     * @return 二维码像素缓冲；尺寸无效或内容不可编码时返回 null
     */
    internal fun renderQrPixels(
        payload: String,
        targetSizePx: Int,
        inkColor: Int = DEFAULT_INK_COLOR,
        bgColor: Int = IVORY_BG_COLOR,
        quietZoneModules: Int = QR_QUIET_ZONE_MODULES,
    ): QrPixelBuffer? {
        if (targetSizePx <= 0) return null
        val matrix = encodeQrMatrix(payload, quietZoneModules) ?: return null
        val mw = matrix.width
        val mh = matrix.height
        if (mw <= 0 || mh <= 0) return null

        // Integer division floors, so the output can fall short of the target. Target 300 with a
        // 25-cell matrix gives 12 px per module and 300 px; a 29-cell matrix gives 10 px and 290
        // px. If the target is smaller than the matrix, the module size is forced to 1 and the
        // image is larger than the target.
        val moduleSize = (targetSizePx / maxOf(mw, mh)).coerceAtLeast(1)
        val width = mw * moduleSize
        val height = mh * moduleSize
        val pixels = IntArray(width * height)

        // The background is filled first so the loop below only paints dark modules.
        for (i in pixels.indices) {
            pixels[i] = bgColor
        }

        for (my in 0 until mh) {
            val baseY = my * moduleSize
            for (mx in 0 until mw) {
                // A true cell in the BitMatrix marks a dark module, which is painted as a
                // moduleSize square.
                if (!matrix[mx, my]) continue
                val baseX = mx * moduleSize
                for (dy in 0 until moduleSize) {
                    val rowStart = (baseY + dy) * width + baseX
                    for (dx in 0 until moduleSize) {
                        pixels[rowStart + dx] = inkColor
                    }
                }
            }
        }

        return QrPixelBuffer(
            width = width,
            height = height,
            moduleSizePx = moduleSize,
            matrixWidth = mw,
            matrixHeight = mh,
            pixels = pixels,
        )
    }

    fun renderQrBitmap(
        payload: String,
        targetSizePx: Int,
        inkColor: Int = DEFAULT_INK_COLOR,
        bgColor: Int = IVORY_BG_COLOR,
        quietZoneModules: Int = QR_QUIET_ZONE_MODULES,
    ): Bitmap? {
        val buffer = renderQrPixels(
            payload = payload,
            targetSizePx = targetSizePx,
            inkColor = inkColor,
            bgColor = bgColor,
            quietZoneModules = quietZoneModules,
        ) ?: return null
        // ARGB_8888 matches the packed ARGB ints in the buffer. Any failure in createBitmap yields
        // null.
        return runCatching {
            Bitmap.createBitmap(
                buffer.pixels,
                buffer.width,
                buffer.height,
                Bitmap.Config.ARGB_8888,
            )
        }.getOrNull()
    }
}
