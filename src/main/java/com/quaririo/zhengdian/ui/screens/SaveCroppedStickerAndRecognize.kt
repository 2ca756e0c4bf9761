/*
 * Saves cropped sticker JPEG bytes through the view model, makes the saved file the current pickup
 * sticker, and clears the pending re-recognition, suggestion and notice state held in the caller's
 * Compose state holders. If OCR is available, it then recognizes the same bytes and passes the
 * result, the field states and the user-edit flags to applyRecropOcrResult. It stops with a toast
 * if saving fails, and without a message if OCR is unavailable or returns null.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.Job

// ==================== 裁剪回填与重识别 ====================

/** 把裁剪后的 JPG 字节保存为贴纸文件并回填（保存失败则提示重试）；OCR 可用时对裁剪结果重新识别并应用到取餐字段。 */
internal suspend fun saveCroppedStickerAndRecognize(
    usedFallbackSource: Boolean,
    sourceImageFileName: String?,
    mainVm: ZhengdianViewModel,
    croppedBytes: ByteArray,
    context: Context,
    pickupStickerFile: MutableState<String?>,
    pickupRawSourceFileName: MutableState<String?>,
    stickerRefineSweepTick: MutableIntState,
    userClearedQuickSticker: MutableState<Boolean>,
    sectionPickupExpanded: MutableState<Boolean>,
    rerecognizeJob: MutableState<Job?>,
    rerecognizingSticker: MutableState<Boolean>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
    recroppingOcr: MutableState<Boolean>,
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
    // A save that throws and a save that returns null are both treated as failure, so nothing
    // below runs and the existing sticker stays in place.
    val newName = runCatching { mainVm.saveImageBytes(croppedBytes, "jpg") }.getOrNull()
    if (newName == null) {
        Toast.makeText(context, context.getString(R.string.err_save_retry), Toast.LENGTH_SHORT).show()
        return
    }
    // Read the old name before overwriting it: old "a.jpg" and new "b.jpg" bump the sweep tick,
    // but a first crop (old null) does not.
    val oldSticker = pickupStickerFile.value
    // When the fallback source was used, the previously recorded raw source name is kept.
    if (!usedFallbackSource) {
        pickupRawSourceFileName.value = sourceImageFileName
    }
    pickupStickerFile.value = newName
    // 重新裁切回填后触发二次精修「扫过流光」（仅 old != null && old != new 时）。
    if (oldSticker != null && oldSticker != newName) {
        stickerRefineSweepTick.intValue += 1
    }
    userClearedQuickSticker.value = false
    sectionPickupExpanded.value = true
    // Cancel any earlier re-recognition job so it does not keep running against the replaced
    // sticker.
    rerecognizeJob.value?.cancel()
    rerecognizeJob.value = null
    rerecognizingSticker.value = false
    recropOcrSuggestion.value = null
    recropSuggestionFromRerecognize.value = false
    stickerScanNotice.value = null
    if (!mainVm.isOcrAvailable()) return
    recroppingOcr.value = true
    // The finally block resets recroppingOcr on an early return, an exception or a cancellation.
    try {
        val ocr = mainVm.recognizeStickerJpegBytes(croppedBytes) ?: return
        applyRecropOcrResult(
            pickupCode, pickupBrand, pickupMode, pickupSpec, title, store,
            userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode,
            userEditedPickupSpec, userEditedTitle, userEditedStore,
            stickerScanNotice, recropSuggestionFromRerecognize, recropOcrSuggestion,
            ocr,
        )
    } finally { recroppingOcr.value = false }
}
