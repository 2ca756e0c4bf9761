/*
 * Turns the add/edit entry screen's draft-removal state into one (Int) -> Unit callback. Each call
 * hands the captured photo list, id sets, auto-cutout queue and state holders, plus the index, to
 * removeDraftAt.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.collections.ArrayDeque

internal class AddEditEntryRemoveDraft(
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val triggerHaptic: () -> Unit,
    private val manuallyCutoutToggledIds: MutableSet<String>,
    private val manuallyCategorizedIds: MutableSet<String>,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val savingState: MutableState<Boolean>,
    private val currentIndexState: MutableIntState,
    private val previewModeState: MutableState<PhotoPreviewMode>,
) : (Int) -> Unit {

    /**
     * The captured objects are shared references, so whatever removeDraftAt changes in them is
     * what the screen reads next.
     */
    override fun invoke(index: Int) {
        removeDraftAt(
            draftPhotos, triggerHaptic, manuallyCutoutToggledIds, manuallyCategorizedIds, pendingAutoCutoutIds, savingState, currentIndexState, previewModeState, index = index,
        )
    }
}
