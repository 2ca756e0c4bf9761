/*
 * Holds fixed ARGB colors for poster drawing, mostly as day and night pairs, so a renderer
 * switches theme by picking the matching constant. Each hex literal is too large for Int, so
 * Kotlin reads it as a Long; .toInt() keeps the low 32 bits, which gives the signed ARGB Int that
 * Android color APIs take.
 */
package com.quaririo.zhengdian.ui.screens

/**
 * 海报渲染用的原始 ARGB 调色板，纯常量。
 */
@Suppress("MagicNumber")
internal object PosterPalette {
    // 日间（Light）
    const val DAY_PAPER = 0xFFFAF3E6.toInt()
    const val DAY_INK = 0xFF2B2118.toInt()
    const val DAY_DIM = 0xFF7D6D5D.toInt()
    const val DAY_FAINT = 0xFFB1A488.toInt()
    const val DAY_LINE = 0xFFE2D4BC.toInt()
    const val DAY_CELL = 0xFFEFE3CC.toInt()
    const val DAY_STAGE = 0xFFF2E7D3.toInt()
    const val DAY_STAGE_ALT = 0xFFEFE4CE.toInt()
    const val DAY_ACCENT = 0xFFD96B2B.toInt()
    /**
     * Same value as DAY_PAPER, so content drawn on the accent takes the page color.
     */
    const val DAY_ON_ACCENT = 0xFFFAF3E6.toInt()
    // 票据纸面
    const val DAY_RECEIPT_PAPER = 0xFFFCF8F0.toInt() // 米白暖纸
    // 夜间（Dark）
    const val NIGHT_PAPER = 0xFF1C1815.toInt()
    const val NIGHT_INK = 0xFFF4ECE1.toInt()
    const val NIGHT_DIM = 0xFF9E8F80.toInt()
    const val NIGHT_FAINT = 0xFF6E6154.toInt()
    const val NIGHT_LINE = 0xFF34291F.toInt()
    const val NIGHT_CELL = 0xFF2A221B.toInt()
    const val NIGHT_STAGE = 0xFF27211C.toInt()
    const val NIGHT_STAGE_ALT = 0xFF241E1A.toInt()
    const val NIGHT_ACCENT = 0xFFE57A3C.toInt()
    /**
     * Same value as NIGHT_PAPER, which mirrors the day pairing of on-accent with paper.
     */
    const val NIGHT_ON_ACCENT = 0xFF1C1815.toInt()
    const val NIGHT_QR_PAD = 0xFFF5EFE6.toInt()      // 夜间模式下 QR 码的浅色边距
    // 夜间票据纸面
    const val NIGHT_RECEIPT_PAPER = 0xFF221D19.toInt()
    // 极简卡专用：日/夜卡片底色
    const val MONO_CARD_DAY = 0xFFFFFDF9.toInt()
    /**
     * Same value as NIGHT_CELL, while the day card has its own lighter tone.
     */
    const val MONO_CARD_NIGHT = 0xFF2A221B.toInt()
    // 贴纸描边：日/夜
    const val STICKER_BORDER_DAY = 0xFFFFFDF8.toInt()
    const val STICKER_BORDER_NIGHT = 0xFFF0E9DA.toInt()
}
