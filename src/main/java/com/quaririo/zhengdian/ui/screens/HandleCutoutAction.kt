package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * `latest` supplies the cutout file name; `draft` supplies the id used to find the entry again
 * after suspension.
 */
private suspend fun handleCutoutAction(
    latest: DraftPhoto,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    draft: DraftPhoto,
    viewModel: ZhengdianViewModel,
    density: Density,
    presentedInSheet: Boolean,
    entryId: String?,
    sessionCompact: Boolean?,
    quickCoverStageSizePx: MutableState<IntSize>,
    accentArgb: Int,
    borderArgb: Int,
    shadowArgb: Int,
    isDark: Boolean,
    animationsEnabled: Boolean,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    scope: CoroutineScope,
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
) {
    // Assets are prepared before the draft is flagged ready, so anything reading cutoutReady never
    // sees it ahead of them.
    prebakeCutoutAssetsForStage(
        viewModel = viewModel,
        density = density,
        presentedInSheet = presentedInSheet,
        entryId = entryId,
        sessionCompact = sessionCompact,
        quickCoverStageSizePx = quickCoverStageSizePx,
        accentArgb = accentArgb,
        borderArgb = borderArgb,
        shadowArgb = shadowArgb,
        isDark = isDark,
        cutoutFileName = latest.cutoutFileName,
    )
    // The draft may have been removed while the assets were being prepared.
    val idx = draftPhotos.indexOfFirst { it.id == draft.id }
    if (idx < 0) return
    // Copies the current list item rather than `draft`, keeping fields changed during the
    // suspension. Assigning a new item lets the snapshot list notify observers.
    draftPhotos[idx] = draftPhotos[idx].copy(cutoutReady = true)
    // Scheduled only once the draft is confirmed present and flagged ready.
    scheduleCutoutBadgeReveal(
        presentedInSheet = presentedInSheet,
        entryId = entryId,
        sessionCompact = sessionCompact,
        enabled = animationsEnabled,
        settledCutoutBadgeIds = settledCutoutBadgeIds,
        scope = scope,
        revealJob = cutoutBadgeJob,
        assetId = draft.id,
    )
    // Runs last, so the list it receives already marks this photo's cutout as ready.
    maybeAutoSwitchToStack(draftPhotos, manuallyPickedStyle, displayStyle)
}
