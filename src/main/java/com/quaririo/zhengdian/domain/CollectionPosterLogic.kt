/*
 * Pure ranking, grouping and formatting rules for collection posters and the cup wall, with no UI
 * or storage. Monthly picks and magazine bento order are chosen by additive feature scores with
 * time and id tie-breaks. Cup snapshots resolve a brand through normalizeBrandName, which falls
 * back to stripBranchSuffix. cupWallStats then uses that brand for filtering, counting and the
 * recent-code list. stableSeed and tiltAngle together give each entry a repeatable tilt from its
 * id alone.
 */
package com.quaririo.zhengdian.domain

/**
 * 合辑海报 / 杯墙纯逻辑。
 */
object CollectionPosterLogic {
    /**
     * The 40 × 25 grid below gives exactly these 1000 slots.
     */
    const val MATRIX_CAPACITY = 1000
    const val MATRIX_COLUMNS = 40
    const val MATRIX_ROWS = 25

    /** 杯墙导出缩放倍数 */
    const val EXPORT_SCALE = 3f

    /** 杯墙设计宽度（pt） */
    const val DESIGN_WIDTH_PT = 340f

    /** 点亮高亮色 0xFFD9722E */
    const val LIT_HIGHLIGHT_HEX = 0xFFD9722E.toInt()

    // === 月选片 ===

    data class MonthlySnapshot(
        val id: String,
        val datetimeMillis: Long,
        val hasCutout: Boolean,
        val photoCount: Int,
        val hasNote: Boolean,
        val hasCupSticker: Boolean,
    )

    /**
     * Picks the highest-scoring items, then re-sorts the chosen ones oldest first, so the score
     * decides which items are kept but not the order they are shown in. Score ties prefer newer
     * items, then the lower id.
     */
    fun defaultMonthlySelectionIDs(items: List<MonthlySnapshot>, limit: Int = 16): List<String> {
        if (limit <= 0 || items.isEmpty()) return emptyList()
        return items
            .sortedWith(
                compareByDescending<MonthlySnapshot> { score(it) }
                    .thenByDescending { it.datetimeMillis }
                    .thenBy { it.id },
            )
            .take(limit)
            .sortedWith(compareBy<MonthlySnapshot> { it.datetimeMillis }.thenBy { it.id })
            .map { it.id }
    }

    /**
     * Range 0..7: a cutout outweighs multiple photos, and a note or sticker adds 1 each; for
     * example a cutout with 3 photos and no note or sticker scores 5.
     */
    internal fun score(item: MonthlySnapshot): Int =
        (if (item.hasCutout) 3 else 0) +
            (if (item.photoCount > 1) 2 else 0) +
            (if (item.hasNote) 1 else 0) +
            (if (item.hasCupSticker) 1 else 0)

    // === 杂志 Bento 排版选片 ===

    /** Bento 排版用到的最小字段 */
    data class BentoCandidate(
        val id: String,
        val datetimeMillis: Long,
        /** 有照片 */
        val hasPhoto: Boolean,
        /** 已去背 */
        val isCutout: Boolean,
        /** 是否为饮品 */
        val isDrink: Boolean,
        val imageWidth: Int,
        val imageHeight: Int,
    )

    /**
     * 取前 limit 张（默认 10），并排成饭盒序：
     * [0] = hero1（优先有照片、非饮品、横图、去背）
     * [1] = hero2（优先有照片、饮品或竖图、去背）
     * 其余按时间升序。
     */
    fun orderMagazineBentoIDs(items: List<BentoCandidate>, limit: Int = 10): List<String> {
        // A negative limit acts as 0, and fewer than two items are returned in input order without
        // any hero selection.
        val trimmed = items.take(limit.coerceAtLeast(0))
        if (trimmed.size < 2) return trimmed.map { it.id }

        // Hero1 is the top hero1Score among only the first limit items. Ties go to the newest,
        // then the lowest id.
        val primary = trimmed.sortedWith(
            compareByDescending<BentoCandidate> { hero1Score(it) }
                .thenByDescending { it.datetimeMillis }
                .thenBy { it.id },
        ).first()
        // Removal is by id, so hero2 is chosen from what is left after hero1.
        val afterPrimary = trimmed.filter { it.id != primary.id }

        val secondary = afterPrimary.sortedWith(
            compareByDescending<BentoCandidate> { hero2Score(it) }
                .thenByDescending { it.datetimeMillis }
                .thenBy { it.id },
        ).first()
        val afterSecondary = afterPrimary.filter { it.id != secondary.id }

        // Everything except the two heroes is laid out chronologically.
        val rest = afterSecondary.sortedWith(
            compareBy<BentoCandidate> { it.datetimeMillis }.thenBy { it.id },
        )
        return listOf(primary.id, secondary.id) + rest.map { it.id }
    }

