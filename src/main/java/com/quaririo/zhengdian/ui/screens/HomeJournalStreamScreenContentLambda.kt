/*
 * Wraps the home journal stream's content as a function object of (Composer, Int). The constructor
 * captures the dates, locale, week start, stream and chapter lists, entry maps keyed by day and by
 * month, the expansion flag and the callbacks. Each invoke forwards them unchanged to
 * homeJournalStreamScreenContent, together with the composer and changed1 it receives.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer

/**
 * changed and dirty are fixed when the object is built and passed through as they are, while
 * changed1 comes fresh with every call, so changing any captured value needs a new instance.
 */
internal class HomeJournalStreamScreenContentLambda(
    private val today: java.time.LocalDate,
    private val focusDate: java.time.LocalDate,
    private val locale: java.util.Locale,
    private val firstDayOfWeek: java.time.DayOfWeek,
    private val streamItems: List<HomeJournalStreamLogic.StreamListItem>,
    private val monthChapters: List<com.quaririo.zhengdian.data.entry.MonthChapter>,
    private val expanded: Boolean,
    private val entriesByDay: Map<java.time.LocalDate, List<com.quaririo.zhengdian.data.entry.EntrySummary>>,
    private val entriesByMonth: Map<java.time.YearMonth, List<com.quaririo.zhengdian.data.entry.EntrySummary>>,
    private val onSwipeFocusDate: (java.time.LocalDate) -> Unit,
    private val triggerHaptic: () -> Unit,
    private val onStartAddEntry: () -> Unit,
    private val onOpenMonthRecap: (java.time.YearMonth) -> Unit,
    private val onMove: (String, Float) -> Unit,
    private val onOpenDay: (java.time.LocalDate) -> Unit,
    private val changed: Int,
    private val dirty: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Holds no state beyond the captured values, so each call's result depends only on them and on
     * the composer and changed1 passed in.
     */
    override fun invoke(composer: Composer, changed1: Int): Unit = homeJournalStreamScreenContent(
        today = today,
        focusDate = focusDate,
        locale = locale,
        firstDayOfWeek = firstDayOfWeek,
        streamItems = streamItems,
        monthChapters = monthChapters,
        expanded = expanded,
        entriesByDay = entriesByDay,
        entriesByMonth = entriesByMonth,
        onSwipeFocusDate = onSwipeFocusDate,
        triggerHaptic = triggerHaptic,
        onStartAddEntry = onStartAddEntry,
        onOpenMonthRecap = onOpenMonthRecap,
        onMove = onMove,
        onOpenDay = onOpenDay,
        changed = changed,
        dirty = dirty,
        composer = composer,
        changed1 = changed1,
        )
}
