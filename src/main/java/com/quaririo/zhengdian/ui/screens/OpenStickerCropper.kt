package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.ui.ZhengdianViewModel

/**
 * The photos the manual sticker cropper can cut from: the sticker's raw source photo first, then
 * each draft's original. With none on disk, the current sticker itself is the only source, and
 * the second value (fallback only) is true.
 */
internal fun buildStickerCropOptions(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    pickupRawSourceFileName: MutableState<String?>,
    viewModel: ZhengdianViewModel,
    pickupStickerFile: MutableState<String?>,
): Pair<List<CropSourceOption>, Boolean> {
    val names = (listOfNotNull(pickupRawSourceFileName.value) + draftPhotos.map { it.originalFileName }).distinct()
    val options = names.mapNotNull { name ->
        viewModel.resolvePhotoFile(name)?.takeIf { it.isFile }?.let { CropSourceOption(name, it) }
    }
    if (options.isNotEmpty()) return options to false
    val sticker = pickupStickerFile.value?.let { name ->
        viewModel.resolvePhotoFile(name)?.takeIf { it.isFile }?.let { CropSourceOption(name, it) }
    }
    return listOfNotNull(sticker) to (sticker != null)
}

/** Opens the manual sticker cropper on [preferredFileName], else on the sticker's raw source. */
internal fun openStickerCropper(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    pickupRawSourceFileName: MutableState<String?>,
    viewModel: ZhengdianViewModel,
    pickupStickerFile: MutableState<String?>,
    cropperOptions: MutableState<List<CropSourceOption>>,
    cropperInitialFileName: MutableState<String?>,
    cropperFallbackOnly: MutableState<Boolean>,
    preferredFileName: String? = null,
) {
    val (options, fallbackOnly) = buildStickerCropOptions(draftPhotos, pickupRawSourceFileName, viewModel, pickupStickerFile)
    if (options.isEmpty()) return
    cropperInitialFileName.value = listOfNotNull(preferredFileName, pickupRawSourceFileName.value)
        .firstOrNull { name -> options.any { it.fileName == name } } ?: options.first().fileName
    cropperFallbackOnly.value = fallbackOnly
    cropperOptions.value = options
}