    /**
     * Having a photo (100) outweighs every other feature combined (24+16+12=52). Wide-enough means
     * width ≥ 0.85 × height, so 850×1000 qualifies. Unknown sizes (zero or negative) get no shape
     * bonus.
     */
    internal fun hero1Score(c: BentoCandidate): Int {
        var s = 0
        if (c.hasPhoto) s += 100
        if (!c.isDrink) s += 24
        if (c.imageWidth > 0 && c.imageHeight > 0 && c.imageWidth >= c.imageHeight * 0.85) s += 16
        if (c.isCutout) s += 12
        return s
    }

    /**
     * Drink or tall earns a single 26 bonus, not both. Tall needs height > 1.08 × width: 1000×1100
     * qualifies because 1100 > 1080, while 1000×1050 does not.
     */
    internal fun hero2Score(c: BentoCandidate): Int {
        var s = 0
        if (c.hasPhoto) s += 100
        val tall = c.imageWidth > 0 && c.imageHeight > 0 && c.imageHeight > c.imageWidth * 1.08
        if (c.isDrink || tall) s += 26
        if (c.isCutout) s += 12
        return s
    }

    // === 杯墙 ===

    data class CupSnapshot(
        val id: String,
        val datetimeMillis: Long,
        val pickupCode: String,
        val store: String?,
        val drinkName: String?,
        val pickupBrandRaw: String?,
        val hasStickerImage: Boolean,
    ) {
        /**
         * Recomputed on every read, because it is a getter and not a stored value.
         */
        val normalizedBrand: String?
            get() = normalizeBrandName(store, drinkName, pickupBrandRaw)
    }

    data class BrandBreakdown(
        val brand: String,
        val count: Int,
        val brandKey: String?,
    )

    data class RecentLitCode(
        val code: String,
        val brand: String,
        val drink: String,
        val brandKey: String?,
    )

    data class BrandFilterGroup(
        val brandName: String,
        val count: Int,
    )

    data class CupWallStats(
        val totalCups: Int,
        val litNumbers: Set<Int>,
        val recentLitCodes: List<RecentLitCode>,
        val specimenIDs: List<String>,
        val matrixStickerIDs: List<String>,
        val brandBreakdown: List<BrandBreakdown>,
    ) {
        val litCount: Int
            get() = litNumbers.size

        /**
         * Lit count as a percentage of the 1000-slot capacity: 250 lit numbers gives 25.0.
         */
        val litPercentage: Double
            get() = litCount / 10.0
    }

    private data class BrandKeywordMapping(
        val canonical: String,
        val brandKey: String,
        val keywords: List<String>,
    )

    /**
     * Order matters: normalizeBrandName takes the first mapping with any keyword contained in the
     * lowercased text. Keywords are lowercase so they can match that text. Several entries share
     * the key "other", so a raw key lookup can only tell the others apart.
     */
    private val brandKeywordMappings: List<BrandKeywordMapping> = listOf(
        BrandKeywordMapping("瑞幸咖啡", "luckin", listOf("瑞幸", "luckin")),
        BrandKeywordMapping("霸王茶姬", "chagee", listOf("霸王茶姬", "chagee")),
        BrandKeywordMapping("喜茶", "heytea", listOf("喜茶", "heytea")),
        BrandKeywordMapping("Manner", "manner", listOf("manner")),
        BrandKeywordMapping("星巴克", "starbucks", listOf("星巴克", "starbucks")),
        BrandKeywordMapping("古茗", "goodme", listOf("古茗")),
        BrandKeywordMapping("茶百道", "chabaidao", listOf("茶百道")),
        BrandKeywordMapping("奈雪的茶", "nayuki", listOf("奈雪")),
        BrandKeywordMapping("库迪咖啡", "cotti", listOf("库迪", "cotti")),
        BrandKeywordMapping("1点点", "other", listOf("一点点", "1点点")),
        BrandKeywordMapping("爷爷不泡茶", "other", listOf("爷爷不泡茶")),
        BrandKeywordMapping("M Stand", "other", listOf("m stand", "mstand")),
        BrandKeywordMapping("蜜雪冰城", "mixue", listOf("蜜雪冰城", "mixue")),
    )

