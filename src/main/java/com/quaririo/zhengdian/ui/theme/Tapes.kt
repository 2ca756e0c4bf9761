/*
 * Tape colours from token ARGB values; at wraps any index, negatives included.
 */
package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.graphics.Color

object Tapes {
    val palette: List<Color> = ZhengdianTokens.TAPES_ARGB.map(::Color)

    fun at(index: Int): Color {
        return palette[index.mod(palette.size)]
    }
}
