/*
 * Wraps the home journal stream's list items as a function object over LazyListScope. It captures
 * the stream items, the empty flag, the chapters, the font, theme typography and colors, locale,
 * zone, city display, title and callbacks. Each invoke passes them, with the scope it receives, to
 * homeJournalStreamScreenItems.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Unlike the content and header wrappers, this one takes no Composer or change masks; its only
 * per-call input is the LazyListScope.
 */
internal class HomeJournalStreamScreenItemsLambda(
    private val streamItems: List<HomeJournalStreamLogic.StreamListItem>,
    private val showEmpty: Boolean,
    private val monthChapters: List<com.quaririo.zhengdian.data.entry.MonthChapter>,
    private val fontFamily: androidx.compose.ui.text.font.FontFamily,
    private val triggerHaptic: () -> Unit,
    private val onStartAddEntry: () -> Unit,
    private val locale: java.util.Locale,
    private val onOpenDay: (java.time.LocalDate) -> Unit,
    private val cityDisplay: com.quaririo.zhengdian.data.map.CityDisplay?,
    private val zoneId: java.time.ZoneId,
    private val title: String,
    private val onSwipeFocusDate: (java.time.LocalDate) -> Unit,
    private val onOpenMonthRecap: (java.time.YearMonth) -> Unit,
    private val typography: com.quaririo.zhengdian.ui.theme.ShikeTypography,
    private val colors: com.quaririo.zhengdian.ui.theme.ZhengdianColors
) : Function1<LazyListScope, Unit> {
    /**
     * Every call sends the same captured values again, so changing any of them, such as showEmpty
     * or the stream items, means building a new instance.
     */
    override fun invoke(scope: LazyListScope): Unit = homeJournalStreamScreenItems(
        streamItems = streamItems,
        showEmpty = showEmpty,
        monthChapters = monthChapters,
        fontFamily = fontFamily,
        triggerHaptic = triggerHaptic,
        onStartAddEntry = onStartAddEntry,
        locale = locale,
        onOpenDay = onOpenDay,
        cityDisplay = cityDisplay,
        zoneId = zoneId,
        title = title,
        onSwipeFocusDate = onSwipeFocusDate,
        onOpenMonthRecap = onOpenMonthRecap,
        typography = typography,
        colors = colors,
        scope = scope,
        )
}
