/*
 * Wraps a row click as a no-argument callback that passes the entry's id to onEntryClick.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal class EntryOpenAction(
    private val onEntryClick: (String) -> Unit,
    private val item: EntryWithPhotos,
) : () -> Unit {
    override fun invoke() {
        onEntryClick(item.entry.id)
    }
}
