/*
 * Turns a flat list of meal entries into the home journal stream. Entries are bucketed by local
 * date, days run newest first and meals inside a day run by ascending time, and the days are then
 * interleaved with month chapter headers and an optional today prompt. findScrollIndexForDate
 * finds a date in that built list. The week and month helpers map dates to fixed pager pages
 * centred on today's week or month, and back again. The format helpers build the day, weekday,
 * time and place text for rows, and nothing here keeps state between calls.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.normalizeCityDisplayName
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** Always 24-hour time, like the list rows. */
private val streamTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("HH:mm")

object HomeJournalStreamLogic {
    // Week pages are offsets from today's week. Page 260 is today's week, so the pager reaches 260
    // weeks back and 52 weeks forward (313 - 1 - 260).
    const val WEEK_CENTER_PAGE = 260
    const val WEEK_TOTAL_PAGES = 313
    // Month page 60 is today's month, with 60 months back and 12 forward (73 - 1 - 60).
    const val MONTH_CENTER_PAGE = 60
    const val MONTH_TOTAL_PAGES = 73

    data class DayJournalGroup(
        val date: LocalDate,
        val chronologicalMeals: List<EntryWithPhotos>,
    )

    sealed interface StreamListItem {
        val key: String

        data class MonthChapterHeader(
            val yearMonth: YearMonth,
            val showYear: Boolean,
            val mealCount: Int,
        ) : StreamListItem {
            override val key: String = "month-header-$yearMonth"
        }

        data class DayRow(
            val date: LocalDate,
            val isToday: Boolean,
            val chronologicalMeals: List<EntryWithPhotos>,
        ) : StreamListItem {
            override val key: String = "day-row-$date"
        }

        data class TodayPrompt(val date: LocalDate) : StreamListItem {
            override val key: String = "today-prompt-$date"
        }
    }