    /**
     * Tries in turn: store keywords, the raw pickup brand key, then drink-name keywords, each
     * returning the canonical name. After that it returns the branch-stripped store. Failing that,
     * the trimmed drink name, or null when both store and drink name are blank.
     */
    fun normalizeBrandName(
        store: String?,
        fallbackDrinkName: String?,
        pickupBrandRaw: String? = null,
    ): String? {
        val source = store?.trim().orEmpty()
        val fallback = fallbackDrinkName?.trim().orEmpty()

        if (source.isNotEmpty()) {
            val lower = source.lowercase()
            val mapped = brandKeywordMappings.firstOrNull { mapping ->
                mapping.keywords.any { lower.contains(it) }
            }
            if (mapped != null) return mapped.canonical
        }

        val rawBrand = pickupBrandRaw?.trim().orEmpty()
        /**
         * The "other" key is skipped, since a lookup would just return whichever of the several
         * "other" mappings comes first.
         */
        if (rawBrand.isNotEmpty() && rawBrand != "other") {
            val mapped = brandKeywordMappings.firstOrNull { it.brandKey == rawBrand }
            if (mapped != null) return mapped.canonical
        }

        if (fallback.isNotEmpty()) {
            val lower = fallback.lowercase()
            val mapped = brandKeywordMappings.firstOrNull { mapping ->
                mapping.keywords.any { lower.contains(it) }
            }
            if (mapped != null) return mapped.canonical
        }

        if (source.isNotEmpty()) {
            val stripped = stripBranchSuffix(source)
            // stripBranchSuffix only returns empty for blank input, which is excluded here, so the
            // original store is a guard.
            return if (stripped.isNotEmpty()) stripped else source
        }

        return fallback.ifEmpty { null }
    }

    /**
     * Matches at the end of the name either one or two characters plus a place-type store word, or
     * a bare branch or head-store word.
     */
    private val branchSuffixRegex = Regex(
        """(?:[\u4e00-\u9fa5A-Za-z0-9]{1,2}(?:广场店|中心店|大厦店|商业街店|步行街店|印象城店|银泰城店|万象城店|来福士店|路店|街店|站店|校区店)|分店|总店)$""",
    )

    /**
     * Must match the whole leftover text after a brand-root marker: 1–8 characters, an optional
     * place word, then the store character.
     */
    private val tailBranchRegex = Regex(
        """^[\u4e00-\u9fa5A-Za-z0-9]{1,8}(?:广场|中心|大厦|商业街|步行街|印象城|银泰城|万象城|来福士|路|街|站|校区)?店$""",
    )

    private val brandRootMarkers = listOf("咖啡", "茶饮", "奶茶", "茶铺", "茶社", "茶室", "烘焙", "甜品", "酒馆")

    /**
     * Each cut is taken only if at least two characters remain, so a name never shrinks to one
     * character. For example, "Foo咖啡(北京路店)" loses the bracket part and becomes "Foo咖啡".
     */
    fun stripBranchSuffix(raw: String): String {
        var trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""

        // ASCII bracket first, then full-width, and each cut works on the already-shortened text.
        for (bracket in listOf("(", "（")) {
            val idx = trimmed.indexOf(bracket)
            if (idx >= 0) {
                val head = trimmed.substring(0, idx).trim()
                if (head.length >= 2) trimmed = head
            }
        }

        val dotIdx = trimmed.indexOf('·')
        if (dotIdx >= 0) {
            val head = trimmed.substring(0, dotIdx).trim()
            if (head.length >= 2) trimmed = head
        }

        var stripped = false
        // Uses the last occurrence of each marker, in list order. The first marker whose trailing
        // text looks like a branch wins, so "某某咖啡人民路店" becomes "某某咖啡".
        for (marker in brandRootMarkers) {
            val markerIdx = trimmed.lastIndexOf(marker)
            if (markerIdx < 0) continue
            val markerEnd = markerIdx + marker.length
            val root = trimmed.substring(0, markerEnd)
            val branch = trimmed.substring(markerEnd).trim()
            if (root.length < 2) continue
            if (branch.isNotEmpty() && tailBranchRegex.matches(branch)) {
                trimmed = root
                stripped = true
                break
            }
        }

        // The generic suffix regex runs only when no brand-root marker has already cut the name.
        if (!stripped) {
            val match = branchSuffixRegex.find(trimmed)
            if (match != null) {
                val beforeSuffix = trimmed.substring(0, match.range.first).trim()
                if (beforeSuffix.length >= 2) trimmed = beforeSuffix
            }
        }

        return trimmed
    }

    /**
     * Brands below minCount are dropped and items with no brand are not counted. Groups are
     * ordered by count descending, then by name, so the result stays the same whatever the input
     * order.
     */
    fun brandFilterGroups(
        items: List<CupSnapshot>,
        minCount: Int = 2,
        maxBrands: Int = 6,
    ): List<BrandFilterGroup> {
        val counts = linkedMapOf<String, Int>()
        for (item in items) {
            val brand = item.normalizedBrand
            if (brand.isNullOrEmpty()) continue
            counts[brand] = (counts[brand] ?: 0) + 1
        }
        return counts.entries
            .filter { it.value >= minCount }
            .map { BrandFilterGroup(brandName = it.key, count = it.value) }
            .sortedWith(compareByDescending<BrandFilterGroup> { it.count }.thenBy { it.brandName })
            .take(maxBrands)
    }

