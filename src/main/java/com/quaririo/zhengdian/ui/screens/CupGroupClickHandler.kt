/*
 * Dispatches a group click from a plain entry list and a separately formatted code. One entry
 * opens that entry's id, and several entries pass formatted to onCodeClick.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal class CupGroupClickHandler(
    private val triggerHaptic: () -> Unit,
    private val groupEntries: List<EntryWithPhotos>,
    private val onEntryClick: (String) -> Unit,
    private val onCodeClick: (String) -> Unit,
    private val formatted: String,
) : () -> Unit {
    override fun invoke() {
        // Haptic feedback fires even for an empty list, where no navigation follows.
        triggerHaptic()
        when {
            groupEntries.size == 1 -> onEntryClick(groupEntries.first().entry.id)
            groupEntries.size > 1 -> onCodeClick(formatted)
        }
    }
}
