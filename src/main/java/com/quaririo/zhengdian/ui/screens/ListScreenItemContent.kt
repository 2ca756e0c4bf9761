/*
 * Emits one list row per entry into a lazy list. When a delete callback exists, each row is
 * wrapped in a swipe box that only allows end-to-start swipes. A swipe never removes the row
 * itself: it triggers haptics and stores the entry in the shared pending-delete state, and whoever
 * holds that state must act on it.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState

import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal fun LazyListScope.listScreenItems(
    entries: List<EntryWithPhotos>,
    highlightedEntryId: String?,
    onDeleteEntry: ((EntryWithPhotos) -> Unit)?,
    triggerHaptic: () -> Unit,
    resolvePhoto: (EntryWithPhotos) -> String?,
    fallbackTitle: String,
    onEntryClick: (EntryWithPhotos) -> Unit,
    pendingDeleteItemDelegate: MutableState<EntryWithPhotos?>,
) {
    items(entries) { item ->
        val isHighlighted = item.entry.id == highlightedEntryId
        // Without a delete callback, rows are plain and cannot be swiped.
        if (onDeleteEntry != null) {
            // rememberUpdatedState keeps the swipe callback pointing at the latest item, even when
            // the remembered dismiss state survives a recomposition with new data.
            val currentItem = rememberUpdatedState(item)
            // Returning false rejects every state change, so the row snaps back and stays visible
            // while the delete is pending.
            val dismissState =
                rememberSwipeToDismissBoxState(
                    confirmValueChange = { value ->
                        if (value == SwipeToDismissBoxValue.EndToStart) {
                            triggerHaptic()
                            pendingDeleteItemDelegate.value = currentItem.value
                        }
                        false
                    },
                )
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = {},
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true,
            ) {
                EntryListRow(
                    item = item,
                    resolvePhoto = resolvePhoto,
                    fallbackTitle = fallbackTitle,
                    isHighlighted = isHighlighted,
                    onClick = { onEntryClick(item) },
                )
            }
        } else {
            EntryListRow(
                item = item,
                resolvePhoto = resolvePhoto,
                fallbackTitle = fallbackTitle,
                isHighlighted = isHighlighted,
                onClick = { onEntryClick(item) },
            )
        }
    }
}
