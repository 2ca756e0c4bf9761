/*
 * Holds the app's visual and font constants as plain values in nested objects: colors as
 * 0xAARRGGBB Longs, sizes as dp Floats, opacities as fractions from 0 to 1, and font metadata as
 * strings. Nothing is computed here. LightColors and DarkColors declare the same field names, so
 * the two sets line up one for one.
 */
package com.quaririo.zhengdian.ui.theme

/**
 * 所有 hex 都按 Compose Color(Long) 表达：0xAARRGGBB。
 */
object ZhengdianTokens {

  // ── 胶带四色 ──
  val TAPES_ARGB: List<Long> = listOf(
      0xFF9CA98B,
      0xFFE0B25A,
      0xFFCD8A86,
      0xFFC97A52,
  )

  /**
   * Each cup tone holds its light and dark variants together. Border color and border alpha are
   * separate fields, and every border color here has an FF alpha byte, so the Float sets the
   * border's real opacity.
   */
  data class CupToneSpec(
      val lightPaperArgb: Long,
      val darkPaperArgb: Long,
      val lightInkArgb: Long,
      val darkInkArgb: Long,
      val lightBorderArgb: Long,
      val lightBorderAlpha: Float,
      val darkBorderArgb: Long,
      val darkBorderAlpha: Float,
  )

  // ── 杯纸色调 ──
  object CupPaper {
    // These opacities are shared by every tone rather than stored per tone.
    const val SPEC_FILL_OPACITY = 0.05f
    const val SPEC_BORDER_OPACITY = 0.32f
    const val DIVIDER_OPACITY = 0.14f
    const val DIM_OPACITY = 0.68f
    const val MODE_BADGE_BG_OPACITY = 0.84f

    val CREAM = CupToneSpec(0xFFF7F1E4, 0xFF382E24, 0xFF382C20, 0xFFF0E6D6, 0xFF382C20, 0.09f, 0xFFF0E6D6, 0.10f)
    val KRAFT = CupToneSpec(0xFFD4B288, 0xFF4A3726, 0xFF2A1F16, 0xFFF0E6D6, 0xFF382C20, 0.09f, 0xFFF0E6D6, 0.10f)
    val ICE_BLUE = CupToneSpec(0xFFC8DEF0, 0xFF243444, 0xFF2C2722, 0xFFF0E6D6, 0xFF382C20, 0.09f, 0xFFF0E6D6, 0.10f)
    // INDIGO is the only tone whose light border differs: 0xFFFFFFFF at 0.22, instead of the
    // shared 0xFF382C20 at 0.09. Its dark border alpha is also 0.12 rather than 0.10.
    val INDIGO = CupToneSpec(0xFF2B4170, 0xFF223154, 0xFFF5EFE4, 0xFFF0E6D6, 0xFFFFFFFF, 0.22f, 0xFFF0E6D6, 0.12f)
    val SAGE_GREEN = CupToneSpec(0xFFD6E3BF, 0xFF2A3628, 0xFF2E3324, 0xFFF0E6D6, 0xFF382C20, 0.09f, 0xFFF0E6D6, 0.10f)
    val OAT_YELLOW = CupToneSpec(0xFFF3E8B5, 0xFF3D3422, 0xFF382C20, 0xFFF0E6D6, 0xFF382C20, 0.09f, 0xFFF0E6D6, 0.10f)
    val BLUSH_PINK = CupToneSpec(0xFFEDD4CE, 0xFF3F2B28, 0xFF382C20, 0xFFF0E6D6, 0xFF382C20, 0.09f, 0xFFF0E6D6, 0.10f)
  }

  // ── 圆角 ──
  object Radii {
    const val CARD_DP = 16f
    const val CARD_LARGE_DP = 18f
    const val CELL_DP = 12f
    const val CHIP_DP = 8f
    /**
     * This is the same 1.5 as Tape.CORNER_RADIUS_DP, so the two fields must be changed together.
     */
    const val TAPE_DP = 1.5f
    const val PICKER_HEAVY_DP = 14f
    const val PICKER_LIGHT_DP = 12f
  }

