/*
 * Runs two background tasks for the add/edit entry screen and writes their results straight into
 * the Compose state holders the caller passes in. The first tries the candidate photos for a
 * pickup sticker. On a hit it fills the pickup fields through applyRecropOcrResult; on a miss it
 * posts a notice. The second works through a queue of photo ids one at a time, cutting out each
 * suitable photo. It stops as soon as saving turns true and writes a cutout back only if the draft
 * photo is still the same one. Both tasks clear their busy flags and job holders in finally
 * blocks, so a null job means nothing is in flight.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.Job
import android.os.SystemClock
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.computeCutoutStaggerDelayMs
import com.quaririo.zhengdian.ui.shouldAutoCutoutPhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Looks for a sticker across the candidate file names, giving the resolver both recognition routes
 * and the view model's availability flags. The caller's busy flags and job holder are reset on
 * every exit path.
 */
private suspend fun autoRecognizeStickerFromCurrentPhotos(
    candidates: List<String>,
    viewModel: ZhengdianViewModel,
    context: Context,
    pickupRawSourceFileName: MutableState<String?>,
    pickupStickerFile: MutableState<String?>,
    pickupSectionExpanded: MutableState<Boolean>,
    pickupCode: MutableState<String>,
    pickupBrand: MutableState<PickupBrand?>,
    pickupMode: MutableState<PickupMode?>,
    pickupSpec: MutableState<String>,
    title: MutableState<String>,
    store: MutableState<String>,
    userEditedPickupCode: MutableState<Boolean>,
    userEditedPickupBrand: MutableState<Boolean>,
    userEditedPickupMode: MutableState<Boolean>,
    userEditedPickupSpec: MutableState<Boolean>,
    userEditedTitle: MutableState<Boolean>,
    userEditedStore: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    analyzingSticker: MutableState<Boolean>,
    rerecognizingSticker: MutableState<Boolean>,
    rerecognizeJob: MutableState<Job?>,
) {
    try {
        val cupStickerAutoAvailable = viewModel.isCupStickerAutoAvailable()
        val ocrAvailable = viewModel.isOcrAvailable()

        // The first lambda extracts and recognizes a cup sticker from a whole photo, and the
        // second runs recognition on a source file directly. The two availability flags are passed
        // through so the resolver can choose which route applies.
        val hit = resolveAutoRecognizeStickerFromPhotos(
            candidates,
            cupStickerAutoAvailable,
            ocrAvailable,
            { sourceFile -> viewModel.autoExtractAndRecognizeCupSticker(sourceFile, false) },
            { sourceFile -> viewModel.recognizeStickerSourceFile(sourceFile) },
        )
        if (hit != null) {
            pickupRawSourceFileName.value = hit.sourceFileName
            // The sticker file is replaced only when the result carries one, so an earlier sticker
            // survives a hit that has no crop.
            hit.result.stickerFileName?.let { pickupStickerFile.value = it }
            pickupSectionExpanded.value = true
            // Each pickup field is passed with its user-edited flag and the notice and suggestion
            // holders, so applyRecropOcrResult sees both the new result and what the user has
            // typed.
            applyRecropOcrResult(
                pickupCode,
                pickupBrand,
                pickupMode,
                pickupSpec,
                title,
                store,
                userEditedPickupCode,
                userEditedPickupBrand,
                userEditedPickupMode,
                userEditedPickupSpec,
                userEditedTitle,
                userEditedStore,
                stickerScanNotice,
                recropSuggestionFromRerecognize,
                recropOcrSuggestion,
                hit.result,
                true,
            )
        } else {
            // On a miss the pickup fields are left as they were, and only the notice changes.
            stickerScanNotice.value = context.getString(R.string.msg_rerecognize_empty)
        }
    } finally {
        // Clear the busy state whether recognition succeeded, failed or was cancelled.
        analyzingSticker.value = false
        rerecognizingSticker.value = false
        // Clearing the job holder marks that no rerecognition is in flight.
        rerecognizeJob.value = null
    }
}

/**
 * Drains pendingAutoCutoutIds serially and tries each photo at most once, because every id goes
 * into attemptedAutoCutoutIds. Ids still queued when saving stops the loop stay in the deque.
 */
