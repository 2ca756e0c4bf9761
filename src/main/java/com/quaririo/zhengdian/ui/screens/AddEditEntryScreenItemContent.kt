package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Renders the pickup workbench card as one lazy-list item. Every callback is remembered across
 * recompositions and is rebuilt only when the values it is keyed on change.
 */
internal class AddEditEntryScreenItemContent(private val context: android.content.Context, private val draftPhotos: SnapshotStateList<DraftPhoto>, private val coverIndex: Int, private val triggerHaptic: () -> Unit, private val viewModel: ZhengdianViewModel, private val isStickerBusy: Boolean, private val fullscreenViewer: FullscreenViewerController, private val scope: CoroutineScope, private val recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>, private val pickupRawSourceFileName: MutableState<String>, private val pickupStickerFile: MutableState<String>, private val pickupCode: MutableState<String>, private val userEditedPickupCode: MutableState<Boolean>, private val pickupBrand: MutableState<PickupBrand>, private val userEditedPickupBrand: MutableState<Boolean>, private val pickupMode: MutableState<PickupMode>, private val userEditedPickupMode: MutableState<Boolean>, private val pickupSpec: MutableState<String>, private val userEditedPickupSpec: MutableState<Boolean>, private val rerecognizingSticker: MutableState<Boolean>, private val recropSuggestionFromRerecognize: MutableState<Boolean>, private val stickerScanNotice: MutableState<String>, private val title: MutableState<String>, private val store: MutableState<String>, private val cropperOptions: MutableState<List<CropSourceOption>>, private val cropperInitialFileName: MutableState<String?>, private val cropperFallbackOnly: MutableState<Boolean>, private val saving: MutableState<Boolean>, private val analyzingSticker: MutableState<Boolean>, private val recroppingOcr: MutableState<Boolean>, private val rerecognizeJob: MutableState<Job?>, private val userClearedQuickSticker: MutableState<Boolean>, private val stickerRefineSweepTick: MutableIntState, private val pickupSectionExpanded: MutableState<Boolean>, private val userEditedTitle: MutableState<Boolean>, private val userEditedStore: MutableState<Boolean>, private val activeSourceSheet: MutableState<MediaSourcePurpose?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The item body is skipped only when the changed flags report nothing new and the composer
        // allows skipping. Its remembered slots are then left untouched.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd();
            return
        };
        // Trace start and end are both guarded by isTraceInProgress, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(-1555047184, changed, -1, "com.quaririo.zhengdian.ui.screens.AddEditEntryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AddEditEntryScreen.kt:3497)")
        };
        // The plan is read once, so the null check and the summary use the same value.
        val plan: RecropOcrDiffPlan? = this.recropOcrSuggestion.value;
        // The summary lambdas are remembered inside this group only while a plan exists. Removing
        // the group would shift the slot positions of every remembered callback below it.
        composer.startReplaceGroup(248277380);
        val recropSummary: String? = if (plan != null) {
            composer.startReplaceGroup(5004770);
            // The label lambda is rebuilt when the Context instance changes, so brand names always
            // resolve through the current Context's resources.
            val brandContextChanged: Boolean = composer.changedInstance(this.context);
            val brandContext: Context = this.context;
            var brandLabelSlot: Any? = composer.rememberedValue();
            if (brandContextChanged || brandLabelSlot == Composer.Companion.Empty) {
                brandLabelSlot = { brand: PickupBrand -> brandContext.getString(brand.labelRes) };
                composer.updateRememberedValue(brandLabelSlot);
            };
            val brandLabel: (PickupBrand) -> String = brandLabelSlot as (PickupBrand) -> String;
            composer.endReplaceGroup();
            composer.startReplaceGroup(5004770);
            // This rebuilds on a new Context instance for the same reason as the brand labels.
            val modeContextChanged: Boolean = composer.changedInstance(this.context);
            val modeContext: Context = this.context;
            var modeLabelSlot: Any? = composer.rememberedValue();
            if (modeContextChanged || modeLabelSlot == Composer.Companion.Empty) {
                modeLabelSlot = { mode: PickupMode -> modeContext.getString(mode.labelRes) };
                composer.updateRememberedValue(modeLabelSlot);
            };
            val modeLabel: (PickupMode) -> String = modeLabelSlot as (PickupMode) -> String;
            composer.endReplaceGroup();
            plan.summaryLabel(brandLabel, modeLabel)
        } else {
            null
        };
        composer.endReplaceGroup();
        // A crop source counts as available only when buildStickerCropOptions returns a non-empty
        // first list.
        val hasStickerCropSource: Boolean = buildStickerCropOptions(this.draftPhotos, this.pickupRawSourceFileName, this.viewModel, this.pickupStickerFile).first.isNotEmpty();
        val codeValue: String = this.pickupCode.value;
        composer.startReplaceGroup(-1633490746);
        var codeChangeSlot: Any? = composer.rememberedValue();
        // This has no keys, so one lambda serves the item for its lifetime. The edit flag is set
        // on every keystroke, even when the text is clipped. For example, a 25-character paste
        // keeps its first 20 characters.
        if (codeChangeSlot == Composer.Companion.Empty) {
            // Pickup codes are capped at 20 characters.
            codeChangeSlot = { value: String ->
                userEditedPickupCode.value = true;
                pickupCode.value = value.take(20);
            };
            composer.updateRememberedValue(codeChangeSlot);
        };
        val onPickupCodeChange: (String) -> Unit = codeChangeSlot as (String) -> Unit;
        composer.endReplaceGroup();
        val brandValue: PickupBrand = this.pickupBrand.value;
        composer.startReplaceGroup(-1746271574);
        // This is keyed on triggerHaptic, so a replaced haptic callback is picked up. Picking a
        // brand both vibrates and marks the brand as user-chosen.
        val brandHapticChanged: Boolean = composer.changed(this.triggerHaptic);
        var brandChangeSlot: Any? = composer.rememberedValue();
        if (brandHapticChanged || brandChangeSlot == Composer.Companion.Empty) {
            brandChangeSlot = { value: PickupBrand ->
                triggerHaptic();
                userEditedPickupBrand.value = true;
                pickupBrand.value = value;
            };
            composer.updateRememberedValue(brandChangeSlot);
        };
        val onPickupBrandChange: (PickupBrand) -> Unit = brandChangeSlot as (PickupBrand) -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1633490746);
        // The lambda captures coverIndex at creation, so it must be rebuilt when the index moves.
        // Otherwise a rename would land on the old cover.
        val coverIndexChanged: Boolean = composer.changed(this.coverIndex);
        var coverNameChangeSlot: Any? = composer.rememberedValue();
        if (coverIndexChanged || coverNameChangeSlot == Composer.Companion.Empty) {
            // An out-of-range index, such as on an empty photo list, makes a rename do nothing.
            // The cover is replaced with a copy so the list sees a new element.
            coverNameChangeSlot = { value: String ->
                val cover: DraftPhoto? = draftPhotos.getOrNull(coverIndex);
                if (cover != null) {
                    draftPhotos.set(coverIndex, cover.copy(name = value));
                };
            };
            composer.updateRememberedValue(coverNameChangeSlot);
        };
        val onCoverNameChange: (String) -> Unit = coverNameChangeSlot as (String) -> Unit;
        composer.endReplaceGroup();
        // This is true only with two or more photos.
        val hasMultiplePhotos: Boolean = this.draftPhotos.size > 1;
        val cover: DraftPhoto? = this.draftPhotos.getOrNull(this.coverIndex);
        // If no photo sits at coverIndex, the card shows an empty name.
        val coverName: String = cover?.name ?: "";
        val modeValue: PickupMode = this.pickupMode.value;
        composer.startReplaceGroup(-1746271574);
        // This is keyed on triggerHaptic in the same way as the brand selector. Picking a mode
        // also marks it as user-chosen.
        val modeHapticChanged: Boolean = composer.changed(this.triggerHaptic);
        var modeChangeSlot: Any? = composer.rememberedValue();
        if (modeHapticChanged || modeChangeSlot == Composer.Companion.Empty) {
            modeChangeSlot = { value: PickupMode ->
                triggerHaptic();
                userEditedPickupMode.value = true;
                pickupMode.value = value;
            };
            composer.updateRememberedValue(modeChangeSlot);
        };
        val onPickupModeChange: (PickupMode) -> Unit = modeChangeSlot as (PickupMode) -> Unit;
        composer.endReplaceGroup();
        val specValue: String = this.pickupSpec.value;
        composer.startReplaceGroup(-1633490746);
        var specChangeSlot: Any? = composer.rememberedValue();
        // Unlike the pickup code, the spec text is stored without a length cap.
        if (specChangeSlot == Composer.Companion.Empty) {
            specChangeSlot = { value: String ->
                userEditedPickupSpec.value = true;
                pickupSpec.value = value;
            };
            composer.updateRememberedValue(specChangeSlot);
        };
        val onPickupSpecChange: (String) -> Unit = specChangeSlot as (String) -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1224400529);
        // Applying a suggestion vibrates first and then hands the pending plan and the target
        // fields to applyPendingRecropSuggestion.
        val applyHapticChanged: Boolean = composer.changed(this.triggerHaptic);
        var applyRecropSlot: Any? = composer.rememberedValue();
        if (applyHapticChanged || applyRecropSlot == Composer.Companion.Empty) {
            applyRecropSlot = {
                triggerHaptic();
                applyPendingRecropSuggestion(recropOcrSuggestion, pickupCode, pickupBrand, pickupMode, pickupSpec, title, store, recropSuggestionFromRerecognize);
            };
            composer.updateRememberedValue(applyRecropSlot);
        };
        val onApplyRecropSuggestion: () -> Unit = applyRecropSlot as () -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1224400529);
        // The viewer callback is rebuilt when the haptic callback or viewer changes by equality,
        // or the ViewModel changes by instance.
        val viewerInvalid: Boolean = composer.changed(this.triggerHaptic) or composer.changedInstance(this.viewModel) or composer.changed(this.fullscreenViewer);
        var openViewerSlot: Any? = composer.rememberedValue();
        if (viewerInvalid || openViewerSlot == Composer.Companion.Empty) {
            openViewerSlot = {
                triggerHaptic();
                openStickerViewer(viewModel, fullscreenViewer, pickupStickerFile, draftPhotos, pickupRawSourceFileName, triggerHaptic, cropperOptions, cropperInitialFileName, cropperFallbackOnly);
            };
            composer.updateRememberedValue(openViewerSlot);
        };
        val onOpenStickerViewer: () -> Unit = openViewerSlot as () -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1224400529);
        // Re-recognition also depends on the coroutine scope and Context instances, so a new scope
        // or Context rebuilds the callback. The remaining arguments are state holders owned by
        // this item.
        val rerecognizeInvalid: Boolean = composer.changed(this.triggerHaptic) or composer.changedInstance(this.viewModel) or composer.changedInstance(this.scope) or composer.changedInstance(this.context);
        var rerecognizeSlot: Any? = composer.rememberedValue();
        if (rerecognizeInvalid || rerecognizeSlot == Composer.Companion.Empty) {
            rerecognizeSlot = {
                triggerHaptic();
                rerecognizeCurrentSticker(draftPhotos, scope, saving, rerecognizingSticker, analyzingSticker, recroppingOcr, pickupRawSourceFileName, viewModel, pickupStickerFile, rerecognizeJob, userClearedQuickSticker, recropOcrSuggestion, recropSuggestionFromRerecognize, stickerScanNotice, context, stickerRefineSweepTick, pickupSectionExpanded, pickupCode, pickupBrand, pickupMode, pickupSpec, title, store, userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode, userEditedPickupSpec, userEditedTitle, userEditedStore);
            };
            composer.updateRememberedValue(rerecognizeSlot);
        };
        val onRerecognizeSticker: () -> Unit = rerecognizeSlot as () -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1633490746);
        val sourceHapticChanged: Boolean = composer.changed(this.triggerHaptic);
        var chooseSourceSlot: Any? = composer.rememberedValue();
        // Choosing a source only opens the sticker source sheet. The actual pick happens
        // elsewhere.
        if (sourceHapticChanged || chooseSourceSlot == Composer.Companion.Empty) {
            chooseSourceSlot = {
                triggerHaptic();
                activeSourceSheet.value = MediaSourcePurpose.STICKER;
            };
            composer.updateRememberedValue(chooseSourceSlot);
        };
        val onChooseStickerSource: () -> Unit = chooseSourceSlot as () -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1224400529);
        // The cropper callback is rebuilt on a new haptic callback or a new ViewModel instance.
        val cropperInvalid: Boolean = composer.changed(this.triggerHaptic) or composer.changedInstance(this.viewModel);
        var openCropperSlot: Any? = composer.rememberedValue();
        if (cropperInvalid || openCropperSlot == Composer.Companion.Empty) {
            openCropperSlot = {
                triggerHaptic();
                openStickerCropper(draftPhotos, pickupRawSourceFileName, viewModel, pickupStickerFile, cropperOptions, cropperInitialFileName, cropperFallbackOnly);
            };
            composer.updateRememberedValue(openCropperSlot);
        };
        val onOpenStickerCropper: () -> Unit = openCropperSlot as () -> Unit;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1224400529);
        val removeHapticChanged: Boolean = composer.changed(this.triggerHaptic);
        var removeStickerSlot: Any? = composer.rememberedValue();
        // Removal is keyed on triggerHaptic only. It receives the job and busy flags so it can
        // deal with a running re-recognition and its suggestion together.
        if (removeHapticChanged || removeStickerSlot == Composer.Companion.Empty) {
            removeStickerSlot = {
                triggerHaptic();
                removeStickerOnly(rerecognizeJob, rerecognizingSticker, analyzingSticker, recroppingOcr, userClearedQuickSticker, pickupStickerFile, pickupRawSourceFileName, recropOcrSuggestion, recropSuggestionFromRerecognize, stickerScanNotice);
            };
            composer.updateRememberedValue(removeStickerSlot);
        };
        val onRemoveSticker: () -> Unit = removeStickerSlot as () -> Unit;
        composer.endReplaceGroup();
        // The sticker file is resolved through the ViewModel on every recomposition, so the card
        // always reflects the current pickupStickerFile value.
        CupVoucherWorkbenchCard(codeValue, onPickupCodeChange, brandValue, onPickupBrandChange, hasMultiplePhotos, coverName, onCoverNameChange, modeValue, onPickupModeChange, specValue, onPickupSpecChange, this.viewModel.resolvePhotoFile(this.pickupStickerFile.value), hasStickerCropSource, this.isStickerBusy, this.rerecognizingSticker.value, recropSummary, this.recropSuggestionFromRerecognize.value, this.stickerScanNotice.value, onApplyRecropSuggestion, onOpenStickerViewer, onRerecognizeSticker, onChooseStickerSource, onOpenStickerCropper, onRemoveSticker, composer, 0x30, 0x6, 0);
        if (isTraceInProgress()) {
            traceEventEnd();
        };
    }

}
