/*
 * Runs a manual cut-out of one draft photo as a launched job and applies the result to the draft
 * list. startManualCutout marks the draft as cutting and stores the job; the coroutine gets an
 * outcome, prebakes stage assets, writes the cut-out into the matching draft, schedules its badge
 * reveal and may switch the display style, or shows a toast for the other outcomes. The finally
 * step clears the cutting id and job only while they still belong to this run, so a newer cut-out
 * started meanwhile keeps its markers.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal suspend fun manualCutoutCoroutine(
    sourceFileName: String,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    targetId: String,
    context: Context,
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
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
    cuttingDraftId: MutableState<String?>,
    manualCutoutJob: MutableState<Job?>,
) {
    try {
        // Suspends until the cut-out finishes; an exception or cancellation here skips the when
        // block but still reaches finally.
        val outcome = runCutoutForDraft(
            debugDemoMode = debugDemoMode,
            viewModel = viewModel,
            context = context,
            precomputedDemoCutout = precomputedDemoCutout,
            photoFileName = sourceFileName,
        )
        when (outcome) {
            is CutoutPhotoOutcome.Success -> {
                // Runs for every success, even when the draft turns out below to be gone or
                // changed.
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
                    cutoutFileName = outcome.fileName,
                )
                val index = draftPhotos.indexOfFirst { it.id == targetId }
                // The result is written only if the draft still exists and still holds the same
                // source photo; if it was removed (index -1) or its photo replaced while the
                // cut-out ran, the result is dropped.
                if (index >= 0 && draftPhotos[index].originalFileName == sourceFileName) {
                    draftPhotos[index] = draftPhotos[index].copy(
                        cutoutFileName = outcome.fileName,
                        cutoutNormalizedBounds = outcome.normalizedBounds,
                        isCutout = true,
                    )
                    // Reached only after the draft was updated, so a dropped result gets no badge
                    // and no style change.
                    scheduleCutoutBadgeReveal(
                        presentedInSheet = presentedInSheet,
                        entryId = entryId,
                        sessionCompact = sessionCompact,
                        animationsEnabled = animationsEnabled,
                        settledCutoutBadgeIds = settledCutoutBadgeIds,
                        scope = scope,
                        cutoutBadgeJob = cutoutBadgeJob,
                        photoId = targetId,
                    )
                    maybeAutoSwitchToStack(draftPhotos, manuallyPickedStyle, displayStyle)
                }
            }
            is CutoutPhotoOutcome.NoSubject -> {
                Toast.makeText(context, context.getString(R.string.msg_cutout_no_subject), Toast.LENGTH_SHORT).show()
            }
            is CutoutPhotoOutcome.ModelUnavailable -> {
                Toast.makeText(context, context.getString(R.string.msg_cutout_unavailable), Toast.LENGTH_SHORT).show()
            }
            is CutoutPhotoOutcome.Failed -> {
                // Failed shows the same no-subject message as NoSubject.
                Toast.makeText(context, context.getString(R.string.msg_cutout_no_subject), Toast.LENGTH_SHORT).show()
            }
        }
    } finally {
        // Runs after success, any other outcome, an exception or cancellation, so this run's
        // markers are released however it ends.
        finishManualCutout(targetId, cuttingDraftId, manualCutoutJob)
    }
}

private suspend fun finishManualCutout(
    targetId: String,
    cuttingDraftId: MutableState<String?>,
    manualCutoutJob: MutableState<Job?>,
) {
    // Cleared only while it still names this draft, so a cut-out started since for another draft
    // keeps its marker.
    if (cuttingDraftId.value == targetId) {
        cuttingDraftId.value = null
    }
    // Identity check against the running coroutine's own Job: if a newer launch has replaced
    // manualCutoutJob, that reference is left in place.
    if (manualCutoutJob.value === currentCoroutineContext()[Job]) {
        manualCutoutJob.value = null
    }
}

/**
 * Cuts out a draft's photo through the view model. A debug demo's precomputed cut-out stands in
 * for the model when one was prepared (the demos are switched off in this build).
 */
internal suspend fun runCutoutForDraft(
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
    context: Context,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    photoFileName: String,
): CutoutPhotoOutcome =
    precomputedDemoCutout.value?.takeIf { debugDemoMode != null }
        ?: viewModel.cutoutPhoto(photoFileName)

/** Marks [targetDraftId] as being cut and runs [manualCutoutCoroutine] for it as the manual job. */
internal fun startManualCutout(
    scope: CoroutineScope,
    cuttingDraftId: MutableState<String?>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    context: Context,
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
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
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    manualCutoutJob: MutableState<Job?>,
    targetDraftId: String,
    originalFileName: String,
) {
    // Set before launching so the draft shows as cutting at once; the launched coroutine's finally
    // clears it.
    cuttingDraftId.value = targetDraftId
    // The returned Job is stored so finishManualCutout can compare it with its own Job and clear
    // it only for this run.
    manualCutoutJob.value = scope.launch {
        manualCutoutCoroutine(
            originalFileName, draftPhotos, targetDraftId, context, debugDemoMode, viewModel, precomputedDemoCutout,
            density, presentedInSheet, entryId, sessionCompact, quickCoverStageSizePx, accentArgb, borderArgb,
            shadowArgb, isDark, animationsEnabled, settledCutoutBadgeIds, scope, cutoutBadgeJob, manuallyPickedStyle,
            displayStyle, cuttingDraftId, manualCutoutJob,
        )
    }
}
