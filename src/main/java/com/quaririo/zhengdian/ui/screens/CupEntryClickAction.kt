/*
 * Click callback for one entry that passes that entry's id to onEntryClick when invoked.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal class CupEntryClickAction(
    private val onEntryClick: (String) -> Unit,
    private val item: EntryWithPhotos,
) : () -> Unit {
    override fun invoke() = onEntryClick(item.entry.id)
}
