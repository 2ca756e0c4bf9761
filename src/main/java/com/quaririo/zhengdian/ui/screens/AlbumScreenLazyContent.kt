/*
 * Fills a lazy list with one stats summary row followed by one row per month chapter, passing the
 * callbacks and highlight state through unchanged to each chapter row.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.YearMonth

internal fun albumScreenLazyContent(
    items: List<AlbumMonthChapter>,
    stats: AlbumSummaryStats,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    latestYear: Int?,
    triggerHaptic: () -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
    highlightedEntryId: String?,
    resolvePhoto: (String) -> String?,
    onEntryClick: (String) -> Unit,
    scope: LazyListScope,
) {
    // The summary is a single unkeyed item, so it always sits above every chapter row.
    scope.item {
        StatsSummaryItem(
            stats = stats,
            typography = typography,
            colors = colors,
        )
    }
    // Keys rows by yearMonth so they keep their state when chapters shift; two chapters with the
    // same month would give duplicate keys, which the lazy list rejects.
    scope.items(
        count = items.size,
        key = { index -> items[index].yearMonth },
    ) { index ->
        ChapterItemContent(
            items = items,
            latestYear = latestYear,
            triggerHaptic = triggerHaptic,
            onOpenMonthRecap = onOpenMonthRecap,
            highlightedEntryId = highlightedEntryId,
            resolvePhoto = resolvePhoto,
            onEntryClick = onEntryClick,
            index = index,
        )
    }
}
