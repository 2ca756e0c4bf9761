/*
 * Re-runs sticker recognition for the entry being edited and feeds any result into the form's
 * state. The public entry point checks the busy flags, picks a raw source photo, sets the
 * rerecognizing flag and launches the private worker with every state holder it touches. The
 * worker first tries automatic sticker extraction on the raw photo, which may swap the current
 * sticker file, and otherwise reads the sticker or photo from disk for plain OCR. A usable result
 * goes to applyRecropOcrResult, else an empty-result notice is set, and the worker clears its flag
 * and job whatever happens.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts recognising the current sticker again, from the photo it was cut from (else the first
 * photo) or the sticker itself; nothing starts while saving or while the sticker is busy.
 */
internal fun rerecognizeCurrentSticker(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    rerecognizingSticker: MutableState<Boolean>,
    analyzingSticker: MutableState<Boolean>,
    recroppingOcr: MutableState<Boolean>,
    pickupRawSourceFileName: MutableState<String?>,
    viewModel: ZhengdianViewModel,
    pickupStickerFile: MutableState<String?>,
    rerecognizeJob: MutableState<Job?>,
    userClearedQuickSticker: MutableState<Boolean>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
    context: Context,
    stickerRefineSweepTick: MutableIntState,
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
) {
    // Any running save, rerecognition, analysis or recrop makes this a no-op, so two recognitions
    // never write the same fields at once.
    if (saving.value || rerecognizingSticker.value || analyzingSticker.value || recroppingOcr.value) return
    // Example: with no recorded raw source and photos [archived A, B], B's original file is used;
    // with no unarchived photo the source is null and only the OCR fallback can run.
    val rawSource = pickupRawSourceFileName.value ?: draftPhotos.firstOrNull { !it.archived }?.originalFileName
    // The flag is set before launching, so a second call made before the coroutine starts is
    // already rejected by the guard above.
    rerecognizingSticker.value = true
    userClearedQuickSticker.value = false
    stickerScanNotice.value = null
    // The job handle is stored here and set back to null by the worker's finally block when it
    // ends.
    rerecognizeJob.value = scope.launch {
        rerecognizeCurrentSticker(
            rawSource, viewModel, pickupStickerFile.value, context, pickupStickerFile, pickupRawSourceFileName,
            stickerRefineSweepTick, pickupSectionExpanded, pickupCode, pickupBrand, pickupMode, pickupSpec, title,
            store, userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode, userEditedPickupSpec,
            userEditedTitle, userEditedStore, stickerScanNotice, recropSuggestionFromRerecognize, recropOcrSuggestion,
            rerecognizingSticker, rerecognizeJob,
        )
    }
}

/**
 * Holds the state delegates rather than values so results land in the live form state after the
 * suspension points.
 */
private suspend fun rerecognizeCurrentSticker(
    rawSource: String?,
    viewModel: ZhengdianViewModel,
    currentSticker: String?,
    context: Context,
    pickupStickerFileDelegate: MutableState<String?>,
    pickupRawSourceFileNameDelegate: MutableState<String?>,
    stickerRefineSweepTickDelegate: MutableIntState,
    pickupSectionExpandedDelegate: MutableState<Boolean>,
    pickupCodeDelegate: MutableState<String>,
    pickupBrandDelegate: MutableState<PickupBrand?>,
    pickupModeDelegate: MutableState<PickupMode?>,
    pickupSpecDelegate: MutableState<String>,
    titleDelegate: MutableState<String>,
    storeDelegate: MutableState<String>,
    userEditedPickupCodeDelegate: MutableState<Boolean>,
    userEditedPickupBrandDelegate: MutableState<Boolean>,
    userEditedPickupModeDelegate: MutableState<Boolean>,
    userEditedPickupSpecDelegate: MutableState<Boolean>,
    userEditedTitleDelegate: MutableState<Boolean>,
    userEditedStoreDelegate: MutableState<Boolean>,
    stickerScanNoticeDelegate: MutableState<String?>,
    recropSuggestionFromRerecognizeDelegate: MutableState<Boolean>,
    recropOcrSuggestionDelegate: MutableState<RecropOcrDiffPlan?>,
    rerecognizingStickerDelegate: MutableState<Boolean>,
    rerecognizeJobDelegate: MutableState<Job?>
) {
    try {
        // Read inside the coroutine, so it reflects the sticker at the moment the work actually
        // begins.
        var prevSticker = pickupStickerFileDelegate.value
        var result: CupStickerRecognitionResult? = null
        if (rawSource != null && viewModel.isCupStickerAutoAvailable()) {
            val ir = viewModel.autoExtractAndRecognizeCupSticker(rawSource, false)
            val stickerName = ir?.stickerFileName
            // Both the result and its sticker name must be present; otherwise result stays null
            // and the OCR fallback below gets its chance.
            if (ir != null && stickerName != null) {
                pickupRawSourceFileNameDelegate.value = rawSource
                pickupStickerFileDelegate.value = stickerName
                // The refine sweep tick moves only when an earlier sticker is replaced by a
                // different one, e.g. "a" to "b" takes it from 3 to 4; a first sticker or the same
                // name leaves it alone.
                if (prevSticker != null && stickerName != prevSticker) {
                    val prevTick = stickerRefineSweepTickDelegate.intValue
                    stickerRefineSweepTickDelegate.intValue = prevTick + 1
                }
                pickupSectionExpandedDelegate.value = true
                result = ir
            }
        }
        // Fall back to plain OCR on the current sticker or the raw photo.
        if (result == null && viewModel.isOcrAvailable()) {
            // currentSticker is the value captured at launch; this branch runs only when auto
            // extraction gave nothing, so that sticker is preferred over the raw photo.
            val name = currentSticker ?: rawSource
            val file = name?.let { viewModel.resolvePhotoFile(it) }
            if (file != null && file.exists()) {
                val bytes =
                    withContext(Dispatchers.IO) {
                        // Read failures become null instead of throwing, so they end in the
                        // empty-result notice like an unreadable file.
                        runCatching { file.readBytes() }.getOrNull()
                    }
                if (bytes != null && bytes.isNotEmpty()) {
                    result = viewModel.recognizeStickerJpegBytes(bytes)
                }
            }
        }
        // A result with no recognised field counts as empty, so a blank OCR pass never overwrites
        // the form.
        if (result != null && result.hasAnyRecognizedField) {
            // Every field with its user-edited flag, plus the notice and recrop suggestion states,
            // goes to the shared apply step; the final true is passed with this rerecognize call.
            applyRecropOcrResult(
                pickupCodeDelegate,
                pickupBrandDelegate,
                pickupModeDelegate,
                pickupSpecDelegate,
                titleDelegate,
                storeDelegate,
                userEditedPickupCodeDelegate,
                userEditedPickupBrandDelegate,
                userEditedPickupModeDelegate,
                userEditedPickupSpecDelegate,
                userEditedTitleDelegate,
                userEditedStoreDelegate,
                stickerScanNoticeDelegate,
                recropSuggestionFromRerecognizeDelegate,
                recropOcrSuggestionDelegate,
                result,
                true
            )
        } else {
            // Reached when no path produced a result or the result had no fields.
            stickerScanNoticeDelegate.value = context.getString(R.string.msg_rerecognize_empty)
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the busy guard in the entry point
        // never stays stuck.
        rerecognizingStickerDelegate.value = false
        rerecognizeJobDelegate.value = null
    }
}
