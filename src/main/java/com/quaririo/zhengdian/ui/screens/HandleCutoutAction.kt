/*
 * Drives the cut-out workflow for draft photos. The public handleCutoutAction reacts to a user
 * tap, and enqueueAutoCutout feeds a serial background queue. The tap path ends by marking a draft
 * as cut out, revealing its badge and possibly switching to the stack style. State lives in
 * caller-owned Compose holders and plain collections: the manual-toggle set and the pending deque
 * let a user choice pull a photo out of automatic processing, and the Job holders let a newer
 * badge reveal or a tap cancel running work. On the quick cover stage, lift assets are prebaked on
 * the IO dispatcher before the draft flips to cut out.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.debug.QuickMotionDemoSupport
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.FloatRect
import com.quaririo.zhengdian.ui.components.QuickMotionMath
import com.quaririo.zhengdian.ui.components.SubjectLiftBakeCache
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suspending half of the branch that reuses an existing cut-out file. It flips the draft only
 * after the prebake returns or is skipped, so the badge is scheduled once the lift assets are
 * ready.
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
    // Copies the current element rather than latest, so changes made to the draft while the
    // prebake ran are kept.
    draftPhotos[idx] = draftPhotos[idx].copy(isCutout = true)
    scheduleCutoutBadgeReveal(
        presentedInSheet = presentedInSheet,
        entryId = entryId,
        sessionCompact = sessionCompact,
        animationsEnabled = animationsEnabled,
        settledCutoutBadgeIds = settledCutoutBadgeIds,
        scope = scope,
        cutoutBadgeJob = cutoutBadgeJob,
        photoId = draft.id,
    )
    // Checked after the flip, since this photo may have been the last visible one still without a
    // cut-out.
    maybeAutoSwitchToStack(draftPhotos, manuallyPickedStyle, displayStyle)
}

/**
 * The cut-out pill and the preview's cut-out toggle: shows the original again when the sticker is
 * on, shows a cut-out already made, or starts the manual cut-out. The user's choice wins over the
 * automatic queue, which drops this photo.
 */
internal fun handleCutoutAction(
    triggerHaptic: () -> Unit,
    manuallyCutoutToggledIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    scope: CoroutineScope,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    saving: MutableState<Boolean>,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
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
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    cuttingDraftId: MutableState<String?>,
    context: Context,
    debugDemoMode: String?,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    manualCutoutJob: MutableState<Job?>,
    draft: DraftPhoto,
) {
    // Taps are ignored while saving or while this very draft is being cut, so a second tap cannot
    // start a duplicate job or change a photo mid-save.
    if (saving.value || cuttingDraftId.value == draft.id) return
    val idx = draftPhotos.indexOfFirst { it.id == draft.id }
    if (idx < 0) return
    // Later steps work from the list's current copy, because the draft passed in may be stale.
    val latest = draftPhotos[idx]
    triggerHaptic()
    // enqueueAutoCutout returns early for any id in this set, so after a tap this photo is not
    // queued automatically while the id stays there.
    manuallyCutoutToggledIds.add(draft.id)
    pendingAutoCutoutIds.remove(draft.id)
    // If the queue is working on this photo, the whole serial job is cancelled so it cannot
    // overwrite the user's choice. Other ids left in the deque wait there, and the next
    // enqueueAutoCutout call starts a new job because the holder is then null.
    if (activeAutoCutoutId.value == draft.id) {
        serialAutoCutoutJob.value?.cancel()
        serialAutoCutoutJob.value = null
        activeAutoCutoutId.value = null
    }
    when {
        // Toggling off keeps cutoutFileName, so a later tap takes the next branch and reuses the
        // file instead of cutting again.
        latest.isCutout -> {
            draftPhotos[idx] = latest.copy(isCutout = false)
            settledCutoutBadgeIds.remove(draft.id)
        }
        // An existing file is reused inside a coroutine because the prebake suspends, so the tap
        // handler itself returns at once.
        !latest.cutoutFileName.isNullOrBlank() -> scope.launch {
            handleCutoutAction(
                latest, draftPhotos, draft, viewModel, density, presentedInSheet, entryId, sessionCompact,
                quickCoverStageSizePx, accentArgb, borderArgb, shadowArgb, isDark, animationsEnabled,
                settledCutoutBadgeIds, scope, cutoutBadgeJob, manuallyPickedStyle, displayStyle,
            )
        }
        else -> startManualCutout(
            scope, cuttingDraftId, draftPhotos, context, debugDemoMode, viewModel, precomputedDemoCutout, density,
            presentedInSheet, entryId, sessionCompact, quickCoverStageSizePx, accentArgb, borderArgb, shadowArgb,
            isDark, animationsEnabled, settledCutoutBadgeIds, cutoutBadgeJob, manuallyPickedStyle, displayStyle,
            manualCutoutJob, draft.id, latest.originalFileName,
        )
    }
}

