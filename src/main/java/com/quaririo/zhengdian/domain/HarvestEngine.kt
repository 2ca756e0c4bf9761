package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.random.Random

/**
 * 收获引擎：保存后提示、记忆回看与店铺归并的纯逻辑。
 */
object HarvestEngine {
    /** 去掉首尾空白后的店名；空白或缺省 → null。 */
    fun trimmedStore(entry: EntryWithPhotos): String? =
        entry.entry.store?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * 判定一次新记录保存后的收获提示，按稀有程度取第一个命中的：
     * 新城市（[city] 非空）→ 新点亮的杯贴号码 → 再次光顾的店铺 → 第几餐。
     * [previous] 是保存前的全部记录，不含 [saved]。
     */
    fun evaluatePostSaveToast(
        previous: List<EntryWithPhotos>,
        saved: EntryWithPhotos,
        city: String?,
    ): PostSaveToastEvent {
        val preview = saved.coverPhoto
        val entryId = saved.entry.id
        if (city != null) {
            return PostSaveToastEvent.NewCity(city = city, previewPhoto = preview, entryId = entryId)
        }

        val code = saved.entry.pickupCode?.trim().orEmpty()
        val number = PickupCode.wallNumber(code)
        if (number != null) {
            val lit = previous.mapNotNullTo(mutableSetOf()) { item ->
                item.entry.pickupCode?.trim()?.let(PickupCode::wallNumber)
            }
            if (number !in lit) {
                return PostSaveToastEvent.NewCupCode(
                    code = CollectionPosterLogic.formatCupDisplayCode(code),
                    litCount = lit.size + 1,
                    brand = saved.pickupBrandValue,
                    previewPhoto = preview,
                    entryId = entryId,
                )
            }
        }

        val store = trimmedStore(saved)
        if (store != null) {
            val earlierVisits = previous.count { trimmedStore(it) == store }
            if (earlierVisits > 0) {
                return PostSaveToastEvent.RegularStore(
                    storeName = store,
                    visitCount = earlierVisits + 1,
                    previewPhoto = preview,
                    entryId = entryId,
                )
            }
        }

        return PostSaveToastEvent.DefaultEntry(
            totalMeals = previous.size + 1,
            previewPhoto = preview,
            entryId = entryId,
        )
    }

    /**
     * “我的”页的回看队列，依次为：那年今日、上个月的今天、上月回顾、第一餐、随手翻到。
     * 单条记录的回看互不重复；随手翻到按 [today] 取种子，同一天内不变。
     */
    fun memorySlices(entries: List<EntryWithPhotos>, today: LocalDate, zone: ZoneId): List<MemorySlice> {
        val dated = entries.map { it to localDate(it, zone) }
        val slices = mutableListOf<MemorySlice>()
        val shown = mutableSetOf<String>()
        fun take(slice: MemorySlice, entry: EntryWithPhotos) {
            slices += slice
            shown += entry.entry.id
        }

        // Nearest year first, then the later meal of that day, then the larger id.
        dated.filter { (_, day) -> day.year < today.year && day.monthValue == today.monthValue && day.dayOfMonth == today.dayOfMonth }
            .map { (entry, day) -> Triple(entry, today.year - day.year, entry.entry.datetime) }
            .sortedWith(FirstEntryIdDescendingTieBreaker(ThirdDescendingTieBreaker(MemorySlicesSecondAscComparator())))
            .firstOrNull()
            ?.let { (entry, yearsAgo) -> take(MemorySlice.OnThisDay(entry, yearsAgo), entry) }

        // Only a day that last month really had: the 31st has no “last month today” after a 30-day month.
        val lastMonthDay = today.minusMonths(1).takeIf { it.dayOfMonth == today.dayOfMonth }
        dated.filter { (entry, day) -> day == lastMonthDay && entry.entry.id !in shown }
            .map { it.first }
            .sortedWith(EntryIdTieBreakerA(MemorySlicesDatetimeSortComparator()))
            .firstOrNull()
            ?.let { take(MemorySlice.LastMonthToday(it), it) }

        monthlyRecap(entries, YearMonth.from(today).minusMonths(1), zone)?.let { slices += it }

        entries.sortedWith(MemorySlicesIdAscComparator(MemorySlicesDatetimeAscComparator()))
            .firstOrNull()
            ?.takeIf { first -> first.entry.id !in shown && localDate(first, zone) < today }
            ?.let { take(MemorySlice.FirstMeal(it), it) }

        // Throwbacks come from meals at least a week old that no other slice shows.
        val throwbacks = dated.filter { (entry, day) -> day <= today.minusDays(7) && entry.entry.id !in shown }
            .map { it.first }
            .sortedWith(EntryIdTieBreakerB(MemorySlicesDatetimeCompareByComparator()))
        if (throwbacks.isNotEmpty()) {
            slices += MemorySlice.RandomThrowback(throwbacks[Random(today.toEpochDay()).nextInt(throwbacks.size)])
        }
        return slices
    }

    /**
     * 某月回顾：条目从新到旧；主力店铺按光顾次数、最近一次光顾、店名依次取；预览为前四条的封面。
     * 该月没有记录 → null。
     */
    fun monthlyRecap(entries: List<EntryWithPhotos>, yearMonth: YearMonth, zone: ZoneId): MemorySlice.MonthlyRecap? {
        val monthEntries = entries
            .filter { YearMonth.from(Instant.ofEpochMilli(it.entry.datetime).atZone(zone)) == yearMonth }
            .sortedWith(MonthlyRecapIdDescComparator(MonthlyRecapDatetimeDescComparator()))
        if (monthEntries.isEmpty()) return null
        val stores = monthEntries.mapNotNull { entry -> trimmedStore(entry)?.let { it to entry.entry.datetime } }
            .groupBy({ it.first }, { it.second })
            .map { (name, times) -> Triple(name, times.size, times.max()) }
            .sortedWith(MonthlyRecapTripleFirstAscComparator(MonthlyRecapTripleThirdDescComparator(MonthlyRecapTripleSecondDescComparator())))
        val top = stores.firstOrNull()
        return MemorySlice.MonthlyRecap(
            yearMonth = yearMonth,
            mealCount = monthEntries.size,
            storeCount = stores.size,
            topStoreName = top?.first,
            topStoreVisits = top?.second ?: 0,
            previewPhotos = monthEntries.mapNotNull { it.coverPhoto }.take(4),
            entries = monthEntries,
        )
    }

    private fun localDate(entry: EntryWithPhotos, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(entry.entry.datetime).atZone(zone).toLocalDate()
}