    /**
     * " #0123 " becomes "#0123", and "A12" stays "A12". A lone "#" leaves code empty, so the
     * trimmed "#" itself is returned.
     */
    fun formatCupDisplayCode(raw: String): String {
        val trimmed = raw.trim()
        val code = if (trimmed.startsWith("#")) trimmed.drop(1).trim() else trimmed
        if (code.isEmpty()) return trimmed
        val isDigits = code.all { it in '0'..'9' }
        return if (isDigits) "#$code" else code
    }

    fun cupWallStats(
        items: List<CupSnapshot>,
        brandFilter: String? = null,
        specimenLimit: Int = 6,
        matrixOverlayLimit: Int = 2,
    ): CupWallStats {
        // A null or empty filter keeps every item; otherwise the match is an exact comparison with
        // the normalized brand.
        val filtered = brandFilter?.takeIf { it.isNotEmpty() }?.let { filter ->
            items.filter { it.normalizedBrand == filter }
        } ?: items

        // Newest first, so the recent codes and the first pickupBrandRaw kept per brand both come
        // from the newest cups.
        val sorted = filtered.sortedWith(
            compareByDescending<CupSnapshot> { it.datetimeMillis }.thenBy { it.id },
        )

        val lit = mutableSetOf<Int>()
        val recent = mutableListOf<RecentLitCode>()
        val seenRecentCodes = mutableSetOf<String>()
        val brandCounts = mutableMapOf<String, Pair<Int, String?>>()

        for (item in sorted) {
            // Only codes for which PickupCode.wallNumber yields a number light a slot, and
            // duplicates collapse in the set.
            PickupCode.wallNumber(item.pickupCode)?.let { lit.add(it) }
            val displayCode = formatCupDisplayCode(item.pickupCode)
            val brand = item.normalizedBrand
                ?: item.store
                ?: "—"
            val drink = item.drinkName ?: displayCode
            // Keeps at most 4 entries, each with a distinct display code, taking the newest cup
            // for each code. The code is marked seen even once the list is full, which has no
            // effect.
            if (seenRecentCodes.add(displayCode) && recent.size < 4) {
                recent.add(RecentLitCode(code = displayCode, brand = brand, drink = drink, brandKey = item.pickupBrandRaw))
            }
            val prev = brandCounts[brand]
            // Count increments per cup, and the brand key stays the first non-null pickupBrandRaw
            // met.
            brandCounts[brand] = (prev?.first ?: 0) + 1 to (prev?.second ?: item.pickupBrandRaw)
        }

        val breakdown = brandCounts
            .map { BrandBreakdown(brand = it.key, count = it.value.first, brandKey = it.value.second) }
            .sortedWith(compareByDescending<BrandBreakdown> { it.count }.thenBy { it.brand })

        // Cups with a sticker image come first, then newest. The matrix overlay IDs are a prefix
        // of this same order, so with the defaults they are the first two specimens.
        val specimenItems = sorted
            .sortedWith(
                compareByDescending<CupSnapshot> { it.hasStickerImage }
                    .thenByDescending { it.datetimeMillis }
                    .thenBy { it.id },
            )

        val specimenIDs = specimenItems.take(specimenLimit).map { it.id }
        val matrixIDs = specimenItems.take(matrixOverlayLimit).map { it.id }

        return CupWallStats(
            totalCups = sorted.size,
            litNumbers = lit,
            recentLitCodes = recent,
            specimenIDs = specimenIDs,
            matrixStickerIDs = matrixIDs,
            brandBreakdown = breakdown,
        )
    }

    /**
     * 按码点做 31 进制累加哈希，取非负后再 + index*31 + angleSeedOffset*17。
     */
    fun stableSeed(entryId: String, index: Int = 0, angleSeedOffset: Int = 0): Int {
        var h = 0
        // Int arithmetic wraps on overflow, and the mask clears the sign bit, so the hash part is
        // never negative.
        for (cp in entryId.codePoints().toArray()) h = h * 31 + cp
        h = h and 0x7FFFFFFF
        return h + index * 31 + angleSeedOffset * 17
    }

    /**
     * 将 seed 映射到 [-maxDegrees, maxDegrees] 内的 9 档角度；isAligned 时为 0。
     */
    fun tiltAngle(seed: Int, isAligned: Boolean, maxDegrees: Float = 2.4f): Float {
        if (isAligned) return 0f
        // floorMod keeps the result in 0..8 even for a negative seed, so slot is −4..4. With the
        // default 2.4, seed 20 gives 20 mod 9 = 2, then slot −2, then −1.2 degrees.
        val slot = Math.floorMod(seed, 9) - 4
        return slot * (maxDegrees / 4f)
    }
}
