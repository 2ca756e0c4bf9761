/*
 * Wraps the home journal stream header as a function object of (Composer, Int). It captures the
 * stream and chapter lists, the city display, the week start preference, the expansion flag, the
 * title, the list state and the callbacks. Each invoke hands them, with the composer and changed1,
 * to homeJournalStreamScreenHeader.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer

/**
 * changed, dirty and dirty1 are set once and passed through untouched; cityDisplay may be null and
 * is forwarded as null.
 */
internal class HomeJournalStreamScreenHeaderLambda(
    private val streamItems: List<HomeJournalStreamLogic.StreamListItem>,
    private val monthChapters: List<com.quaririo.zhengdian.data.entry.MonthChapter>,
    private val cityDisplay: com.quaririo.zhengdian.data.map.CityDisplay?,
    private val weekStartPreference: com.quaririo.zhengdian.data.prefs.WeekStartPreference,
    private val expanded: Boolean,
    private val title: String,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val onOpenDay: (java.time.LocalDate) -> Unit,
    private val onSwipeFocusDate: (java.time.LocalDate) -> Unit,
    private val onOpenMonthRecap: (java.time.YearMonth) -> Unit,
    private val triggerHaptic: () -> Unit,
    private val onStartAddEntry: () -> Unit,
    private val changed: Int,
    private val dirty: Int,
    private val dirty1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * listState is forwarded as the same object on every call, so the header reads the list's
     * current scroll state and not a snapshot taken at construction.
     */
    override fun invoke(composer: Composer, changed1: Int): Unit = homeJournalStreamScreenHeader(
        streamItems = streamItems,
        monthChapters = monthChapters,
        cityDisplay = cityDisplay,
        weekStartPreference = weekStartPreference,
        expanded = expanded,
        title = title,
        listState = listState,
        onOpenDay = onOpenDay,
        onSwipeFocusDate = onSwipeFocusDate,
        onOpenMonthRecap = onOpenMonthRecap,
        triggerHaptic = triggerHaptic,
        onStartAddEntry = onStartAddEntry,
        changed = changed,
        dirty = dirty,
        dirty1 = dirty1,
        composer = composer,
        changed1 = changed1,
        )
}
