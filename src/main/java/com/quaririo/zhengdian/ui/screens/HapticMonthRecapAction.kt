/*
 * Click handler that fires the haptic and then opens the recap for item's month; item must be a
 * MonthChapterHeader, or the cast throws after the haptic has already run.
 */
package com.quaririo.zhengdian.ui.screens

internal class HapticMonthRecapAction(
    private val triggerHaptic: () -> Unit,
    private val onOpenMonthRecap: (java.time.YearMonth) -> Unit,
    private val item: HomeJournalStreamLogic.StreamListItem,
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        onOpenMonthRecap(
            (item as HomeJournalStreamLogic.StreamListItem.MonthChapterHeader).yearMonth,
        )
    }
}
