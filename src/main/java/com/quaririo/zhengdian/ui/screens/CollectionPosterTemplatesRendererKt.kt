/*
 * Converts a Compose Color to a packed 32-bit ARGB integer.
 */
@file:JvmName("CollectionPosterTemplatesRendererKt")

package com.quaririo.zhengdian.ui.screens

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * 将颜色的各通道四舍五入并限制在 0..255 后打包为 ARGB 整数。
 */
internal fun Color.toArgbInt(): Int {
    // Each channel is scaled to 0..255 and rounded, for example alpha 0.5 gives 127.5, which
    // rounds to 128 (0x80).
    val a = (alpha * 255).roundToInt().coerceIn(0, 255)
    val r = (red * 255).roundToInt().coerceIn(0, 255)
    val g = (green * 255).roundToInt().coerceIn(0, 255)
    val b = (blue * 255).roundToInt().coerceIn(0, 255)
    // Alpha fills the top byte, so opaque colours come out as negative Int values.
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}
