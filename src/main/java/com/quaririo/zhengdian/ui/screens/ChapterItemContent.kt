/*
 * Renders one month chapter as a header with the month and its meal count, stacked 10 dp above a
 * three-column masonry of that month's entries. The caller passes the whole chapter list plus an
 * index rather than the chapter itself.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.ChapterItemContent(
    items: List<AlbumMonthChapter>,
    latestYear: Int?,
    triggerHaptic: () -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
    highlightedEntryId: String?,
    resolvePhoto: (String) -> String?,
    onEntryClick: (String) -> Unit,
    index: Int,
) {
    // index must lie in 0 until items.size, or this lookup throws.
    val chapter = items[index]
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The meal count is the chapter's entry count; a header tap fires the haptic first, then
        // asks the caller to open that month's recap.
        AlbumChapterHeader(
            month = chapter.yearMonth,
            latestYear = latestYear,
            mealCount = chapter.entries.size,
            onOpenMonthRecap = {
                triggerHaptic()
                onOpenMonthRecap(chapter.yearMonth)
            },
        )
        ThreeColumnMasonry(
            items = chapter.entries,
            highlightedEntryId = highlightedEntryId,
            resolvePhoto = resolvePhoto,
            onEntryClick = onEntryClick,
        )
    }
}
