/*
 * Holds packed ARGB color constants for day and night share cards, plus helpers that replace a
 * color's alpha channel. Each hex literal is converted with toInt because values above 0x7FFFFFFF
 * are Long literals in Kotlin.
 */
package com.quaririo.zhengdian.ui.screens

import kotlin.math.roundToInt

object SharePalette {
  // 白天主题
  const val PAPER_WARM = 0xFFEFE3CC.toInt()
  const val INK = 0xFF382C20.toInt()
  const val INK_DIM = 0xFF8A7A63.toInt()
  const val INK_FAINT = 0xFFB1A488.toInt()

  const val ACCENT = 0xFFD9722E.toInt()
  const val ACCENT_DARK = 0xFFE8915A.toInt()

  const val RECEIPT_PAPER = 0xFFF8F5EE.toInt()

  // 夜间主题
  const val DARK_PAPER = 0xFF1F1812.toInt()
  const val DARK_STAGE = 0xFF2C221A.toInt()

  const val DARK_INK = 0xFFF0E6D6.toInt()
  const val DARK_DIM = 0xFFA8967D.toInt()
  const val DARK_FAINT = 0xFF7E6E58.toInt()

  const val DARK_NOTE = 0xFFCBBBA6.toInt()

  const val STICKER_BORDER_LIGHT = 0xFFFBF7EE.toInt()
  const val STICKER_BORDER_DARK = 0xFFF0E9DA.toInt()

  const val TAPE_MUSTARD = 0xFFE0B25A.toInt()
  const val TAPE_SAGE = 0xFF9CA98B.toInt()

  const val POLAROID_IVORY = 0xFFFFFDF9.toInt()
  const val POLAROID_WINDOW = 0xFFF4EFE4.toInt()
  const val POLAROID_NIGHT_PAPER = 0xFF251D17.toInt()
  const val POLAROID_NIGHT_WINDOW = 0xFF1B1510.toInt()

  const val FILM_DAY_STAGE = 0xFFE8DEC9.toInt()
  const val FILM_DAY_PAPER = 0xFFF4ECE0.toInt()
  const val QR_NIGHT_PAPER = 0xFFF5EFE4.toInt()
  const val RECEIPT_NIGHT_PAPER = 0xFF231B15.toInt()
  const val NIGHT_CARD_INNER = 0xFF2E241C.toInt()

  const val CUP_TICKET_PAPER = 0xFFFAF9F5.toInt()

  /**
   * This is not const because it is computed at init: 0.14 × 255 = 35.7, which rounds to an alpha
   * of 36 over the INK RGB.
   */
  val DAY_CARD_BORDER = INK.withAlpha(0.14f)

  /** Two-argument form of [withAlpha] for callers outside this object. */
  @JvmName("withAlphaOf")
  fun withAlpha(color: Int, alpha: Float): Int = color.withAlpha(alpha)

  /**
   * Clamps alpha to 0..1 and scales it to 0..255 with round-half-up. For example, 0.5 gives 128
   * and 1.5 clamps to 255. The receiver's RGB bits are kept and any existing alpha is discarded.
   */
  fun Int.withAlpha(alpha: Float): Int {
    val a = (alpha.coerceIn(0f, 1f) * 255).roundToInt().coerceIn(0, 255)
    return (a shl 24) or (this and 0x00FF_FFFF)
  }
}
