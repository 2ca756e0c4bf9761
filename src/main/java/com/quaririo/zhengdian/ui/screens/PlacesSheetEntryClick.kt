/*
 * Click handler for one row of the places sheet: it gives haptic feedback, closes the sheet, then
 * reports the row's entry id.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class PlacesSheetEntryClick(
    val triggerHaptic: () -> Unit,
    val onEntryClick: (String) -> Unit,
    val item: EntryWithPhotos,
    val showPlacesSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        showPlacesSheet.value = false
        onEntryClick(item.entry.id)
    }
}
