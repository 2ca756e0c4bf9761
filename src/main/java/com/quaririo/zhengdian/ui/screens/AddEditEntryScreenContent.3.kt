package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlinx.coroutines.CoroutineScope

/**
 * This holds the values and state holders for the add/edit entry list. Plain parameters such as
 * safeCurrentIndex, coverIndex, effectivePickupExpanded and isStickerBusy are fixed when the
 * instance is built, so a new instance is needed for the list to see a change to them. The
 * MutableState, MutableIntState, MutableLongState and SnapshotStateList holders are handed to the
 * child items unchanged, so a write from any item shows in every other item that reads the same
 * holder. pendingAutoCutoutIds is a plain ArrayDeque and not snapshot state, so Compose does not
 * observe changes to it.
 */
private class AddEditEntryScreenContent(
    private val presentedInSheet: Boolean,
    private val triggerHaptic: () -> Unit,
    private val safeCurrentIndex: Int,
    private val manuallyCategorizedIds: Set<String>,
    private val entryId: String?,
    private val debugDemoMode: String?,
    private val viewModel: ZhengdianViewModel,
    private val manuallyCutoutToggledIds: Set<String>,
    private val attemptedAutoCutoutIds: Set<String>,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val density: Density,
    private val sessionCompact: Boolean?,
    private val accentArgb: Int,
    private val borderArgb: Int,
    private val shadowArgb: Int,
    private val isDark: Boolean,
    private val coverIndex: Int,
    private val animationsEnabled: Boolean,
    private val initialDrinkTag: Boolean,
    private val currentDraft: DraftPhoto,
    private val visibleDrafts: List<DraftPhoto>,
    private val previewEntry: EntryWithPhotos?,
    private val fullscreenViewer: FullscreenViewerController,
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
    private val effectivePickupExpanded: Boolean,
    private val isStickerBusy: Boolean,
    private val currentLocationPermissionLauncher:
        androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String,
        Boolean>>,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val savingState: MutableState<Boolean>,
    private val activeSourceSheetState: MutableState<MediaSourcePurpose?>,
    private val standaloneCategoryState: MutableState<FoodCategory?>,
    private val pickupSectionExpandedState: MutableState<Boolean>,
    private val activeAutoCutoutIdState: MutableState<String?>,
    private val serialAutoCutoutJobState:
        MutableState<kotlinx.coroutines.Job?>,
    private val precomputedDemoCutoutState: MutableState<CutoutPhotoOutcome.Success?>,
    private val quickCoverStageSizePxState: MutableState<IntSize>,
    private val lastQuickStageRevealAtMsState: MutableState<Long?>,
    private val settledCutoutBadgeIds: SnapshotStateList<String>,
    private val cutoutBadgeJobState: MutableState<kotlinx.coroutines.Job?>,
    private val manuallyPickedStyleState: MutableState<Boolean>,
    private val displayStyleState: MutableState<EntryDisplayStyle>,
    private val previewModeState: MutableState<PhotoPreviewMode>,
    private val cuttingDraftIdState: MutableState<String?>,
    private val manualCutoutJobState: MutableState<kotlinx.coroutines.Job?>,
    private val currentIndexState: MutableIntState,
    private val exifHintVisibleState: MutableState<Boolean>,
    private val recropOcrSuggestionState: MutableState<RecropOcrDiffPlan?>,
    private val pickupRawSourceFileNameState: MutableState<String?>,
    private val pickupStickerFileState: MutableState<String?>,
    private val pickupCodeState: MutableState<String>,
    private val userEditedPickupCodeState: MutableState<Boolean>,
    private val pickupBrandState: MutableState<PickupBrand?>,
    private val userEditedPickupBrandState: MutableState<Boolean>,
    private val pickupModeState: MutableState<PickupMode?>,
    private val userEditedPickupModeState: MutableState<Boolean>,
    private val pickupSpecState: MutableState<String>,
    private val userEditedPickupSpecState: MutableState<Boolean>,
    private val rerecognizingStickerState: MutableState<Boolean>,
    private val recropSuggestionFromRerecognizeState: MutableState<Boolean>,
    private val stickerScanNoticeState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val storeState: MutableState<String>,
    private val cropperOptionsState: MutableState<List<CropSourceOption>>,
    private val cropperInitialFileNameState: MutableState<String?>,
    private val cropperFallbackOnlyState: MutableState<Boolean>,
    private val analyzingStickerState: MutableState<Boolean>,
    private val recroppingOcrState: MutableState<Boolean>,
    private val rerecognizeJobState: MutableState<kotlinx.coroutines.Job?>,
    private val userClearedQuickStickerState: MutableState<Boolean>,
    private val stickerRefineSweepTickState: MutableIntState,
    private val userEditedTitleState: MutableState<Boolean>,
    private val userEditedStoreState: MutableState<Boolean>,
    private val showStorePickerState: MutableState<Boolean>,
    private val latitudeState: MutableState<Double?>,
    private val longitudeState: MutableState<Double?>,
    private val cityState: MutableState<String>,
    private val locationPriorityState: MutableState<LocationSourcePriority>,
    private val locationHintState: MutableState<String?>,
    private val cityCandidateState: MutableState<String>,
    private val locationNeedsLookupState: MutableState<Boolean>,
    private val datetimeMillisState: MutableLongState,
    private val showDatePickerState: MutableState<Boolean>,
    private val showMapPickerState: MutableState<Boolean>,
    private val locatingCurrentState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
) {
    // This is an operator so a built instance can be called like a composable:
    // content(innerPadding). innerPadding is applied before the keyboard padding, and both add up
    // on the list.
    @Composable
    operator fun invoke(innerPadding: androidx.compose.foundation.layout.PaddingValues) {
        // This applies only in a sheet. It goes into contentPadding and not the modifier, so items
        // can scroll behind the navigation bar while the last item can still be scrolled clear of
        // it.
        val sheetBottomInset = if (presentedInSheet) {
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            } else {
                0.dp
            }
        // Inside a sheet the keyboard padding leaves out the navigation bar, and the list adds
        // that bar's height to its bottom content padding instead. So the bar is counted once,
        // whether or not the keyboard is open. Example: with a 300dp keyboard and a 48dp bar, the
        // modifier pads 252dp and the content padding is 36 + 48 = 84dp. The last item then sits
        // 336dp from the bottom, which is the 300dp keyboard plus the base 36dp. Outside a sheet
        // the modifier pads the full 300dp, and the content padding stays at 36dp.
        LazyColumn(
                            modifier =
                                Modifier.fillMaxSize()
                                    .padding(innerPadding)
                                    .windowInsetsPadding(
                                        if (presentedInSheet) {
                                            // exclude subtracts the bar height side by side and
                                            // never goes below zero. When the keyboard is hidden
                                            // this adds no padding, and the bar is still cleared
                                            // by sheetBottomInset.
                                            WindowInsets.ime
                                                .exclude(WindowInsets.navigationBars)
                                        } else {
                                            // No navigation bar term is used here, because
                                            // sheetBottomInset is 0.dp off-sheet. Padding for the
                                            // full keyboard cannot count the bar twice.
                                            WindowInsets.ime
                                        },
                                    ),
                            contentPadding =
                                PaddingValues(
                                    start = 16.dp,
                                    top = 8.dp,
                                    end = 16.dp,
                                    bottom = 36.dp + sheetBottomInset,
                                ),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Every item has a fixed, distinct key. This lets LazyColumn keep each
                            // item's remembered state and scroll position when the hint and
                            // voucher items are inserted or removed above the fields card. Keys
                            // must stay unique in this list, because duplicates fail at runtime.
                            item(key = "photo_workbench") {
                                // The same draftPhotos list, savingState and
                                // activeSourceSheetState are also passed to the voucher and fields
                                // items. Changes made here to drafts, the save flag or the open
                                // source sheet show up there too.
                                PhotoWorkbenchItem(
                                    draftPhotos = draftPhotos,
                                    triggerHaptic = triggerHaptic,
                                    safeCurrentIndex = safeCurrentIndex,
                                    manuallyCategorizedIds = manuallyCategorizedIds,
                                    entryId = entryId,
                                    debugDemoMode = debugDemoMode,
                                    viewModel = viewModel,
                                    manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                                    attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                                    pendingAutoCutoutIds = pendingAutoCutoutIds,
                                    scope = scope,
                                    context = context,
                                    density = density,
                                    presentedInSheet = presentedInSheet,
                                    sessionCompact = sessionCompact,
                                    accentArgb = accentArgb,
                                    borderArgb = borderArgb,
                                    shadowArgb = shadowArgb,
                                    isDark = isDark,
                                    coverIndex = coverIndex,
                                    animationsEnabled = animationsEnabled,
                                    initialDrinkTag = initialDrinkTag,
                                    savingState = savingState,
                                    activeSourceSheetState = activeSourceSheetState,
                                    standaloneCategoryState = standaloneCategoryState,
                                    pickupSectionExpandedState = pickupSectionExpandedState,
                                    activeAutoCutoutIdState = activeAutoCutoutIdState,
                                    serialAutoCutoutJobState = serialAutoCutoutJobState,
                                    precomputedDemoCutoutState = precomputedDemoCutoutState,
                                    quickCoverStageSizePxState = quickCoverStageSizePxState,
                                    lastQuickStageRevealAtMsState = lastQuickStageRevealAtMsState,
                                    settledCutoutBadgeIds = settledCutoutBadgeIds,
                                    cutoutBadgeJobState = cutoutBadgeJobState,
                                    manuallyPickedStyleState = manuallyPickedStyleState,
                                    displayStyleState = displayStyleState,
                                    currentDraft = currentDraft,
                                    visibleDrafts = visibleDrafts,
                                    previewEntry = previewEntry,
                                    fullscreenViewer = fullscreenViewer,
                                    previewModeState = previewModeState,
                                    cuttingDraftIdState = cuttingDraftIdState,
                                    manualCutoutJobState = manualCutoutJobState,
                                    colors = colors,
                                    typography = typography,
                                    currentIndexState = currentIndexState,
                                )
                            }

                            // The hint's visibility is read here, in the list builder, so a change
                            // to it rebuilds the item set. The hint is added or removed just under
                            // the photo workbench.
                            if (exifHintVisibleState.value) {
                                item(key = "exif_hint") {
                                    ExifHintItem(typography = typography, colors = colors)
                                }
                            }

                            // This is a plain Boolean taken at construction. The voucher item
                            // appears only for an instance built with it true, and the same value
                            // goes to FieldsCardItem so the fields card can change how it behaves
                            // while the voucher section is shown.
                            if (effectivePickupExpanded) {
                                item(key = "cup_voucher_expanded") {
                                    // The voucher item shares titleState, storeState and their
                                    // userEdited flags with FieldsCardItem. What it writes to
                                    // title or store appears in the fields card, and the reverse
                                    // also holds.
                                    CupVoucherItem(
                                        context = context,
                                        draftPhotos = draftPhotos,
                                        coverIndex = coverIndex,
                                        triggerHaptic = triggerHaptic,
                                        viewModel = viewModel,
                                        isStickerBusy = isStickerBusy,
                                        fullscreenViewer = fullscreenViewer,
                                        scope = scope,
                                        recropOcrSuggestionState = recropOcrSuggestionState,
                                        pickupRawSourceFileNameState = pickupRawSourceFileNameState,
                                        pickupStickerFileState = pickupStickerFileState,
                                        pickupCodeState = pickupCodeState,
                                        userEditedPickupCodeState = userEditedPickupCodeState,
                                        pickupBrandState = pickupBrandState,
                                        userEditedPickupBrandState = userEditedPickupBrandState,
                                        pickupModeState = pickupModeState,
                                        userEditedPickupModeState = userEditedPickupModeState,
                                        pickupSpecState = pickupSpecState,
                                        userEditedPickupSpecState = userEditedPickupSpecState,
                                        rerecognizingStickerState = rerecognizingStickerState,
                                        recropSuggestionFromRerecognizeState =
                                            recropSuggestionFromRerecognizeState,
                                        stickerScanNoticeState = stickerScanNoticeState,
                                        titleState = titleState,
                                        storeState = storeState,
                                        cropperOptionsState = cropperOptionsState,
                                        cropperInitialFileNameState = cropperInitialFileNameState,
                                        cropperFallbackOnlyState = cropperFallbackOnlyState,
                                        savingState = savingState,
                                        analyzingStickerState = analyzingStickerState,
                                        recroppingOcrState = recroppingOcrState,
                                        rerecognizeJobState = rerecognizeJobState,
                                        userClearedQuickStickerState = userClearedQuickStickerState,
                                        stickerRefineSweepTickState = stickerRefineSweepTickState,
                                        pickupSectionExpandedState = pickupSectionExpandedState,
                                        userEditedTitleState = userEditedTitleState,
                                        userEditedStoreState = userEditedStoreState,
                                        activeSourceSheetState = activeSourceSheetState,
                                    )
                                }
                            }

                            // The key is passed by position here. It works the same as key =
                            // "fields_card" and must stay distinct from the other keys.
                            item("fields_card") {
                                // This item is always last. The 36dp base bottom padding, plus the
                                // sheet inset when present, keeps it above the navigation bar, and
                                // keeps its fields above the keyboard.
                                FieldsCardItem(
                                    colors = colors,
                                    effectivePickupExpanded = effectivePickupExpanded,
                                    draftPhotos = draftPhotos,
                                    triggerHaptic = triggerHaptic,
                                    titleState = titleState,
                                    userEditedTitleState = userEditedTitleState,
                                    showStorePickerState = showStorePickerState,
                                    typography = typography,
                                    storeState = storeState,
                                    userEditedStoreState = userEditedStoreState,
                                    latitudeState = latitudeState,
                                    longitudeState = longitudeState,
                                    cityState = cityState,
                                    locationPriorityState = locationPriorityState,
                                    locationHintState = locationHintState,
                                    cityCandidateState = cityCandidateState,
                                    locationNeedsLookupState = locationNeedsLookupState,
                                    datetimeMillisState = datetimeMillisState,
                                    showDatePickerState = showDatePickerState,
                                    showMapPickerState = showMapPickerState,
                                    context = context,
                                    scope = scope,
                                    currentLocationPermissionLauncher =
                                        currentLocationPermissionLauncher,
                                    locatingCurrentState = locatingCurrentState,
                                    noteState = noteState,
                                )
                            }
                        }
    }
}