/** The quick add sheet's cover stage (a new entry in the compact sheet) plays the lift and badge. */
private fun isQuickStage(presentedInSheet: Boolean, entryId: String?, sessionCompact: Boolean?): Boolean =
    presentedInSheet && entryId == null && sessionCompact == true

/**
 * Bakes the lift assets of a cut-out for the quick cover stage, with the sizes CutoutLiftStage
 * uses there (10 dp sticker padding), so the lift plays without waiting for its own bake.
 */
internal suspend fun prebakeCutoutAssetsForStage(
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
    cutoutFileName: String?,
) {
    val stage = quickCoverStageSizePx.value
    // Skips the bake off the quick stage or when the stored stage size has a zero or negative
    // side, since no usable sticker rect could be built from it.
    if (!isQuickStage(presentedInSheet, entryId, sessionCompact) || stage.width <= 0 || stage.height <= 0) return
    // A file name that does not resolve also skips the bake without error.
    val file = viewModel.resolvePhotoFile(cutoutFileName) ?: return
    withContext(Dispatchers.IO) {
        // A failed decode only ends the IO block, and the caller carries on without prebaked
        // assets.
        val cutout = SubjectLiftBakeCache.decodePreviewOrGet(file) ?: return@withContext
        with(density) {
            val padding = 10.dp.toPx()
            // The third and fourth values are the stage width and height minus padding on both
            // sides, floored at 1. For example, at density 2 a 300×200 px stage gives 20 px
            // padding and sizes of 260 and 160.
            val stickerRect = FloatRect(
                padding, padding, (stage.width - padding * 2).coerceAtLeast(1f), (stage.height - padding * 2).coerceAtLeast(1f),
            )
            // The cut-out's own aspect is fitted into that rect, and the rounded fitted size, at
            // least 1 px, is what the bake is made for.
            val fitted = QuickMotionMath.fittedRect(cutout.width.toFloat(), cutout.height.toFloat(), stickerRect)
            // All dp values use the stage's density. The one whole-pixel value is rounded up and
            // kept at 12 or more: 20 dp at density 0.5 gives ceil(10) = 10, which is raised to 12.
            SubjectLiftBakeCache.prebakeOrGet(
                file, fitted.width.roundToInt().coerceAtLeast(1), fitted.height.roundToInt().coerceAtLeast(1),
                2.dp.toPx().coerceAtLeast(1f), 1.7.dp.toPx(), ceil(20.dp.toPx()).toInt().coerceAtLeast(12),
                2.5.dp.toPx(), 5.dp.toPx(), 6.dp.toPx(), 11.dp.toPx(), 13.dp.toPx(), 4.dp.toPx(),
                accentArgb, borderArgb, shadowArgb, isDark,
            )
        }
    }
}

/**
 * Settles the cut-out badge of [photoId]: after the lift on the quick stage, at once elsewhere or
 * without animations. A newer reveal replaces a pending one.
 */
