/*
 * Bundles everything the quick sticker slot needs, so a caller can draw it by passing only
 * animation progress and two layout flags. The constructor captures plain values and many shared
 * Compose state holders. Each call forwards all of them, together with the per-call arguments, to
 * QuickStickerSlotContent. Any reading or writing of the holders happens there, so the holders
 * passed in must be the ones the rest of the add/edit form observes.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Plain constructor values such as compactStickerFile, isStickerBusy, coverDraft,
 * animationsEnabled and canQuickRecropNow are fixed when the object is built. To reflect a change
 * in them, a new instance is needed. The MutableState, MutableIntState and SnapshotStateList
 * parameters are references, so writes made through them reach every reader of the same holder.
 */
internal class QuickStickerSlotHost(
    private val compactStickerFile: File?,
    private val isStickerBusy: Boolean,
    private val coverDraft: DraftPhoto?,
    private val colors: ZhengdianColors,
    private val triggerHaptic: () -> Unit,
    private val animationsEnabled: Boolean,
    private val viewModel: ZhengdianViewModel,
    private val fullscreenViewer: FullscreenViewerController,
    private val refiningSticker: MutableState<Boolean>,
    private val rerecognizingSticker: MutableState<Boolean>,
    private val stickerRefineSweepTick: MutableIntState,
    private val pickupStickerFile: MutableState<String?>,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val pickupRawSourceFileName: MutableState<String?>,
    private val cropperOptions: MutableState<List<CropSourceOption>>,
    private val cropperInitialFileName: MutableState<String?>,
    private val cropperFallbackOnly: MutableState<Boolean>,
    private val canQuickRecropNow: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val analyzingSticker: MutableState<Boolean>,
    private val recroppingOcr: MutableState<Boolean>,
    private val rerecognizeJob: MutableState<Job?>,
    private val userClearedQuickSticker: MutableState<Boolean>,
    private val recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    private val recropSuggestionFromRerecognize: MutableState<Boolean>,
    private val stickerScanNotice: MutableState<String?>,
    private val pickupSectionExpanded: MutableState<Boolean>,
    private val pickupCode: MutableState<String>,
    private val pickupBrand: MutableState<PickupBrand?>,
    private val pickupMode: MutableState<PickupMode?>,
    private val pickupSpec: MutableState<String>,
    private val title: MutableState<String>,
    private val store: MutableState<String>,
    private val userEditedPickupCode: MutableState<Boolean>,
    private val userEditedPickupBrand: MutableState<Boolean>,
    private val userEditedPickupMode: MutableState<Boolean>,
    private val userEditedPickupSpec: MutableState<Boolean>,
    private val userEditedTitle: MutableState<Boolean>,
    private val userEditedStore: MutableState<Boolean>,
    private val activeSourceSheet: MutableState<MediaSourcePurpose?>,
    private val typography: ShikeTypography,
) {
    // progress, compact and emphasized are the only inputs that vary per call. They are not
    // stored, so one instance can be invoked with different values on successive recompositions.
    @Composable
    operator fun invoke(
        progress: Float,
        compact: Boolean,
        emphasized: Boolean,
    ) {
        // The final four arguments are positional after named ones. Kotlin accepts this only when
        // every named argument sits in its own declared position. This list must therefore keep
        // QuickStickerSlotContent's parameter order exactly. Reordering that function's parameters
        // would break this call or shift which value the trailing progress, compact, emphasized
        // and false bind to. The literal false is always passed as the last argument from this
        // host.
        QuickStickerSlotContent(
            compactStickerFile = compactStickerFile,
            isStickerBusy = isStickerBusy,
            coverDraft = coverDraft,
            colors = colors,
            triggerHaptic = triggerHaptic,
            animationsEnabled = animationsEnabled,
            viewModel = viewModel,
            fullscreenViewer = fullscreenViewer,
            refiningSticker = refiningSticker,
            rerecognizingSticker = rerecognizingSticker,
            stickerRefineSweepTick = stickerRefineSweepTick,
            pickupStickerFile = pickupStickerFile,
            draftPhotos = draftPhotos,
            pickupRawSourceFileName = pickupRawSourceFileName,
            cropperOptions = cropperOptions,
            cropperInitialFileName = cropperInitialFileName,
            cropperFallbackOnly = cropperFallbackOnly,
            canQuickRecropNow = canQuickRecropNow,
            scope = scope,
            context = context,
            saving = saving,
            analyzingSticker = analyzingSticker,
            recroppingOcr = recroppingOcr,
            rerecognizeJob = rerecognizeJob,
            userClearedQuickSticker = userClearedQuickSticker,
            recropOcrSuggestion = recropOcrSuggestion,
            recropSuggestionFromRerecognize = recropSuggestionFromRerecognize,
            stickerScanNotice = stickerScanNotice,
            pickupSectionExpanded = pickupSectionExpanded,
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
            activeSourceSheet = activeSourceSheet,
            typography = typography,
            progress,
            compact,
            emphasized,
            false,
        )
    }
}
