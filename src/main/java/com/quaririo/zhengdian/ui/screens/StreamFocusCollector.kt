/*
 * Receives pairs of a scrolling flag and the top visible index, and writes the epoch day of the
 * topmost dated row into a shared MutableLongState, skipping scrolls marked as programmatic.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Moves the focus day to the first dated item at the top of the list while the user scrolls. */
internal class StreamFocusCollector(
    private val streamItems: List<HomeJournalStreamLogic.StreamListItem>,
    private val programmaticScrolling: MutableState<Boolean>,
    private val focusEpochDay: MutableLongState,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (scrolling, actualTopVisible) = value
        if (!scrolling || programmaticScrolling.value) return
        // Month headers carry no date, so the first DayRow or TodayPrompt at or below the top
        // index wins; for example, a header at index 3 falls through to item 4. If no dated item
        // is left, the collector returns and the focus is unchanged.
        val topDate = streamItems.drop(actualTopVisible)
            .firstNotNullOfOrNull { item ->
                when (item) {
                    is HomeJournalStreamLogic.StreamListItem.DayRow -> item.date
                    is HomeJournalStreamLogic.StreamListItem.TodayPrompt -> item.date
                    is HomeJournalStreamLogic.StreamListItem.MonthChapterHeader -> null
                }
            } ?: return
        if (topDate.toEpochDay() != focusEpochDay.longValue) {
            focusEpochDay.longValue = topDate.toEpochDay()
        }
    }
}
