/*
 * Click handler that passes its entry's id to the supplied callback when invoked.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class GridPolaroidEntryClick(
    private val onEntryClick: (String) -> Unit,
    private val item: EntryWithPhotos,
) : () -> Unit {
    override fun invoke() {
        onEntryClick(item.entry.id)
    }
}
