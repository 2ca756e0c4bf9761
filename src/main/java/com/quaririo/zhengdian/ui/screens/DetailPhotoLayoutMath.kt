/*
 * Stateless helpers for the detail page. fitSizeWithinBounds fits an aspect ratio into a box, and
 * fitStickerThumbSize clamps extreme ratios and then delegates to it. Two formatters build the
 * date-time text and the pickup summary line.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.PickupCode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** 详情页照片区布局与文案计算。 */
object DetailPhotoLayoutMath {
    /**
     * 在 [maxWidth]×[maxHeight] 内按 [aspectRatio] 等比缩放；比例无效时按 4:3。
     * 先尝试高度顶满，宽度超出时改为宽度顶满。
     */
    fun fitSizeWithinBounds(
        aspectRatio: Float,
        maxWidth: Float,
        maxHeight: Float,
    ): Pair<Float, Float> {
        // Bounds are floored at 1 so a zero or negative box still yields a positive size.
        val mw = maxWidth.coerceAtLeast(1f)
        val mh = maxHeight.coerceAtLeast(1f)
        val ar =
            aspectRatio.takeIf { it.isFinite() && it > 0.05f } ?: 4f / 3f
        val widthIfHeightFull = mh * ar
        // Example: ratio 2 in 100×80 gives width 160, too wide, so the result is (100, 50); ratio
        // 0.5 gives (40, 80).
        return if (widthIfHeightFull <= mw) {
            Pair(widthIfHeightFull, mh)
        } else {
            Pair(mw, mw / ar)
        }
    }

    private const val STICKER_MIN_ASPECT = 0.48f

    private const val STICKER_MAX_ASPECT = 1.6f

    /**
     * 缩略图：按原始宽高比缩放，只压极端比例（[STICKER_MIN_ASPECT]..[STICKER_MAX_ASPECT]）。
     * 正方形原图仍为 1：1。
     */
    fun fitStickerThumbSize(
        rawAspectRatio: Float?,
        maxWidth: Float = 52f,
        maxHeight: Float = 44f,
    ): Pair<Float, Float> {
        val ar = rawAspectRatio?.takeIf { it.isFinite() && it > 0f } ?: 0.84210527f
        // Example: ratio 3 clamps to 1.6; in 52×44, 44×1.6 = 70.4 exceeds 52, so the size is (52,
        // 32.5).
        val clamped = ar.coerceIn(STICKER_MIN_ASPECT, STICKER_MAX_ASPECT)
        return fitSizeWithinBounds(clamped, maxWidth, maxHeight)
    }

    /**
     * Uses a medium date plus a short time, in the given locale and zone, which default to the
     * device's.
     */
    fun formatDetailDateTime(
        epochMillis: Long,
        locale: Locale = Locale.getDefault(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String =
        Instant.ofEpochMilli(epochMillis)
            .atZone(zoneId)
            .format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(locale),
            )

    /**
     * 将取件码、品牌、模式、取件说明拼成一行紧凑文案（跳过空段，以 “ · ” 分隔），全为空时返回 null。
     * 能解析出墙号的取件码前加 `#`，其余原样输出。
     */
    fun buildPickupSummaryText(
        pickupCode: String?,
        brandLabel: String?,
        modeLabel: String?,
        pickupSpec: String?,
    ): String? {
        val parts = mutableListOf<String>()
        // Each part is trimmed before use, so blank input is skipped and the code is checked and
        // printed without padding.
        pickupCode?.trim()?.takeIf { it.isNotEmpty() }?.let { code ->
            val wall = PickupCode.wallNumber(code)
            parts.add(if (wall != null) "#$code" else code)
        }
        brandLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        modeLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        pickupSpec?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        // Example: code "A12" for which wallNumber finds a wall, brand " Tea ", no mode and a
        // blank spec give "#A12 · Tea".
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }
}
