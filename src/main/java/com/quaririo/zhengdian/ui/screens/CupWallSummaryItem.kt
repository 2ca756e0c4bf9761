/*
 * Fills the cup wall summary card from data computed elsewhere. The pickup total is the size of
 * the entry list, and the first entry of that list is passed as the latest entry, or null when the
 * list is empty.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable

import com.quaririo.zhengdian.data.db.EntryWithPhotos

import java.io.File

internal class CupWallSummaryItem(
    private val byNumber: LinkedHashMap<Int, List<EntryWithPhotos>>,
    private val allPickupEntries: List<EntryWithPhotos>,
    private val resolvePhoto: (String) -> File?,
    private val isDark: Boolean,
    private val onEntryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        CupWallSummaryCard(
            collectedCount = byNumber.size,
            totalValidPickups = allPickupEntries.size,
            latestEntry = allPickupEntries.firstOrNull(),
            resolvePhoto = resolvePhoto,
            isDark = isDark,
            onEntryClick = onEntryClick,
        )
    }
}
