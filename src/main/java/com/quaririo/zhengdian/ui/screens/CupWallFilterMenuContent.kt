/*
 * Fills a dropdown column with check-marked filter items whose clicks write straight into
 * MutableState holders owned by the caller. In WALL mode it offers an all-time entry plus one
 * entry per available month, and these write selectedMonth. In any other mode it offers status
 * filters with counts derived from gridRange and byNumber, then ten hundred-number blocks that
 * write selectedBlock. Every item runs the haptic callback, updates its state and then sets
 * filterMenuExpanded to false so the menu closes. Check marks are recomputed from the current
 * state values on each recomposition.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.YearMonth
import java.util.Locale

/**
 * The ColumnScope receiver lets the items be emitted directly into the menu's column layout.
 */
@Composable
internal fun ColumnScope.CupWallFilterMenuContent(
    triggerHaptic: () -> Unit,
    filterMenuExpanded: MutableState<Boolean>,
    mode: MutableState<CupWallMode>,
    selectedMonth: MutableState<YearMonth?>,
    availableMonths: List<YearMonth>,
    statusFilter: MutableState<CupSlotFilter>,
    byNumber: Map<Int, List<EntryWithPhotos>>,
    gridRange: IntRange,
    selectedBlock: MutableState<Int?>,
    colors: ZhengdianColors,
) {
    if (mode.value == CupWallMode.WALL) {
        FilterCheckMenuItem(
            text = stringResource(R.string.filter_all_time),
            checked = selectedMonth.value == null,
            onClick = {
                triggerHaptic()
                selectedMonth.value = null
                filterMenuExpanded.value = false
            },
        )
        // When no months are available, only the all-time item is shown, with no divider.
        if (availableMonths.isNotEmpty()) {
            HorizontalDivider(color = colors.line)
            availableMonths.forEach { ym ->
                FilterCheckMenuItem(
                    text = formatCupYearMonth(ym),
                    checked = selectedMonth.value == ym,
                    onClick = {
                        triggerHaptic()
                        selectedMonth.value = ym
                        filterMenuExpanded.value = false
                    },
                )
            }
        }
        // Returning here keeps WALL mode from also showing the status and block items below.
        return
    }

    val allCount = gridRange.count()
    // Counts the range numbers that have a key in byNumber; for example, gridRange 0..999 with
    // three such keys gives 1000 for all, 3 collected and 997 unlit.
    val collectedCount = gridRange.count { it in byNumber }
    val uncollectedCount = allCount - collectedCount
    FilterCheckMenuItem(
        text = stringResource(R.string.filter_all_count_fmt, allCount),
        checked = statusFilter.value == CupSlotFilter.ALL,
        onClick = {
            triggerHaptic()
            statusFilter.value = CupSlotFilter.ALL
            filterMenuExpanded.value = false
        },
    )
    FilterCheckMenuItem(
        text = stringResource(R.string.filter_collected_count_fmt, collectedCount),
        checked = statusFilter.value == CupSlotFilter.COLLECTED,
        onClick = {
            triggerHaptic()
            statusFilter.value = CupSlotFilter.COLLECTED
            filterMenuExpanded.value = false
        },
    )
    FilterCheckMenuItem(
        text = stringResource(R.string.filter_unlit_count_fmt, uncollectedCount),
        checked = statusFilter.value == CupSlotFilter.UNCOLLECTED,
        onClick = {
            triggerHaptic()
            statusFilter.value = CupSlotFilter.UNCOLLECTED
            filterMenuExpanded.value = false
        },
    )
    HorizontalDivider(color = colors.line)
    // A null block means no hundred-number range restriction.
    FilterCheckMenuItem(
        text = stringResource(R.string.filter_all_000_999),
        checked = selectedBlock.value == null,
        onClick = {
            triggerHaptic()
            selectedBlock.value = null
            filterMenuExpanded.value = false
        },
    )
    // Ten blocks of 100 numbers each, labelled with how many are collected
    (0..9).forEach { block ->
        val start = block * 100
        val end = start + 99
        // Counts byNumber keys directly rather than through gridRange; block 2, for example, spans
        // 200..299.
        val cnt = (start..end).count { it in byNumber }
        // Empty blocks drop the count, giving "200–299" instead of "200–299 · 5", and Locale.ROOT
        // keeps the digits ASCII.
        val label = if (cnt > 0) {
            String.format(Locale.ROOT, "%03d–%03d · %d", start, end, cnt)
        } else {
            String.format(Locale.ROOT, "%03d–%03d", start, end)
        }
        FilterCheckMenuItem(
            text = label,
            checked = selectedBlock.value == block,
            onClick = {
                triggerHaptic()
                selectedBlock.value = block
                filterMenuExpanded.value = false
            },
        )
    }
}
