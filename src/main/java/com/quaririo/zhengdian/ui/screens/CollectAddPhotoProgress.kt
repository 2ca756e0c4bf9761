/*
 * Keeps an add-entry screen in step with a photo-adding session by handling each progress update
 * the session emits. Each update is first passed to applyPhotoProgress along with the draft photo
 * list and the date, store and location state holders. Then, unless a save is running or the first
 * sticker analysis is unfinished, every drink photo with a source file is offered to
 * enqueueAutoCutout. That call gets the shared cutout queue, the attempted and manually toggled id
 * sets, the job holders, and the drawing and theme values it needs.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.AddPhotoProgress
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Suspends for as long as the progress stream keeps running or until the calling coroutine is
 * cancelled, so it is meant to be launched in its own coroutine. Most parameters are not used here
 * and are only forwarded to applyPhotoProgress or enqueueAutoCutout.
 */
internal suspend fun collectAddPhotoProgress(
    initialSession: AddEntrySession?,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    initialExifApplied: MutableState<Boolean>,
    userEditedDate: MutableState<Boolean>,
    datetimeMillis: MutableLongState,
    exifHintVisible: MutableState<Boolean>,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    initialStickerAnalysisDone: MutableState<Boolean>,
    entryId: String?,
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
    manuallyCutoutToggledIds: MutableSet<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    scope: CoroutineScope,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    presentedInSheet: Boolean,
    sessionCompact: Boolean?,
    coverIndex: Int,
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
) {
    // Without a session there is nothing to observe, so the function returns at once and changes
    // no state.
    val sess = initialSession ?: return
    // Every emission runs the full handler. The form-field update always happens first, so the
    // cutout scan below sees whatever applyPhotoProgress has just written into draftPhotos.
    sess.progress.collect { p ->
        applyPhotoProgress(
            draftPhotos = draftPhotos,
            initialExifApplied = initialExifApplied,
            userEditedDate = userEditedDate,
            datetimeMillis = datetimeMillis,
            exifHintVisible = exifHintVisible,
            store = store,
            latitude = latitude,
            longitude = longitude,
            city = city,
            locationPriority = locationPriority,
            locationHint = locationHint,
            cityCandidate = cityCandidate,
            locationNeedsLookup = locationNeedsLookup,
            progress = p,
        )
        // Auto cutout is held back while saving and until the first sticker analysis is done. For
        // example, an update that arrives while saving is true still updates the fields, but
        // queues nothing for that emission.
        if (!saving.value && initialStickerAnalysisDone.value) {
            // The whole list is scanned again on every emission, so the same photo id can be
            // offered many times. Skipping repeats is left to enqueueAutoCutout, which receives
            // the attempted and pending id collections.
            draftPhotos.forEach { photo ->
                if (photo.originalFileName.isNotBlank() &&
                    photo.category == FoodCategory.DRINK
                ) {
                    // Each qualifying photo is passed by its id only, together with the shared
                    // queue and job state, so all enqueued work goes through one set of holders.
                    enqueueAutoCutout(
                        entryId = entryId,
                        debugDemoMode = debugDemoMode,
                        viewModel = viewModel,
                        manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                        attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                        pendingAutoCutoutIds = pendingAutoCutoutIds,
                        draftPhotos = draftPhotos,
                        scope = scope,
                        activeAutoCutoutId = activeAutoCutoutId,
                        serialAutoCutoutJob = serialAutoCutoutJob,
                        presentedInSheet = presentedInSheet,
                        sessionCompact = sessionCompact,
                        coverIndex = coverIndex,
                        saving = saving,
                        context = context,
                        precomputedDemoCutout = precomputedDemoCutout,
                        density = density,
                        quickCoverStageSizePx = quickCoverStageSizePx,
                        accentArgb = accentArgb,
                        borderArgb = borderArgb,
                        shadowArgb = shadowArgb,
                        isDark = isDark,
                        lastQuickStageRevealAtMs = lastQuickStageRevealAtMs,
                        animationsEnabled = animationsEnabled,
                        settledCutoutBadgeIds = settledCutoutBadgeIds,
                        cutoutBadgeJob = cutoutBadgeJob,
                        manuallyPickedStyle = manuallyPickedStyle,
                        displayStyle = displayStyle,
                        photoId = photo.id,
                    )
                }
            }
        }
    }
}
