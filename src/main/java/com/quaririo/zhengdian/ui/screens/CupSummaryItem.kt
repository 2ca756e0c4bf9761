/*
 * Renders the cup wall summary card as a grid item. The block count is the number of keys in
 * byNumber, the order count is the size of allPickupEntries, and the cover is that list's first
 * entry.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.io.File

internal class CupSummaryItem(
    private val byNumber: LinkedHashMap<Int, List<EntryWithPhotos>>,
    private val allPickupEntries: List<EntryWithPhotos>,
    private val resolvePhoto: (String) -> File,
    private val isDark: Boolean,
    private val onEntryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        CupWallSummaryCard(
            blockCount = byNumber.size,
            orderCount = allPickupEntries.size,
            coverEntry = allPickupEntries.firstOrNull(),
            resolvePhoto = resolvePhoto,
            isDark = isDark,
            onEntryClick = onEntryClick,
        )
    }
}
