/*
 * Handles a finished camera capture, sending the image either to pickup-sticker scanning or into
 * the list of draft photos, depending on purpose. An instance holds references to the caller's
 * Compose state holders, sets and queue, and invoke reads and writes them in place, so its effects
 * land directly in state the caller owns. For a meal photo the steps are: EXIF backfill, silent
 * location fetch, import through the view model, append and select the draft photo, queue a cutout
 * for drinks, report success, then try automatic cup-sticker recognition on the first photo only.
 * On every path the temporary capture file is deleted at the end.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Bundles the editor state the capture handler touches. The MutableState holders,
 * SnapshotStateList, sets and ArrayDeque are held by reference and handed on to the helper
 * functions that invoke calls. Plain values such as coverIndex, density, the ARGB colors and
 * animationsEnabled are fixed at construction, so a new instance is needed when they change.
 * tempFilePath names the capture file that invoke deletes when it finishes.
 */
internal class TakePictureCallback(
    private val uri: Uri?,
    private val purpose: MediaSourcePurpose,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val viewModel: ZhengdianViewModel,
    private val entryId: String?,
    private val context: Context,
    private val userEditedDate: MutableState<Boolean>,
    private val datetimeMillis: MutableLongState,
    private val store: MutableState<String>,
    private val latitude: MutableState<Double?>,
    private val longitude: MutableState<Double?>,
    private val city: MutableState<String>,
    private val locationPriority: MutableState<LocationSourcePriority>,
    private val locationHint: MutableState<String?>,
    private val cityCandidate: MutableState<String?>,
    private val locationNeedsLookup: MutableState<Boolean>,
    private val exifHintVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val standaloneCategory: MutableState<FoodCategory?>,
    private val currentIndex: MutableIntState,
    private val previewMode: MutableState<PhotoPreviewMode>,
    private val debugDemoMode: String?,
    private val manuallyCutoutToggledIds: MutableSet<String>,
    private val attemptedAutoCutoutIds: MutableSet<String>,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val activeAutoCutoutId: MutableState<String?>,
    private val serialAutoCutoutJob: MutableState<Job?>,
    private val presentedInSheet: Boolean,
    private val sessionCompact: Boolean?,
    private val coverIndex: Int,
    private val saving: MutableState<Boolean>,
    private val precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    private val density: Density,
    private val quickCoverStageSizePx: MutableState<IntSize>,
    private val accentArgb: Int,
    private val borderArgb: Int,
    private val shadowArgb: Int,
    private val isDark: Boolean,
    private val lastQuickStageRevealAtMs: MutableState<Long>,
    private val animationsEnabled: Boolean,
    private val settledCutoutBadgeIds: SnapshotStateList<String>,
    private val cutoutBadgeJob: MutableState<Job?>,
    private val manuallyPickedStyle: MutableState<Boolean>,
    private val displayStyle: MutableState<EntryDisplayStyle>,
    private val pickupStickerFile: MutableState<String?>,
    private val manuallyCategorizedIds: MutableSet<String>,
    private val userClearedQuickSticker: MutableState<Boolean>,
    private val pickupRawSourceFileName: MutableState<String?>,
    private val pickupCode: MutableState<String>,
    private val pickupBrand: MutableState<PickupBrand?>,
    private val pickupMode: MutableState<PickupMode?>,
    private val pickupSpec: MutableState<String>,
    private val title: MutableState<String>,
    private val userEditedPickupCode: MutableState<Boolean>,
    private val userEditedPickupBrand: MutableState<Boolean>,
    private val userEditedPickupMode: MutableState<Boolean>,
    private val userEditedPickupSpec: MutableState<Boolean>,
    private val userEditedTitle: MutableState<Boolean>,
    private val userEditedStore: MutableState<Boolean>,
    private val pickupSectionExpanded: MutableState<Boolean>,
    private val recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    private val analyzingSticker: MutableState<Boolean>,
    private val stickerScanNotice: MutableState<String?>,
    private val recropSuggestionFromRerecognize: MutableState<Boolean>,
    private val cropperOptions: MutableState<List<CropSourceOption>>,
    private val cropperInitialFileName: MutableState<String?>,
    private val cropperFallbackOnly: MutableState<Boolean>,
    private val tempFilePath: String,
) {
    // Processes one capture and reports the outcome through onDone. It suspends, so it must run in
    // a coroutine. The try/finally covers every path, including early returns and thrown
    // exceptions. Cleanup runs under NonCancellable on Dispatchers.IO, so the temp file is still
    // deleted if the calling scope is cancelled partway through. onDone(true) fires before sticker
    // recognition starts, so the caller can move on while this call keeps running.
    suspend operator fun invoke(onDone: (Boolean) -> Unit) { try {
        // A null Uri means there is nothing to process. Returning here still lets the finally
        // block delete the temp file.
        if (uri == null) return
        // 非菜品用途：按取餐码贴纸处理拍到的图片。
        if (purpose != MediaSourcePurpose.MEAL) {
            // Sticker captures skip EXIF backfill and photo import entirely. The helper receives
            // onDone, so it reports success for this path, and it also receives all the pickup and
            // cropper state it may fill in.
            processScannedStickerUri(
                draftPhotos = draftPhotos,
                entryId = entryId,
                viewModel = viewModel,
                context = context,
                userEditedDate = userEditedDate,
                datetimeMillis = datetimeMillis,
                store = store,
                latitude = latitude,
                longitude = longitude,
                city = city,
                locationPriority = locationPriority,
                locationHint = locationHint,
                cityCandidate = cityCandidate,
                locationNeedsLookup = locationNeedsLookup,
                exifHintVisible = exifHintVisible,
                pickupRawSourceFileName = pickupRawSourceFileName,
                userClearedQuickSticker = userClearedQuickSticker,
                pickupSectionExpanded = pickupSectionExpanded,
                recropOcrSuggestion = recropOcrSuggestion,
                standaloneCategory = standaloneCategory,
                currentIndex = currentIndex,
                previewMode = previewMode,
                saving = saving,
                analyzingSticker = analyzingSticker,
                pickupStickerFile = pickupStickerFile,
                pickupCode = pickupCode,
                pickupBrand = pickupBrand,
                pickupMode = pickupMode,
                pickupSpec = pickupSpec,
                title = title,
                userEditedPickupCode = userEditedPickupCode,
                userEditedPickupBrand = userEditedPickupBrand,
                userEditedPickupMode = userEditedPickupMode,
                userEditedPickupSpec = userEditedPickupSpec,
                userEditedTitle = userEditedTitle,
                userEditedStore = userEditedStore,
                stickerScanNotice = stickerScanNotice,
                recropSuggestionFromRerecognize = recropSuggestionFromRerecognize,
                cropperOptions = cropperOptions,
                cropperInitialFileName = cropperInitialFileName,
                cropperFallbackOnly = cropperFallbackOnly,
                sourceUri = uri,
                onDone = onDone,
            )
            // On this path the location lookup runs after sticker processing. On the meal path it
            // follows the EXIF backfill instead.
            fetchSilentCameraLocationIfAuthorized(context, store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup)
            return
        }
        // Captured before the new photo is appended, because afterwards the list can no longer be
        // empty. It gates the automatic recognition below: with an empty list it is true, the
        // photo is added and recognition may run; with one existing photo it is false and
        // recognition is skipped.
        val wasEmpty = draftPhotos.isEmpty()
        // 先用照片 EXIF 回填时间与位置，再尝试静默获取相机定位。
        applyExifIfNeeded(
            entryId = entryId,
            draftPhotos = draftPhotos,
            context = context,
            userEditedDate = userEditedDate,
            datetimeMillis = datetimeMillis,
            store = store,
            latitude = latitude,
            longitude = longitude,
            city = city,
            locationPriority = locationPriority,
            locationHint = locationHint,
            cityCandidate = cityCandidate,
            locationNeedsLookup = locationNeedsLookup,
            exifHintVisible = exifHintVisible,
            imageUri = uri,
        )
        fetchSilentCameraLocationIfAuthorized(context, store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup)
        // Imports the image through the view model, which yields a file name or null.
        val imported = viewModel.importPhotoFromUri(uri)
        // A null import is reported as failure and no draft photo is added. The finally block
        // still removes the temp file.
        if (imported == null) { onDone(false); return }
        // The new photo inherits the screen's current standalone category, which may be null.
        val photo = DraftPhoto(originalFileName = imported, category = standaloneCategory.value)
        // Appends and selects the new photo. For example, with two photos already present,
        // lastIndex becomes 2 and the preview switches to single-photo mode.
        draftPhotos.add(photo); currentIndex.intValue = draftPhotos.lastIndex; previewMode.value = PhotoPreviewMode.SINGLE
        // Only a photo already categorized as a drink gets a cutout queued right away, keyed by
        // the new photo's id.
        if (standaloneCategory.value == FoodCategory.DRINK) {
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
        // Success is reported as soon as the photo is in the list. The recognition below runs
        // afterwards, and its result is never passed to onDone.
        onDone(true)
        // 仅对第一张照片、且尚无贴纸时自动识别杯贴。
        if (saving.value || !wasEmpty || pickupStickerFile.value != null || !viewModel.isCupStickerAutoAvailable()) return
        // Read before applyStickerRecognition, which is handed the category state. This way the
        // check below reflects the category as it was at capture time.
        val isDrinkCategorized = standaloneCategory.value == FoodCategory.DRINK
        // No OCR over the whole photo: that result carries no sticker file and would not be applied.
        val result = viewModel.autoExtractAndRecognizeCupSticker(imported, fallbackOcrOnFullImage = false)
        // A null result, or one without a sticker file, leaves the draft and pickup fields
        // untouched.
        if (result?.stickerFileName != null) {
            // Fills the pickup fields from the recognition result. The result is tied back to the
            // new photo through its imported file name and its id.
            applyStickerRecognition(
                draftPhotos = draftPhotos,
                manuallyCategorizedIds = manuallyCategorizedIds,
                saving = saving,
                userClearedQuickSticker = userClearedQuickSticker,
                pickupStickerFile = pickupStickerFile,
                pickupRawSourceFileName = pickupRawSourceFileName,
                pickupCode = pickupCode,
                pickupBrand = pickupBrand,
                pickupMode = pickupMode,
                pickupSpec = pickupSpec,
                title = title,
                store = store,
                userEditedPickupCode = userEditedPickupCode,
                userEditedPickupBrand = userEditedPickupBrand,
                userEditedPickupMode = userEditedPickupMode,
                userEditedPickupSpec = userEditedPickupSpec,
                userEditedTitle = userEditedTitle,
                userEditedStore = userEditedStore,
                pickupSectionExpanded = pickupSectionExpanded,
                standaloneCategory = standaloneCategory,
                recognition = result,
                sourceFileName = imported,
                sourceId = photo.id,
            )
            // 识别前已是饮品的照片在上面已排过抠图，这里不重复排队。
            if (!isDrinkCategorized) {
                // Queues a cutout for the same photo id when the photo was not a drink at capture
                // time. This happens only after the sticker result has been applied.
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
    } finally {
        // 无论成功、失败还是出错，都清理拍照临时文件。
        withContext(NonCancellable + Dispatchers.IO) { takePictureCleanup(tempFilePath, context) }
    }
    }
}
