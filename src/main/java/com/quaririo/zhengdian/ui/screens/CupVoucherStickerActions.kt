/*
 * Form-level actions for the cup voucher's sticker, each working directly on the screen's
 * MutableState holders. One copies a pending recognition suggestion into the form, one opens the
 * full-screen sticker viewer with a recrop path into the manual cropper, and one removes the
 * sticker and clears the recognition state around it. The pending suggestion and its
 * from-re-recognize flag are shared by the first and last actions, and each of them clears both.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.Job

/** Takes over the pending suggestion's values into the form and drops the suggestion. */
internal fun applyPendingRecropSuggestion(
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    pickupCode: MutableState<String>,
    pickupBrand: MutableState<PickupBrand?>,
    pickupMode: MutableState<PickupMode?>,
    pickupSpec: MutableState<String>,
    title: MutableState<String>,
    store: MutableState<String>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
) {
    // With no pending plan this returns without touching any state, including the re-recognize
    // flag.
    val plan = recropOcrSuggestion.value ?: return
    // Only non-null suggested fields overwrite the form; a plan with code "A12" and a null brand
    // sets the code to A12 and leaves the chosen brand as it is.
    plan.suggestedCode?.let { pickupCode.value = it }
    plan.suggestedBrand?.let { pickupBrand.value = it }
    plan.suggestedMode?.let { pickupMode.value = it }
    plan.suggestedSpec?.let { pickupSpec.value = it }
    plan.suggestedDrinkName?.let { title.value = it }
    plan.suggestedStoreName?.let { store.value = it }
    // Cleared after the copy, so the suggestion row goes away once it has been applied.
    recropOcrSuggestion.value = null
    recropSuggestionFromRerecognize.value = false
}

/** Shows the sticker full screen; its recrop action opens the manual sticker cropper. */
internal fun openStickerViewer(
    viewModel: ZhengdianViewModel,
    fullscreenViewer: FullscreenViewerController,
    pickupStickerFile: MutableState<String?>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    pickupRawSourceFileName: MutableState<String?>,
    triggerHaptic: () -> Unit,
    cropperOptions: MutableState<List<CropSourceOption>>,
    cropperInitialFileName: MutableState<String?>,
    cropperFallbackOnly: MutableState<Boolean>,
) {
    // When the stored name does not resolve to a file, no viewer opens.
    val stickerFile = viewModel.resolvePhotoFile(pickupStickerFile.value) ?: return
    // canRecrop is worked out once, when the viewer opens, from the first element of the pair that
    // buildStickerCropOptions returns; onRecrop passes the same draft photos, raw source name and
    // sticker state to openStickerCropper.
    fullscreenViewer.showSticker(
        stickerFile = stickerFile,
        canRecrop = buildStickerCropOptions(draftPhotos, pickupRawSourceFileName, viewModel, pickupStickerFile).first.isNotEmpty(),
        onRecrop = {
            triggerHaptic()
            openStickerCropper(
                draftPhotos, pickupRawSourceFileName, viewModel, pickupStickerFile, cropperOptions,
                cropperInitialFileName, cropperFallbackOnly,
            )
        },
    )
}

/**
 * Drops the sticker alone (the pickup fields stay): a running re-recognition stops, and its
 * busy flags, suggestion and notice go with it.
 */
internal fun removeStickerOnly(
    rerecognizeJob: MutableState<Job?>,
    rerecognizingSticker: MutableState<Boolean>,
    analyzingSticker: MutableState<Boolean>,
    recroppingOcr: MutableState<Boolean>,
    userClearedQuickSticker: MutableState<Boolean>,
    pickupStickerFile: MutableState<String?>,
    pickupRawSourceFileName: MutableState<String?>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
) {
    // The job is cancelled and dropped first, and the busy flags are then cleared here directly
    // rather than left to the job.
    rerecognizeJob.value?.cancel()
    rerecognizeJob.value = null
    rerecognizingSticker.value = false
    analyzingSticker.value = false
    recroppingOcr.value = false
    // Set together with clearing the sticker file, to record that the sticker was removed by the
    // user.
    userClearedQuickSticker.value = true
    pickupStickerFile.value = null
    pickupRawSourceFileName.value = null
    recropOcrSuggestion.value = null
    recropSuggestionFromRerecognize.value = false
    stickerScanNotice.value = null
}
