/*
 * Builds the sticker and pickup editing card from state that the caller owns. Each recomposition
 * it reads the current field values and derives the recrop summary, the cover name and whether any
 * sticker crop source exists. It also builds remembered callbacks that set the matching
 * user-edited flag and fire haptics before they write a field. Sticker work (viewing,
 * re-recognizing, cropping, removing) goes to helper functions, which get the same state holders,
 * so their changes show up on the next recomposition.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All state is hoisted, and reading any holder's value here makes this composable recompose when
 * that holder changes.
 */
@Composable
internal fun CupVoucherItem(
    context: Context,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    coverIndex: Int,
    triggerHaptic: () -> Unit,
    viewModel: ZhengdianViewModel,
    isStickerBusy: Boolean,
    fullscreenViewer: FullscreenViewerController,
    scope: CoroutineScope,
    recropOcrSuggestionState: MutableState<RecropOcrDiffPlan?>,
    pickupRawSourceFileNameState: MutableState<String?>,
    pickupStickerFileState: MutableState<String?>,
    pickupCodeState: MutableState<String>,
    userEditedPickupCodeState: MutableState<Boolean>,
    pickupBrandState: MutableState<PickupBrand?>,
    userEditedPickupBrandState: MutableState<Boolean>,
    pickupModeState: MutableState<PickupMode?>,
    userEditedPickupModeState: MutableState<Boolean>,
    pickupSpecState: MutableState<String>,
    userEditedPickupSpecState: MutableState<Boolean>,
    rerecognizingStickerState: MutableState<Boolean>,
    recropSuggestionFromRerecognizeState: MutableState<Boolean>,
    stickerScanNoticeState: MutableState<String?>,
    titleState: MutableState<String>,
    storeState: MutableState<String>,
    cropperOptionsState: MutableState<List<CropSourceOption>>,
    cropperInitialFileNameState: MutableState<String?>,
    cropperFallbackOnlyState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    analyzingStickerState: MutableState<Boolean>,
    recroppingOcrState: MutableState<Boolean>,
    rerecognizeJobState: MutableState<Job?>,
    userClearedQuickStickerState: MutableState<Boolean>,
    stickerRefineSweepTickState: MutableIntState,
    pickupSectionExpandedState: MutableState<Boolean>,
    userEditedTitleState: MutableState<Boolean>,
    userEditedStoreState: MutableState<Boolean>,
    activeSourceSheetState: MutableState<MediaSourcePurpose?>,
) {
    // A null plan means no recrop suggestion is pending, so recropSummary is null as well.
    val plan: RecropOcrDiffPlan? = recropOcrSuggestionState.value
    // The label lambdas are rebuilt when the Context instance changes, so brand and mode names
    // always resolve through the current Context's resources.
    val brandLabel: (PickupBrand) -> String = remember(context) { { brand -> context.getString(brand.labelRes) } }
    val modeLabel: (PickupMode) -> String = remember(context) { { mode -> context.getString(mode.labelRes) } }
    // The summary turns brand and mode values into text through the two resource-backed lambdas
    // above.
    val recropSummary: String? = plan?.summaryLabel(brandLabel, modeLabel)
    // Only the emptiness of the first element of the returned pair matters. The options are
    // rebuilt on every recomposition, so the flag follows changes to the photos, the raw source
    // name and the sticker file.
    val hasStickerCropSource: Boolean =
        buildStickerCropOptions(draftPhotos, pickupRawSourceFileNameState, viewModel, pickupStickerFileState).first.isNotEmpty()
    // With no keys, this lambda is created once and keeps writing to the holders that were passed
    // on first composition.
    val onPickupCodeChange: (String) -> Unit = remember {
        // Pickup codes are capped at 20 characters.
        { value ->
            userEditedPickupCodeState.value = true
            // The edited flag is set even if the text is unchanged. A pasted 25-character code
            // keeps only its first 20 characters.
            pickupCodeState.value = value.take(20)
        }
    }
    // Keying on triggerHaptic makes a new haptic callback take effect. The state holders are
    // captured once.
    val onPickupBrandChange: (PickupBrand) -> Unit = remember(triggerHaptic) {
        { value ->
            triggerHaptic()
            userEditedPickupBrandState.value = true
            pickupBrandState.value = value
        }
    }
    // An out-of-range coverIndex makes getOrNull return null, so the edit is dropped. Assigning a
    // copy back into the SnapshotStateList is what notifies readers of the list.
    val onCoverNameChange: (String) -> Unit = remember(coverIndex) {
        { value ->
            val cover: DraftPhoto? = draftPhotos.getOrNull(coverIndex)
            if (cover != null) {
                // Only the name changes; every other property of the cover photo is kept by copy.
                draftPhotos[coverIndex] = cover.copy(name = value)
            }
        }
    }
    // A single photo, or none, counts as not having multiple photos.
    val hasMultiplePhotos: Boolean = draftPhotos.size > 1
    // With no cover photo at that index, the card shows an empty name.
    val coverName: String = draftPhotos.getOrNull(coverIndex)?.name ?: ""
    // A null value is accepted here and is stored as is, which clears the mode while still marking
    // it user-edited.
    val onPickupModeChange: (PickupMode?) -> Unit = remember(triggerHaptic) {
        { value ->
            triggerHaptic()
            userEditedPickupModeState.value = true
            pickupModeState.value = value
        }
    }
    // Unlike the code field, the spec text is stored without any length limit.
    val onPickupSpecChange: (String) -> Unit = remember {
        { value ->
            userEditedPickupSpecState.value = true
            pickupSpecState.value = value
        }
    }
    // applyPendingRecropSuggestion gets the suggestion holder, the target field holders and the
    // from-rerecognize flag. It does not get the user-edited flags.
    val onApplyRecropSuggestion: () -> Unit = remember(triggerHaptic) {
        {
            triggerHaptic()
            applyPendingRecropSuggestion(
                recropOcrSuggestionState, pickupCodeState, pickupBrandState, pickupModeState, pickupSpecState,
                titleState, storeState, recropSuggestionFromRerecognizeState,
            )
        }
    }
    // The viewer callback is rebuilt when the haptic callback, the ViewModel or the viewer
    // changes.
    val onOpenStickerViewer: () -> Unit = remember(triggerHaptic, viewModel, fullscreenViewer) {
        {
            triggerHaptic()
            openStickerViewer(
                viewModel, fullscreenViewer, pickupStickerFileState, draftPhotos, pickupRawSourceFileNameState,
                triggerHaptic, cropperOptionsState, cropperInitialFileNameState, cropperFallbackOnlyState,
            )
        }
    }
    // The helper gets the coroutine scope and the job holder, the busy flags, every field and its
    // user-edited flag, plus the Context. For that reason the callback is rebuilt when the scope
    // or the Context changes.
    val onRerecognizeSticker: () -> Unit = remember(triggerHaptic, viewModel, scope, context) {
        {
            triggerHaptic()
            rerecognizeCurrentSticker(
                draftPhotos, scope, savingState, rerecognizingStickerState, analyzingStickerState, recroppingOcrState,
                pickupRawSourceFileNameState, viewModel, pickupStickerFileState, rerecognizeJobState,
                userClearedQuickStickerState, recropOcrSuggestionState, recropSuggestionFromRerecognizeState,
                stickerScanNoticeState, context, stickerRefineSweepTickState, pickupSectionExpandedState,
                pickupCodeState, pickupBrandState, pickupModeState, pickupSpecState, titleState, storeState,
                userEditedPickupCodeState, userEditedPickupBrandState, userEditedPickupModeState,
                userEditedPickupSpecState, userEditedTitleState, userEditedStoreState,
            )
        }
    }
    // The callback only records STICKER as the active source purpose and starts no other work
    // itself.
    val onChooseStickerSource: () -> Unit = remember(triggerHaptic) {
        {
            triggerHaptic()
            activeSourceSheetState.value = MediaSourcePurpose.STICKER
        }
    }
    // openStickerCropper gets the same inputs that buildStickerCropOptions uses, plus the three
    // cropper holders for it to fill.
    val onOpenStickerCropper: () -> Unit = remember(triggerHaptic, viewModel) {
        {
            triggerHaptic()
            openStickerCropper(
                draftPhotos, pickupRawSourceFileNameState, viewModel, pickupStickerFileState, cropperOptionsState,
                cropperInitialFileNameState, cropperFallbackOnlyState,
            )
        }
    }
    // Removal gets the job holder and all three busy flags along with the sticker, source and
    // suggestion states, so it can reset them together.
    val onRemoveSticker: () -> Unit = remember(triggerHaptic) {
        {
            triggerHaptic()
            removeStickerOnly(
                rerecognizeJobState, rerecognizingStickerState, analyzingStickerState, recroppingOcrState,
                userClearedQuickStickerState, pickupStickerFileState, pickupRawSourceFileNameState,
                recropOcrSuggestionState, recropSuggestionFromRerecognizeState, stickerScanNoticeState,
            )
        }
    }
    // Arguments are positional, so their order must match the card's parameter order.
    // resolvePhotoFile runs on every recomposition and may get a null file name.
    CupVoucherWorkbenchCard(
        pickupCodeState.value, onPickupCodeChange, pickupBrandState.value, onPickupBrandChange, hasMultiplePhotos,
        coverName, onCoverNameChange, pickupModeState.value, onPickupModeChange, pickupSpecState.value,
        onPickupSpecChange, viewModel.resolvePhotoFile(pickupStickerFileState.value), hasStickerCropSource,
        isStickerBusy, rerecognizingStickerState.value, recropSummary, recropSuggestionFromRerecognizeState.value,
        stickerScanNoticeState.value, onApplyRecropSuggestion, onOpenStickerViewer, onRerecognizeSticker,
        onChooseStickerSource, onOpenStickerCropper, onRemoveSticker,
    )
}