internal suspend fun enqueueAutoCutout(
    pendingAutoCutoutIds: ArrayDeque<String>,
    manuallyCutoutToggledIds: MutableSet<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    demoActive: Boolean,
    presentedInSheet: Boolean,
    entryId: String?,
    sessionCompact: Boolean?,
    coverIndex: Int,
    saving: MutableState<Boolean>,
    activeAutoCutoutId: MutableState<String?>,
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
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
    scope: CoroutineScope,
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    serialAutoCutoutJob: MutableState<Job?>,
) {
    try {
        while (pendingAutoCutoutIds.isNotEmpty() && !saving.value) {
            val photoId = pendingAutoCutoutIds.removeFirst()
            // A manual cutout toggle always wins over auto cutout, and an id that was already
            // attempted is dropped even if it was queued again.
            if (photoId in manuallyCutoutToggledIds) continue
            if (photoId in attemptedAutoCutoutIds) continue
            val photo = draftPhotos.firstOrNull { it.id == photoId } ?: continue
            // Demo mode bypasses the eligibility check, but the blank, archived and
            // existing-cutout checks below still apply in demo.
            if (!demoActive &&
                !shouldAutoCutoutPhoto(
                    originalFileName = photo.originalFileName,
                    archived = photo.archived,
                    cutoutFileName = photo.cutoutFileName,
                    category = photo.category,
                )
            ) continue
            if (photo.originalFileName.isBlank() || photo.archived) continue
            if (!photo.cutoutFileName.isNullOrBlank()) continue
            activeAutoCutoutId.value = photoId
            // The id is marked attempted before the cutout runs, so a failed photo is not retried
            // later.
            attemptedAutoCutoutIds.add(photoId)
            val result = try {
                runCutoutForDraft(
                    debugDemoMode = debugDemoMode,
                    viewModel = viewModel,
                    context = context,
                    precomputedDemoCutout = precomputedDemoCutout,
                    photoFileName = photo.originalFileName,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops, while any other
                // exception becomes a Failed outcome and the loop moves on.
                throw e
            } catch (_: Exception) {
                CutoutPhotoOutcome.Failed(reason = "auto_cutout_failed")
            }
            // The active id is cleared only if it still points at this photo, so a value someone
            // else set is not wiped.
            if (activeAutoCutoutId.value == photoId) activeAutoCutoutId.value = null
            // Saving is checked again after each suspending step, because the user may start a
            // save while a cutout is running.
            if (saving.value) break
            if (result !is CutoutPhotoOutcome.Success) continue
            // Prepares the cutout assets for the cover stage before the result is shown.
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
                cutoutFileName = result.fileName,
            )
            if (saving.value) break
            // 仅在快速新建模式下对封面照片做错峰停留；非封面不阻塞。
            val coverPhotoId = draftPhotos.getOrNull(coverIndex)?.id
            // The cover is worked out from coverIndex at this point, so a cover the user changed
            // mid-run is respected.
            val isCover = coverPhotoId == photoId
            if (presentedInSheet &&
                entryId == null &&
                sessionCompact == true &&
                isCover
            ) {
                val now = SystemClock.elapsedRealtime()
                // The stagger applies only to the cover in a new quick entry shown in a sheet. It
                // is measured from the last stage reveal, with a 580 ms minimum.
                val delayMs = computeCutoutStaggerDelayMs(
                    revealedAtMs = lastQuickStageRevealAtMs.value,
                    nowMs = now,
                    minStaggerMs = 580L,
                )
                if (delayMs > 0L) {
                    delay(delayMs)
                }
            }
            if (saving.value) break
            // The index is looked up again because the list may have changed while the loop was
            // suspended. The photo also has to be unarchived and still have the same original
            // file, so a replaced photo never receives a stale cutout.
            val idx = draftPhotos.indexOfFirst { it.id == photoId }
            if (idx >= 0 &&
                !draftPhotos[idx].archived &&
                draftPhotos[idx].originalFileName == photo.originalFileName
            ) {
                val current = draftPhotos[idx]
                // The cutout is shown only for drinks, or for any photo in demo mode, and only if
                // the user has not toggled it by hand meanwhile. Otherwise the file and bounds are
                // stored but isCutout is left unchanged.
                val shouldShowCutout = photoId !in manuallyCutoutToggledIds &&
                    (demoActive || current.category == FoodCategory.DRINK)
                draftPhotos[idx] = current.copy(
                    cutoutFileName = result.fileName,
                    cutoutNormalizedBounds = result.normalizedBounds,
                    isCutout = if (shouldShowCutout) true else current.isCutout,
                )
                if (shouldShowCutout) {
                    scheduleCutoutBadgeReveal(
                        presentedInSheet = presentedInSheet,
                        entryId = entryId,
                        sessionCompact = sessionCompact,
                        animationsEnabled = animationsEnabled,
                        settledCutoutBadgeIds = settledCutoutBadgeIds,
                        scope = scope,
                        cutoutBadgeJob = cutoutBadgeJob,
                        photoId = photoId,
                    )
                    // The display style may switch only after a visible cutout has been applied.
                    // manuallyPickedStyle is passed in so the switch can take the user's choice
                    // into account.
                    maybeAutoSwitchToStack(draftPhotos, manuallyPickedStyle, displayStyle)
                }
            }
        }
    } finally {
        // Clearing both holders on every exit, including cancellation, leaves no photo marked
        // active and no job marked running.
        activeAutoCutoutId.value = null
        serialAutoCutoutJob.value = null
    }
}
