/*
 * Click handler for a scattered-entry list row: plays haptic feedback first, then opens the bound
 * entry's detail by its id.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

/**
 * 散布 chit 列表：单击详情。
 */
internal class ClusterSpreadSheetBodyClick(
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (String) -> Unit,
    private val entry: EntryWithPhotos
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        onEntryClick(entry.entry.id)
    }
}
