/*
 * Handles swipe-to-dismiss changes for one entry row: an end-to-start swipe gives haptic feedback
 * and marks the entry as pending deletion.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState

import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal class DismissEntryAction(
    private val triggerHaptic: () -> Unit,
    private val item: EntryWithPhotos,
    private val pendingDeleteItem: MutableState<EntryWithPhotos?>,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        if (value == SwipeToDismissBoxValue.EndToStart) {
            triggerHaptic()
            pendingDeleteItem.value = item
        }
        // Returning false for every value rejects the change, so the row never stays dismissed and
        // removal is left to whatever reads pendingDeleteItem.
        return false
    }
}