internal fun scheduleCutoutBadgeReveal(
    presentedInSheet: Boolean,
    entryId: String?,
    sessionCompact: Boolean?,
    animationsEnabled: Boolean,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    scope: CoroutineScope,
    cutoutBadgeJob: MutableState<Job?>,
    photoId: String,
) {
    // Any earlier pending reveal is cancelled on both branches, so an older photo's delayed reveal
    // cannot land after this one.
    cutoutBadgeJob.value?.cancel()
    if (animationsEnabled && isQuickStage(presentedInSheet, entryId, sessionCompact)) {
        // The launched overload does the waiting, and its job is stored so the next call can
        // cancel it.
        cutoutBadgeJob.value = scope.launch { scheduleCutoutBadgeReveal(settledCutoutBadgeIds, photoId) }
    } else {
        cutoutBadgeJob.value = null
        // The guarded add keeps the list free of duplicates when the same photo is settled twice.
        if (photoId !in settledCutoutBadgeIds) settledCutoutBadgeIds.add(photoId)
    }
}

/**
 * Turns the display style to the stack once every visible photo of a multi-photo draft shows its
 * cut-out, unless the user picked a style.
 */
internal fun maybeAutoSwitchToStack(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
) {
    // A style the user picked is never overridden.
    if (manuallyPickedStyle.value) return
    // Archived photos do not count, so once the remaining visible photos are all cut out, a later
    // call can switch the style.
    val visible = draftPhotos.filter { !it.archived }
    // At least two visible photos are needed. A single cut-out, or a photo flagged as cut out but
    // with a blank file name, leaves the style alone, and this function only ever sets STACK,
    // never switching back.
    if (visible.size > 1 && visible.all { it.isCutout && !it.cutoutFileName.isNullOrBlank() }) {
        displayStyle.value = EntryDisplayStyle.STACK
    }
}

/**
 * Queues [photoId] for the automatic cut-out unless the user toggled it or it was tried, and
 * starts the serial queue when none runs.
 */
internal fun enqueueAutoCutout(
    entryId: String?,
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
    manuallyCutoutToggledIds: MutableSet<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    scope: CoroutineScope,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    presentedInSheet: Boolean,
    sessionCompact: Boolean?,
    coverIndex: Int,
    saving: MutableState<Boolean>,
    context: Context,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    density: Density,
    quickCoverStageSizePx: MutableState<IntSize>,
    accentArgb: Int,
    borderArgb: Int,
    shadowArgb: Int,
    isDark: Boolean,
    lastQuickStageRevealAtMs: MutableState<Long>,
    animationsEnabled: Boolean,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    photoId: String,
) {
    // A photo is skipped after any user toggle, after an earlier attempt, or while it is already
    // waiting, so each id sits in the deque at most once.
    if (photoId in manuallyCutoutToggledIds || photoId in attemptedAutoCutoutIds || photoId in pendingAutoCutoutIds) return
    // The id is queued even while a job runs, so the running job, which was given this same deque,
    // can reach it.
    pendingAutoCutoutIds.addLast(photoId)
    // Only one serial job runs at a time. A finished or cancelled job reports isActive false, so a
    // new one is launched.
    if (serialAutoCutoutJob.value?.isActive == true) return
    serialAutoCutoutJob.value = scope.launch {
        // The launched overload gets the deque and both id sets, and debug demo mode counts only
        // when QuickMotionDemoSupport reports it available. Its Job is stored so a tap on the
        // active photo can cancel it.
        enqueueAutoCutout(
            pendingAutoCutoutIds, manuallyCutoutToggledIds, attemptedAutoCutoutIds, draftPhotos,
            debugDemoMode != null && QuickMotionDemoSupport.isDebugDemoAvailable, presentedInSheet, entryId, sessionCompact, coverIndex, saving, activeAutoCutoutId,
            debugDemoMode, viewModel, context, precomputedDemoCutout, density, quickCoverStageSizePx, accentArgb,
            borderArgb, shadowArgb, isDark, lastQuickStageRevealAtMs, animationsEnabled, settledCutoutBadgeIds, scope,
            cutoutBadgeJob, manuallyPickedStyle, displayStyle, serialAutoCutoutJob,
        )
    }
}
