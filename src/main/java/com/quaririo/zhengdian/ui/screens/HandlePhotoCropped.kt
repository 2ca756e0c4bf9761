/*
 * Lets the user re-crop a draft photo and keeps its cutout state consistent afterwards.
 * openPhotoCropper opens the crop editor on the draft's original file, and when a crop is applied
 * it launches handlePhotoCropped in the given scope. That handler saves the new bytes and cancels
 * any queued or running cutout work for the draft. It then swaps in the new original and drops the
 * old cutout. If the draft had a cutout before, it waits for another photo's manual cutout, checks
 * the draft still holds this crop, and starts a fresh manual cutout. All coordination goes through
 * the caller's snapshot lists and MutableState holders.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Suspends because it may join another cutout job. It returns without changing anything if saving
 * fails or the draft no longer exists.
 */
internal suspend fun handlePhotoCropped(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    targetDraftId: String,
    attemptedAutoCutoutIds: MutableSet<String>,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    viewModel: ZhengdianViewModel,
    croppedBytes: ByteArray,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    cuttingDraftId: MutableState<String?>,
    manualCutoutJob: MutableState<Job?>,
    scope: CoroutineScope,
    context: Context,
    debugDemoMode: String?,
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
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
) {
    // Any exception from saving is swallowed here, and the draft stays as it was.
    val originalFileName = runCatching { viewModel.saveImageBytes(croppedBytes, "jpg") }.getOrNull()
        ?: return
    // The draft may have been removed while the editor was open, so it is found again by id.
    val currentIndex = draftPhotos.indexOfFirst { it.id == targetDraftId }
    if (currentIndex < 0) return
    val currentPhoto = draftPhotos[currentIndex]
    // A cutout only counts if it is flagged and has a non-blank file. This later decides whether
    // the cutout is redone.
    val hadCutout = currentPhoto.isCutout && !currentPhoto.cutoutFileName.isNullOrBlank()

    // Dequeued so auto cutout never processes the old image. A matching active auto job is
    // cancelled and its holders cleared, so other code sees no job running for this draft.
    pendingAutoCutoutIds.remove(targetDraftId)
    if (activeAutoCutoutId.value == targetDraftId) {
        serialAutoCutoutJob.value?.cancel()
        serialAutoCutoutJob.value = null
        activeAutoCutoutId.value = null
    }
    // Same reset for a manual cutout already running on this draft.
    if (cuttingDraftId.value == targetDraftId) {
        manualCutoutJob.value?.cancel()
        manualCutoutJob.value = null
        cuttingDraftId.value = null
    }

    // Forgetting the attempt lets auto cutout try again on the new image. The draft also loses its
    // settled badge mark.
    attemptedAutoCutoutIds.remove(targetDraftId)
    settledCutoutBadgeIds.remove(targetDraftId)
    // The new crop replaces the source image, so any previous cutout result is dropped.
    draftPhotos[currentIndex] = currentPhoto.copy(
        originalFileName = originalFileName,
        cutoutFileName = null,
        isCutout = false,
    )
    // A draft without a previous cutout just keeps the plain crop.
    if (!hadCutout || !viewModel.isCutoutAvailable()) return

    // Wait for a cutout running on another photo before redoing this one.
    if (cuttingDraftId.value != null && cuttingDraftId.value != targetDraftId) {
        // Any non-null cutting id here belongs to another draft, because a matching one was
        // cleared above. join suspends until that job ends.
        manualCutoutJob.value?.join()
    }
    val latestIndex = draftPhotos.indexOfFirst { it.id == targetDraftId }
    // Both the list and the draft can change while suspended. For example, if two crops are
    // applied quickly, the first call resumes to find the second crop's file name and stops, so
    // only the newest image is cut out.
    if (latestIndex < 0 || draftPhotos[latestIndex].originalFileName != originalFileName) return

    // Given the new file name, so the cutout runs on the fresh crop.
    startManualCutout(
        scope = scope,
        cuttingDraftId = cuttingDraftId,
        draftPhotos = draftPhotos,
        context = context,
        debugDemoMode = debugDemoMode,
        viewModel = viewModel,
        precomputedDemoCutout = precomputedDemoCutout,
        density = density,
        presentedInSheet = presentedInSheet,
        entryId = entryId,
        sessionCompact = sessionCompact,
        quickCoverStageSizePx = quickCoverStageSizePx,
        accentArgb = accentArgb,
        borderArgb = borderArgb,
        shadowArgb = shadowArgb,
        isDark = isDark,
        animationsEnabled = animationsEnabled,
        settledCutoutBadgeIds = settledCutoutBadgeIds,
        cutoutBadgeJob = cutoutBadgeJob,
        manuallyPickedStyle = manuallyPickedStyle,
        displayStyle = displayStyle,
        manualCutoutJob = manualCutoutJob,
        targetDraftId = targetDraftId,
        originalFileName = originalFileName,
    )
}

/**
 * Opens the crop editor on [draft]'s original photo; the applied crop replaces the draft's photo
 * (handlePhotoCropped).
 */
internal fun openPhotoCropper(
    viewModel: ZhengdianViewModel,
    triggerHaptic: () -> Unit,
    fullscreenViewer: FullscreenViewerController,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    cuttingDraftId: MutableState<String?>,
    manualCutoutJob: MutableState<Job?>,
    context: Context,
    debugDemoMode: String?,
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
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    draft: DraftPhoto,
) {
    // Cropping is ignored while a save is in progress.
    if (saving.value) return
    // Stops before any haptic if the file cannot be resolved or is not a regular file.
    val source = viewModel.resolvePhotoFile(draft.originalFileName)?.takeIf { it.isFile } ?: return
    triggerHaptic()
    fullscreenViewer.showPhotoCrop(source, onApplied = { bytes ->
        scope.launch {
            // Runs the suspending handler outside the editor callback. draft.id is captured when
            // the editor opens, and the handler looks it up again when the crop is applied.
            handlePhotoCropped(
                draftPhotos, pendingAutoCutoutIds, draft.id, attemptedAutoCutoutIds, settledCutoutBadgeIds, viewModel,
                bytes, activeAutoCutoutId, serialAutoCutoutJob, cuttingDraftId, manualCutoutJob, scope, context,
                debugDemoMode, precomputedDemoCutout, density, presentedInSheet, entryId, sessionCompact,
                quickCoverStageSizePx, accentArgb, borderArgb, shadowArgb, isDark, animationsEnabled, cutoutBadgeJob,
                manuallyPickedStyle, displayStyle,
            )
        }
    })
}
