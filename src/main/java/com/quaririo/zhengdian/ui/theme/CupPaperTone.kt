/*
 * Each tone wraps a ZhengdianTokens.CupToneSpec and turns it into a light or dark CupPaperPalette.
 * A tone can be picked from all entries by an integer seed, or from a per-brand pool by hashing an
 * entry id, so the same id and brand always give the same tone. Brand badge colors come from a
 * separate ARGB table, and a null brand is treated as OTHER everywhere.
 */
package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.graphics.Color

import com.quaririo.zhengdian.domain.PickupBrand

enum class CupPaperTone(
    private val spec: ZhengdianTokens.CupToneSpec,
) {
    CREAM(ZhengdianTokens.CupPaper.CREAM),
    KRAFT(ZhengdianTokens.CupPaper.KRAFT),
    ICE_BLUE(ZhengdianTokens.CupPaper.ICE_BLUE),
    INDIGO(ZhengdianTokens.CupPaper.INDIGO),
    SAGE_GREEN(ZhengdianTokens.CupPaper.SAGE_GREEN),
    OAT_YELLOW(ZhengdianTokens.CupPaper.OAT_YELLOW),
    BLUSH_PINK(ZhengdianTokens.CupPaper.BLUSH_PINK);

    /**
     * Paper and ink keep whatever alpha their ARGB ints carry, while the border's alpha is
     * replaced by the spec's own border alpha.
     */
    fun palette(darkTheme: Boolean): CupPaperPalette =
        if (!darkTheme) {
            CupPaperPalette(
                paper = Color(spec.lightPaperArgb),
                ink = Color(spec.lightInkArgb),
                cardBorder = Color(spec.lightBorderArgb).copy(alpha = spec.lightBorderAlpha),
            )
        } else {
            CupPaperPalette(
                paper = Color(spec.darkPaperArgb),
                ink = Color(spec.darkInkArgb),
                cardBorder = Color(spec.darkBorderArgb).copy(alpha = spec.darkBorderAlpha),
            )
        }

    companion object {
        fun forSeed(seed: Int): CupPaperTone {
            val tones = entries
            // floorMod keeps negative seeds in range. With seven tones, seed -1 gives index 6
            // (BLUSH_PINK) and seed 9 gives index 2 (ICE_BLUE).
            return tones[Math.floorMod(seed, tones.size)]
        }

        /** 品牌徽章色（各品牌独立于壁纸池） */
        fun brandBadgeArgb(brand: PickupBrand?, darkTheme: Boolean): Int {
            // Both when expressions must be exhaustive, so a new PickupBrand constant will not
            // compile until each table gets a color.
            val light = when (brand) {
                PickupBrand.LUCKIN -> 0xFF2B4170.toInt()
                PickupBrand.COTTI -> 0xFF9E4433.toInt()
                PickupBrand.STARBUCKS -> 0xFF2F6349.toInt()
                PickupBrand.HEYTEA -> 0xFF382C20.toInt()
                PickupBrand.MIXUE -> 0xFFB84239.toInt()
                PickupBrand.CHAGEE -> 0xFFA8463A.toInt()
                PickupBrand.GOODME -> 0xFF5D7A5B.toInt()
                PickupBrand.CHABAIDAO -> 0xFF335C81.toInt()
                PickupBrand.NAYUKI -> 0xFF7A9468.toInt()
                PickupBrand.MANNER -> 0xFF382C20.toInt()
                PickupBrand.OTHER, null -> 0xFFC97A52.toInt()
            }.toLong()
            val dark = when (brand) {
                PickupBrand.LUCKIN -> 0xFF3D5B99.toInt()
                PickupBrand.COTTI -> 0xFFB55846.toInt()
                PickupBrand.STARBUCKS -> 0xFF3F7D5E.toInt()
                PickupBrand.HEYTEA -> 0xFF524234.toInt()
                PickupBrand.MIXUE -> 0xFFC9564D.toInt()
                PickupBrand.CHAGEE -> 0xFFBC5B4F.toInt()
                PickupBrand.GOODME -> 0xFF6F8F6D.toInt()
                PickupBrand.CHABAIDAO -> 0xFF4776A0.toInt()
                PickupBrand.NAYUKI -> 0xFF8BA678.toInt()
                PickupBrand.MANNER -> 0xFF4F4032.toInt()
                PickupBrand.OTHER, null -> 0xFFD98A62.toInt()
            }.toLong()
            // Both colors are resolved on every call, and the theme flag only selects which one is
            // returned.
            return if (darkTheme) dark.toInt() else light.toInt()
        }

        /** 各品牌可用壁纸池 */
        fun tonePool(brand: PickupBrand?): List<CupPaperTone> = when (brand) {
            // Order matters because primaryForBrand takes each pool's first entry. Every pool is
            // non-empty, which first() and the modulo in wallTone depend on.
            PickupBrand.LUCKIN -> listOf(ICE_BLUE, CREAM, INDIGO, KRAFT)
            PickupBrand.COTTI -> listOf(KRAFT, CREAM, BLUSH_PINK)
            PickupBrand.STARBUCKS -> listOf(SAGE_GREEN, CREAM, KRAFT)
            PickupBrand.HEYTEA -> listOf(CREAM, OAT_YELLOW, KRAFT)
            PickupBrand.MIXUE -> listOf(BLUSH_PINK, CREAM, OAT_YELLOW)
            PickupBrand.CHAGEE -> listOf(CREAM, BLUSH_PINK, KRAFT)
            PickupBrand.GOODME -> listOf(SAGE_GREEN, OAT_YELLOW, CREAM)
            PickupBrand.CHABAIDAO -> listOf(ICE_BLUE, CREAM, SAGE_GREEN)
            PickupBrand.NAYUKI -> listOf(OAT_YELLOW, SAGE_GREEN, BLUSH_PINK)
            PickupBrand.MANNER -> listOf(CREAM, KRAFT)
            PickupBrand.OTHER, null -> listOf(CREAM, KRAFT, SAGE_GREEN, ICE_BLUE)
        }

        /** 池首项 */
        fun primaryForBrand(brand: PickupBrand?): CupPaperTone = tonePool(brand).first()

        /** 按 entryId 稳定选取该品牌色池中的一项 */
        fun wallTone(entryId: String, brand: PickupBrand?): CupPaperTone {
            val pool = tonePool(brand)
            // hashCode can be negative, and floorMod maps it into 0 until pool size minus one. For
            // MANNER's two-tone pool, a hash of -5 gives index 1, which is KRAFT. Reordering a
            // pool changes the tone that existing ids get.
            val index = Math.floorMod(entryId.hashCode(), pool.size)
            return pool[index]
        }

    }
}
