/*
 * Renders one entry as a row within a RowScope by passing the stored item, photo resolver,
 * fallback title and highlight flag through to EntryListRow.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.quaririo.zhengdian.data.db.EntryWithPhotos

import java.io.File

internal class SwipeEntryRow(
    private val item: EntryWithPhotos,
    private val resolvePhoto: (String) -> File,
    private val fallbackTitle: String,
    private val isHighlighted: Boolean,
    private val onEntryClick: (String) -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        EntryListRow(
            item = item,
            resolvePhoto = resolvePhoto,
            fallbackTitle = fallbackTitle,
            trailingMeta = null,
            isHighlighted = isHighlighted,
            onClick = { onEntryClick(item.entry.id) },
        )
    }
}
