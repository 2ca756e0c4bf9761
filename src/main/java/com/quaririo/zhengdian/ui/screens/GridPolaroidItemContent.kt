/*
 * Composes one cell of a lazy grid of dense polaroid cards. It takes the item by index from the
 * shared list and tilts the card slightly by a seed computed from the entry id.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File

private class GridPolaroidItemContent(
    private val items: List<EntryWithPhotos>,
    private val resolvePhoto: (String) -> File,
    private val onEntryClick: (String) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyGridItemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val entryId = item.entry.id
        // Tilt seed derived from the entry id, so each card keeps its angle
        val seedFor = remember(entryId, index) { stableSeed(entryId) }
        MonthPolaroidCard(
            item = item,
            resolvePhoto = resolvePhoto,
            dense = true,
            modifier = Modifier.rotate(shikeAngle(seedFor) * 0.16f),
            onClick = remember(onEntryClick, item) { { onEntryClick(entryId) } },
        )
    }
}
