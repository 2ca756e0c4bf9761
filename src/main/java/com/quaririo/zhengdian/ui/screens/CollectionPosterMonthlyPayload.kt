/*
 * Bundles one month of diary entries for a collection poster, keeping the subset drawn on the
 * poster apart from the full month's list. Totals such as meal count, meal days, drink count and
 * top store are computed from the full list each time they are read. entriesForTemplate trims only
 * the selected subset. Store and city counts are supplied by the caller rather than computed here.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.HarvestEngine
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/**
 * 月海报的月份数据：既含海报主体使用的条目，也含当月全量条目，
 * 统计类指标（总餐次 / 用餐日 / 饮品 / 店铺）基于全量条目计算。
 */
data class CollectionPosterMonthlyPayload(
    val yearMonth: YearMonth,
    /** 海报主体渲染使用的条目 */
    val selectedEntries: List<EntryWithPhotos>,
    /** 当月全量条目 */
    val allMonthEntries: List<EntryWithPhotos>,
    /** 当月出现的独立店铺数 */
    val storeCount: Int,
    /** 当月出现的独立城市数 */
    val cityCount: Int,
    /** 当月主城市标签（无 → null） */
    val cityLabel: String?,
    /** 条目 id → 城市名 */
    val entryCityLabels: Map<String, String> = emptyMap(),
) {
    /**
     * Counts every entry of the month, not only the selected ones.
     */
    val totalMeals: Int get() = allMonthEntries.size

    /** 当月全量条目的用餐日数（按给定时区的本地日期去重）。 */
    fun allMealDaysCount(zoneId: ZoneId): Int =
        allMonthEntries
            .map { Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId).toLocalDate() }
            .toSet()
            .size

    /** 条数超过 limit 时按默认月度选择规则挑出 limit 条，保持原顺序返回。 */
    fun entriesForTemplate(limit: Int): List<EntryWithPhotos> {
        // A non-positive limit yields an empty list. A list already within the limit is returned
        // unchanged, without running the selection rule.
        if (limit <= 0) return emptyList()
        if (selectedEntries.size <= limit) return selectedEntries
        // Each snapshot reduces a row to the traits the selection rule reads. A note of only
        // spaces counts as absent, and either a pickup code or a sticker file counts as a cup
        // sticker.
        val snapshots = selectedEntries.map { row ->
            CollectionPosterLogic.MonthlySnapshot(
                id = row.entry.id,
                datetimeMillis = row.entry.datetime,
                hasCutout = row.visiblePhotos.any { it.isCutout },
                photoCount = row.visiblePhotos.size,
                hasNote = !row.entry.note?.trim().isNullOrEmpty(),
                hasCupSticker = !row.entry.pickupCode.isNullOrBlank() || !row.entry.pickupStickerFile.isNullOrBlank(),
            )
        }
        val keep = CollectionPosterLogic.defaultMonthlySelectionIDs(snapshots, limit).toSet()
        // Filtering the original list keeps its order, so 5 entries with limit 3 yield the 3
        // chosen ones in their listed order.
        return selectedEntries.filter { it.entry.id in keep }
    }

    /** 当月全量条目中饮品相关条目数。 */
    val drinkCount: Int
        get() = allMonthEntries.count { isDrinkRelated(it) }

    /** 当月 top 1 店铺（按出现次数；并列取最近一次访问较新者；再并列取名称排序靠前者）。无 → null。 */
    fun topStore(): Pair<String, Int>? {
        data class Acc(val count: Int, val latest: Long)

        // key = 去掉分店后缀的展示名；value.count = 命中条数；value.latest = 同店内最新一条 datetime
        val tally = LinkedHashMap<String, Acc>()
        for (row in allMonthEntries) {
            /**
             * Entries without a store name are skipped, so a month with none returns null.
             */
            val raw = HarvestEngine.trimmedStore(row) ?: continue
            /**
             * If stripping the branch suffix leaves nothing, the raw name is used so the entry is
             * still counted.
             */
            val normalized = CollectionPosterLogic.stripBranchSuffix(raw).ifEmpty { raw }
            val t = tally[normalized]
            tally[normalized] = Acc(
                count = (t?.count ?: 0) + 1,
                latest = maxOf(t?.latest ?: Long.MIN_VALUE, row.entry.datetime),
            )
        }
        // The largest count wins. On equal counts the newer latest visit wins. Descending key
        // order makes the name that sorts first rank higher, so A and B with 2 visits each and the
        // same latest time return A to 2.
        val top = tally.entries.maxWithOrNull(
            compareBy<Map.Entry<String, Acc>> { it.value.count }
                .thenBy { it.value.latest }
                .thenByDescending { it.key },
        ) ?: return null
        return top.key to top.value.count
    }

    /**
     * isPureDrink also accepts a sticker file, but its photos must all be drinks. An entry with no
     * code, no sticker and no visible photos is neither.
     */
    companion object {
        /** 饮品相关：pickupCode 非空，或可见照片中存在饮品类。 */
        fun isDrinkRelated(entry: EntryWithPhotos): Boolean =
            !entry.entry.pickupCode.isNullOrBlank() ||
                entry.visiblePhotos.any { it.foodCategory == FoodCategory.DRINK }

        /** 纯饮品条目：有取餐码或取餐贴纸；否则可见照片非空且全部为饮品类。 */
        fun isPureDrink(entry: EntryWithPhotos): Boolean =
            !entry.entry.pickupCode.isNullOrBlank() || !entry.entry.pickupStickerFile.isNullOrBlank() ||
                (entry.visiblePhotos.isNotEmpty() &&
                    entry.visiblePhotos.all { it.foodCategory == FoodCategory.DRINK })
    }
}
