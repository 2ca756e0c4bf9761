/*
 * A tap handler that is itself a no-argument function: it fires haptic feedback, then reports the
 * tapped entry's id.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class CupEntryTap(
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (String) -> Unit,
    private val item: EntryWithPhotos,
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        onEntryClick(item.entry.id)
    }

}