  object PaperGrain {
    const val OPACITY = 0.05f
    /**
     * With a 13 dp step and 1.2 dp dots, neighbouring dots are 11.8 dp apart at their edges.
     */
    const val STEP_DP = 13f
    const val DOT_DIAMETER_DP = 1.2f
    const val DOT_OFFSET_DP = 1.0f
  }

  object Tape {
    const val ASPECT_RATIO = 0.32f
    const val OPACITY = 0.62f
    const val CORNER_RADIUS_DP = 1.5f
    const val DEFAULT_ANGLE = -12f
  }

  /** 浅色 paper 美学 token。 */
  object LightColors {
    const val PAPER = 0xFFEFE3CC
    const val INK = 0xFF382C20
    const val INK_DIM = 0xFF8A7A63
    const val INK_FAINT = 0xFFB1A488
    const val LINE = 0xFFDCCDB0
    const val POLAROID = 0xFFF4F1EA
    const val POLAROID_INK = 0xFF382C20
    const val CARD = 0xFFFBF4E6
    const val ON_ACCENT = 0xFFFBF4E6
    const val CELL = 0xFFE7DAC0
    const val BORDER = 0xFFFBF7EE
    const val ACCENT = 0xFFD9722E
    const val GRAIN = 0xFF6E4A22

    /**
     * The shadow color stays opaque and its alpha is kept separately: 0.16 here against 0.36 in
     * dark mode.
     */
    const val SOFT_SHADOW_RGB = 0xFF2A1C10
    const val SOFT_SHADOW_ALPHA = 0.16f
  }

  /** 暗色模式的 paper token。 */
  object DarkColors {
    const val PAPER = 0xFF1F1812
    const val INK = 0xFFF0E6D6
    const val INK_DIM = 0xFFA8967D
    const val INK_FAINT = 0xFF7E6E58
    const val LINE = 0xFF3A2E22
    const val POLAROID = 0xFFE8E2D2
    const val POLAROID_INK = 0xFF2A1F16
    const val CARD = 0xFF30261D
    const val ON_ACCENT = 0xFF1F1812
    const val CELL = 0xFF3A2E22
    const val BORDER = 0xFFF0E9DA
    const val ACCENT = 0xFFE8915A
    const val GRAIN = 0xFFFFF0D2

    const val SOFT_SHADOW_RGB = 0xFF0C0704
    const val SOFT_SHADOW_ALPHA = 0.36f
  }

  object Fonts {
    const val DEFAULT_ID = "notoserif"
    const val DEFAULT_DISPLAY_NAME = "思源宋体"
    const val DEFAULT_BUNDLED_FILENAME = "NotoSerifSC-SemiBold.ttf"
    const val DEFAULT_POSTSCRIPT_NAME = "NotoSerifSC-SemiBold"
    const val DEFAULT_DELIVERY = "bundled"

    /**
     * The on-demand font has a primary URL and a fallback URL, while the bundled default has only
     * a filename.
     */
    const val ON_DEMAND_ID = "wenkai"
    const val ON_DEMAND_DISPLAY_NAME = "霞鹜文楷"
    const val ON_DEMAND_POSTSCRIPT_NAME = "LXGWWenKaiScreen"
    const val ON_DEMAND_FORMAT = "ttf"
    const val ON_DEMAND_DELIVERY = "remote"
    const val ON_DEMAND_REMOTE_URL = "https://fonts-cdn.example/fonts/LXGWWenKaiScreen.ttf"
    const val ON_DEMAND_FALLBACK_URL = "https://fonts-mirror.example/fonts/LXGWWenKaiScreen.ttf"
    const val ON_DEMAND_FILENAME = "LXGWWenKaiScreen.ttf"
    /**
     * 100L * 1024L is 102,400 bytes, and the L suffixes keep the product a Long.
     */
    const val ON_DEMAND_MIN_VALID_BYTES = 100L * 1024L
  }
}
