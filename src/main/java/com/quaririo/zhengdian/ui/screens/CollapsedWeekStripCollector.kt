/*
 * Keeps the focus date inside the week the pager shows: each page index becomes a seven-day week,
 * and a focus outside it moves to today if today is in that week, or else to the same offset from
 * the week start.
 */
package com.quaririo.zhengdian.ui.screens

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.FlowCollector

internal class CollapsedWeekStripCollector(
    private val today: LocalDate,
    private val firstDayOfWeek: DayOfWeek,
    private val focusDate: LocalDate,
    private val onSwipeFocusDate: (LocalDate) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val weekStart = HomeJournalStreamLogic.weekStartForPage(value, today, firstDayOfWeek)
        val weekEnd = weekStart.plusDays(6)
        if (focusDate.isBefore(weekStart) || focusDate.isAfter(weekEnd)) {
            val newFocus = if (!today.isBefore(weekStart) && !today.isAfter(weekEnd)) {
                today
            } else {
                val focusInOldWeek = focusDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
                // The offset is 0 to 6; for example, a Wednesday focus with weeks starting on
                // Monday gives 2, so the focus becomes the new week's Wednesday.
                val idx = ChronoUnit.DAYS.between(focusInOldWeek, focusDate).coerceIn(0L..6L)
                weekStart.plusDays(idx)
            }
            onSwipeFocusDate(newFocus)
        }
    }
}
