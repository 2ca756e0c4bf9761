/*
 * Moves the focus date into the month of each emitted pager page when the two months differ,
 * choosing today for the current month and the same day of month otherwise.
 */
package com.quaririo.zhengdian.ui.screens

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector

internal class ExpandedMonthGridCollector(
    private val today: LocalDate,
    private val focusDate: LocalDate,
    private val onSwipeFocusDate: (LocalDate) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val newYm = HomeJournalStreamLogic.monthForPage(value, today)
        val focusYm = YearMonth.from(focusDate)
        if (focusYm != newYm) {
            val currentYm = YearMonth.from(today)
            val newFocus = if (newYm == currentYm) {
                today
            } else {
                // Clamps to the month's length, so a focus of 31 January paged to February 2023
                // becomes 28 February.
                val day = focusDate.dayOfMonth.coerceAtMost(newYm.lengthOfMonth())
                newYm.atDay(day)
            }
            onSwipeFocusDate(newFocus)
        }
    }
}
