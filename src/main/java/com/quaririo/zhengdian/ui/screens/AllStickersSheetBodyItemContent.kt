/*
 * Composable renderer for one grid cell: it looks up the item by index, works out the title, store
 * and date, and passes them with a remembered click handler to SpreadStickerGridItem.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.domain.StickerPhotoItem
import java.time.ZoneId

// 全部贴纸面板中单个网格项的内容：标题优先取照片名，否则回退到条目标题。
class AllStickersSheetBodyItemContent(
    private val items: List<StickerPhotoItem>,
    private val fallbackTitle: String,
    private val zone: ZoneId,
    private val resolvePhoto: (PhotoEntity) -> Unit,
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (StickerPhotoItem) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val photo = item.photo
        val name = item.photo.name
        // A name that is null, empty or only whitespace falls back to the entry title; for example
        // "  " trims to empty and is rejected.
        val title: String = name?.trim()?.takeIf { it.isNotEmpty() }
            ?: item.entry.displayTitle(fallbackTitle)
        val store: String? = item.entry.entry.store?.trim()
        val date = formatEntryDate(item.entry, zone)
        // Keyed on the item and both callbacks, so a different item in this slot gets a new
        // handler; the haptic runs before the click callback.
        val onClick = remember(triggerHaptic, onEntryClick, item) {
            {
                triggerHaptic()
                onEntryClick(item)
            }
        }
        SpreadStickerGridItem(photo, title, store, date, resolvePhoto, onClick)
    }
}
