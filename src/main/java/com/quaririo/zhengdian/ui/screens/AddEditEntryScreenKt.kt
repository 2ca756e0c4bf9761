package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.Job

/**
 * All UI state is passed in as MutableState and written here directly.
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
    pickupSpec: MutableState<String?>,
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
        // Both availability flags are read once, so every candidate in this pass is tried under
        // the same settings.
        val cupStickerAutoAvailable = viewModel.isCupStickerAutoAvailable()
        val ocrAvailable = viewModel.isOcrAvailable()

        // A null hit means no candidate photo gave a result; the empty-result notice is shown then
        // and no pickup field is changed.
        val hit = resolveAutoRecognizeStickerFromPhotos(
            candidates,
            cupStickerAutoAvailable,
            ocrAvailable,
            { sourceFile -> viewModel.autoRecognizeStickerSourceFile(sourceFile) },
            { sourceFile -> viewModel.recognizeStickerSourceFile(sourceFile) },
        )
        if (hit != null) {
            pickupRawSourceFileName.value = hit.sourceFileName
            // A result without a sticker file keeps the previous sticker rather than clearing it.
            hit.result.stickerFileName?.let { pickupStickerFile.value = it }
            pickupSectionExpanded.value = true
            // The userEdited flags are passed along with each field they belong to, and the
            // suggestion state is updated from this same result.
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
            stickerScanNotice.value = context.getString(R.string.msg_rerecognize_empty)
        }
    } finally {
        // Clear the busy state whether recognition succeeded, failed or was cancelled.
        analyzingSticker.value = false
        rerecognizingSticker.value = false
        rerecognizeJob.value = null
    }
}
