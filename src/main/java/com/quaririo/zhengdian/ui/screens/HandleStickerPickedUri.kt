/*
 * Entry point for a sticker image the user has picked. It hands the chosen URI, together with
 * every screen state holder, to processScannedStickerUri and adds no logic of its own. Because it
 * is a suspend function, it must be called from a coroutine and returns only after
 * processScannedStickerUri returns. The holders are passed as references rather than values, so
 * anything the callee writes into them changes the caller's Compose state directly.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel

/**
 * Each MutableState, MutableIntState, MutableLongState and SnapshotStateList parameter belongs to
 * the calling screen and is forwarded unchanged. The callee can therefore read the current form
 * values, such as title, store and pickup fields, and write new ones into the same holders.
 * entryId may be null, and this function passes it through without checking it. onFinished
 * receives the Boolean result that the callee reports.
 */
internal suspend fun handleStickerPickedUri(
    uri: Uri,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    entryId: String?,
    viewModel: ZhengdianViewModel,
    context: Context,
    userEditedDate: MutableState<Boolean>,
    datetimeMillis: MutableLongState,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    exifHintVisible: MutableState<Boolean>,
    pickupRawSourceFileName: MutableState<String?>,
    userClearedQuickSticker: MutableState<Boolean>,
    pickupSectionExpanded: MutableState<Boolean>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    standaloneCategory: MutableState<FoodCategory?>,
    currentIndex: MutableIntState,
    previewMode: MutableState<PhotoPreviewMode>,
    saving: MutableState<Boolean>,
    analyzingSticker: MutableState<Boolean>,
    pickupStickerFile: MutableState<String?>,
    pickupCode: MutableState<String>,
    pickupBrand: MutableState<PickupBrand?>,
    pickupMode: MutableState<PickupMode?>,
    pickupSpec: MutableState<String>,
    title: MutableState<String>,
    userEditedPickupCode: MutableState<Boolean>,
    userEditedPickupBrand: MutableState<Boolean>,
    userEditedPickupMode: MutableState<Boolean>,
    userEditedPickupSpec: MutableState<Boolean>,
    userEditedTitle: MutableState<Boolean>,
    userEditedStore: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    cropperOptions: MutableState<List<CropSourceOption>>,
    cropperInitialFileName: MutableState<String?>,
    cropperFallbackOnly: MutableState<Boolean>,
    onFinished: (Boolean) -> Unit,
) {
    // Named arguments keep the many parameters that share a type, such as the
    // MutableState<Boolean> flags, from being matched to the wrong slot if either signature is
    // reordered. Only two names change on the way through: uri becomes sourceUri, and onFinished
    // becomes onDone. Every other argument keeps the name it has here. Because this is the last
    // statement, this function's completion is exactly the callee's completion, and any exception
    // the callee throws reaches the caller without being caught.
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
        onDone = onFinished,
    )
}
