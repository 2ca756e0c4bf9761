/*
 * A no-argument tap handler: it fires haptic feedback first, then hands the entry's id to the
 * click callback.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class CupEntryTapAlt(
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (String) -> Unit,
    private val item: EntryWithPhotos,
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        onEntryClick(item.entry.id)
    }

}
