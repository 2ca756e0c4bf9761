/*
 * Lists known brands, each with a stored raw string, a label resource and keywords from
 * PickupRules. It also resolves a brand from loose text, first by exact raw value and then through
 * PickupCode.brand. OTHER is dropped at both stages, so callers get null instead.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.R

/**
 * 已知品牌枚举 + 文本命中器。
 */
enum class PickupBrand(
    val rawValue: String,
    val labelRes: Int,
    val keywords: List<String>,
) {
    LUCKIN("luckin", R.string.brand_luckin, PickupRules.BrandKeywords.LUCKIN),
    COTTI("cotti", R.string.brand_cotti, PickupRules.BrandKeywords.COTTI),
    STARBUCKS("starbucks", R.string.brand_starbucks, PickupRules.BrandKeywords.STARBUCKS),
    HEYTEA("heytea", R.string.brand_heytea, PickupRules.BrandKeywords.HEYTEA),
    MIXUE("mixue", R.string.brand_mixue, PickupRules.BrandKeywords.MIXUE),
    CHAGEE("chagee", R.string.brand_chagee, PickupRules.BrandKeywords.CHAGEE),
    GOODME("goodme", R.string.brand_goodme, PickupRules.BrandKeywords.GOODME),
    CHABAIDAO("chabaidao", R.string.brand_chabaidao, PickupRules.BrandKeywords.CHABAIDAO),
    NAYUKI("nayuki", R.string.brand_nayuki, PickupRules.BrandKeywords.NAYUKI),
    MANNER("manner", R.string.brand_manner, PickupRules.BrandKeywords.MANNER),
    OTHER("other", R.string.brand_other, PickupRules.BrandKeywords.OTHER),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Luckin" or an unknown string gives null.
         */
        fun fromRaw(raw: String?): PickupBrand? = entries.firstOrNull { it.rawValue == raw }

        /**
         * 在多个串里取品牌（[OTHER] 不算命中）：
         * - 先看 [PickupBrand.fromRaw]，能直接命中已知品牌就用；
         * - 退下去再交给 [PickupCode.brand]；
         * - 都没拿到 → null。
         */
        fun detect(vararg texts: String?): PickupBrand? {
            // Null and blank inputs are dropped before either stage. For example, (null, "  ", "
            // cotti ") becomes ["cotti"], which fromRaw resolves to COTTI.
            val cleaned = texts.mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
            if (cleaned.isEmpty()) return null
            // Input order decides the winner: the first text whose raw value names a known brand
            // returns at once, and "other" is skipped.
            cleaned.firstNotNullOfOrNull { fromRaw(it)?.takeIf { b -> b != OTHER } }?.let { return it }
            return PickupCode.brand(cleaned)?.takeIf { it != OTHER }
        }
    }
}