    fun groupEntriesForStream(
        entries: List<EntryWithPhotos>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<DayJournalGroup> {
        val map = mutableMapOf<LocalDate, MutableList<EntryWithPhotos>>()
        for (e in entries) {
            // The epoch millis are read in the given zone, so an entry near midnight can fall on
            // different days in different zones.
            val date =
                java.time.Instant
                    .ofEpochMilli(e.entry.datetime)
                    .atZone(zoneId)
                    .toLocalDate()
            map.getOrPut(date) { mutableListOf() }.add(e)
        }
        // Day groups are sorted newest first, which is the order the stream shows them in.
        return map.entries
            .sortedByDescending { it.key }
            .map { (date, list) ->
                DayJournalGroup(
                    date = date,
                    // 时间线按餐时升序（早餐在上、夜宵在下），同餐时 id 作 tie-breaker
                    chronologicalMeals =
                        list.sortedWith(
                            compareBy<EntryWithPhotos> { it.entry.datetime }
                                .thenBy { it.entry.id },
                        ),
                )
            }
    }

    fun buildStreamItems(
        entries: List<EntryWithPhotos>,
        today: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault(),
        includeTodayPrompt: Boolean = true,
        suppressTopFocusMonth: YearMonth? = YearMonth.from(today),
    ): List<StreamListItem> {
        val groups = groupEntriesForStream(entries, zoneId)
        // 按 group 的餐数累加
        val monthMealCounts = HashMap<YearMonth, Int>()
        for (g in groups) {
            val ym = YearMonth.from(g.date)
            // Counts are summed over every day of the month, so a header shows the month total
            // rather than the count for its first day.
            monthMealCounts[ym] = (monthMealCounts[ym] ?: 0) + g.chronologicalMeals.size
        }

        val hasTodayGroup = groups.any { it.date == today }
        val result = ArrayList<StreamListItem>(groups.size + 16)

        // The prompt appears only when today has no entries, and it goes at the very top, before
        // any header.
        if (includeTodayPrompt && !hasTodayGroup) {
            result.add(StreamListItem.TodayPrompt(today))
        }

        val todayYear = today.year
        // Seeding lastMonth with the suppressed month keeps a header off the top when the newest
        // day is in that month. With the default, if today and the newest entry are both in May,
        // no May header appears, but the first April day still gets an April header.
        var lastMonth: YearMonth? = suppressTopFocusMonth

        for (group in groups) {
            val month = YearMonth.from(group.date)
            if (month != lastMonth) {
                // 每个月的第一天前插入标题；与 suppressTopFocusMonth 相同的首个月份不插入
                result.add(
                    StreamListItem.MonthChapterHeader(
                        yearMonth = month,
                        showYear = month.year != todayYear,
                        mealCount = monthMealCounts[month] ?: group.chronologicalMeals.size,
                    ),
                )
                lastMonth = month
            }
            result.add(
                StreamListItem.DayRow(
                    date = group.date,
                    isToday = group.date == today,
                    chronologicalMeals = group.chronologicalMeals,
                ),
            )
        }
        return result
    }

    /** 返回 stream items 中应滚动到的真实索引（包含标题项）。*/
    fun findScrollIndexForDate(
        items: List<StreamListItem>,
        targetDate: LocalDate,
    ): Int? {
        val idx =
            items.indexOfFirst {
                (it is StreamListItem.DayRow && it.date == targetDate) ||
                    (it is StreamListItem.TodayPrompt && it.date == targetDate)
            }
        if (idx < 0) {
            return null
        }
        // When a month header sits directly above the row, that header index is returned so the
        // chapter title scrolls into view too. A TodayPrompt at index 0 has nothing before it.
        if (idx > 0 && items[idx - 1] is StreamListItem.MonthChapterHeader) {
            return idx - 1
        }
        return idx
    }

    fun shouldShowJumpToToday(
        focusDate: LocalDate,
        today: LocalDate,
        isExpanded: Boolean,
        firstDayOfWeek: DayOfWeek,
    ): Boolean {
        // The expanded calendar shows the whole focused month, and the collapsed one shows only
        // the week containing focusDate.
        val focusedVisible =
            if (isExpanded) {
                YearMonth.from(focusDate) == YearMonth.from(today)
            } else {
                // previousOrSame leaves focusDate unchanged when it already falls on
                // firstDayOfWeek.
                val weekStart = focusDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
                val weekEnd = weekStart.plusDays(6)
                !today.isBefore(weekStart) && !today.isAfter(weekEnd)
            }
        return !focusedVisible
    }

    fun weekDatesFor(
        focusDate: LocalDate,
        firstDayOfWeek: DayOfWeek,
    ): List<LocalDate> {
        val start = focusDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        return (0..6).map { start.plusDays(it.toLong()) }
    }

    fun weekPageForDate(
        focusDate: LocalDate,
        today: LocalDate,
        firstDayOfWeek: DayOfWeek,
    ): Int {
        val todayWeekStart = today.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        val focusWeekStart = focusDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        // Both dates are snapped to week starts first, so the difference is in whole weeks. For
        // example, a focus three weeks before today gives page 257.
        val weeks = ChronoUnit.WEEKS.between(todayWeekStart, focusWeekStart).toInt()
        // Dates beyond the pager's range are clamped to its first or last page.
        return (WEEK_CENTER_PAGE + weeks).coerceIn(0, WEEK_TOTAL_PAGES - 1)
    }

    fun weekStartForPage(
        page: Int,
        today: LocalDate,
        firstDayOfWeek: DayOfWeek,
    ): LocalDate {
        val todayWeekStart = today.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        // This is the inverse of weekPageForDate. It is not clamped, so any page number gives a
        // week.
        return todayWeekStart.plusWeeks((page - WEEK_CENTER_PAGE).toLong())
    }

    fun monthPageForDate(
        focusDate: LocalDate,
        today: LocalDate,
    ): Int {
        val todayMonth = YearMonth.from(today)
        val focusMonth = YearMonth.from(focusDate)
        // A focus month two months before today's month gives 60 - 2 = page 58.
        val months = ChronoUnit.MONTHS.between(todayMonth, focusMonth).toInt()
        return (MONTH_CENTER_PAGE + months).coerceIn(0, MONTH_TOTAL_PAGES - 1)
    }

    fun monthForPage(
        page: Int,
        today: LocalDate,
    ): YearMonth = YearMonth.from(today).plusMonths((page - MONTH_CENTER_PAGE).toLong())

    // Out-of-range values are clamped before padding, so 0 becomes "01" and 5 becomes "05".
    fun formatTwoDigitDay(dayOfMonth: Int): String = String.format(Locale.US, "%02d", dayOfMonth.coerceIn(1, 31))

    fun formatShortWeekdayLabel(
        date: LocalDate,
        locale: Locale = Locale.getDefault(),
    ): String {
        val base = date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
        // For Chinese locales the short name's 星期 prefix is replaced with 周. Other locales keep
        // the platform name.
        return if (locale.language.startsWith("zh")) base.replace("星期", "周") else base
    }

    fun formatTimeText(
        epochMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String = java.time.Instant
        .ofEpochMilli(epochMillis)
        .atZone(zoneId)
        .format(streamTimeFormatter)

    fun formatTimeAndPlaceLine(
        entry: EntryWithPhotos,
        cityFallback: String?,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String {
        val time = formatTimeText(entry.entry.datetime, zoneId)
        // The place is taken in order from the store, then cityFallback, then the normalized entry
        // city, with blank values skipped at each step.
        val place =
            entry.entry.store?.trim()?.takeIf { it.isNotEmpty() }
                ?: cityFallback?.trim()?.takeIf { it.isNotEmpty() }
                ?: normalizeCityDisplayName(entry.entry.city)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
        // With no place the line is the time alone, such as "08:30". Otherwise it reads like
        // "08:30 · place".
        return if (place != null) "$time · $place" else time
    }
}
