/*
 * Draws one of today's entries as a tilted, tappable sticker in an indexed lazy list. Each call
 * takes the entry at the given index, turns its local clock minute into a rotation, and wraps
 * EntrySticker in a clickable Box that reports the entry id.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.components.EntrySticker
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File
import java.time.Instant
import java.time.ZoneId

class TodayFeedbackItem(
    private val items: List<EntryWithPhotos>,
    private val zone: ZoneId,
    private val onEntryClick: (String) -> Unit,
    private val resolvePhoto: (String) -> File?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on timestamp and zone, so the conversion reruns only when either changes.
        val minute = remember(item.entry.datetime, zone) {
            // Example: an entry logged at 10:42 in zone gives 42 + 3 = 45, which shikeAngle then
            // turns into the rotation.
            Instant.ofEpochMilli(item.entry.datetime).atZone(zone).minute + 3
        }
        Box(
            modifier = Modifier
                .rotate(shikeAngle(minute))
                .clickable { onEntryClick(item.entry.id) },
            contentAlignment = Alignment.Center,
        ) {
            EntrySticker(
                photos = item,
                resolvePhoto = resolvePhoto,
                sizeDp = 46.dp,
            )
        }
    }
}
