/*
 * Runs the one-time cup-sticker recognition for the first photo on the add-entry screen and copies
 * the result into the pickup form state held by the caller. runInitialStickerAnalysis waits for
 * that single photo's import and checks with canApply that the photo is still in the draft and
 * that the user has neither saved nor cleared the sticker. It then either plays a debug demo
 * sequence or calls the view model's recognition, and hands an accepted result to
 * applyStickerRecognition. The started, done, analyzing and refining flags are shared Compose
 * state, and done is set on every path once the import wait has returned. applyStickerRecognition
 * merges suggested values into the form and may mark the photo and the entry as a drink.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult
import com.quaririo.zhengdian.debug.QuickMotionDemoSupport
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.AddPhotoImport
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.data.ocr.RecropOcrEditFlags
import com.quaririo.zhengdian.data.ocr.RecropOcrFieldState
import com.quaririo.zhengdian.ui.acceptCompactAutoRecognition
import com.quaririo.zhengdian.ui.mergeAutomaticPickup
import com.quaririo.zhengdian.ui.pickupEvidence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * 仅用于添加页：等首张照片导入完成后识别杯贴并回填取餐字段；
 * 调试演示模式下改用本地生成的演示素材。
 */
internal suspend fun runInitialStickerAnalysis(
    initialSession: AddEntrySession?,
    singleSourceId: String?,
    viewModel: ZhengdianViewModel,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    saving: MutableState<Boolean>,
    userClearedQuickSticker: MutableState<Boolean>,
    initialStickerAnalysisDone: MutableState<Boolean>,
    initialStickerAnalysisStarted: MutableState<Boolean>,
    analyzingSticker: MutableState<Boolean>,
    context: Context,
    density: Density,
    presentedInSheet: Boolean,
    entryId: String?,
    sessionCompact: Boolean?,
    quickCoverStageSizePx: MutableState<IntSize>,
    accentArgb: Int,
    borderArgb: Int,
    shadowArgb: Int,
    isDark: Boolean,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    lastQuickStageRevealAtMs: MutableState<Long>,
    refiningSticker: MutableState<Boolean>,
    debugDemoMode: String?,
    manuallyCutoutToggledIds: MutableSet<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    scope: CoroutineScope,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    coverIndex: Int,
    animationsEnabled: Boolean,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    manuallyCategorizedIds: MutableSet<String>,
    pickupStickerFile: MutableState<String?>,
    pickupRawSourceFileName: MutableState<String?>,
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
    pickupSectionExpanded: MutableState<Boolean>,
    standaloneCategory: MutableState<FoodCategory?>,
    stickerRefineSweepTick: MutableIntState,
) {
    // A missing session, a missing single source id or a save in progress returns without touching
    // any flag, so a later call can still run. A cleared sticker is different: it marks the
    // analysis done so it is not attempted again.
    initialSession ?: return
    val sourceId = singleSourceId ?: return
    if (saving.value) return
    if (userClearedQuickSticker.value) {
        initialStickerAnalysisDone.value = true
        return
    }
    // started is set only once the photo is ready and still applicable. A call that bails out
    // before that point leaves it false.
    if (initialStickerAnalysisStarted.value) return

    // awaitPhotos suspends until the import of this one id settles. A null result, a missing key
    // or any state other than Ready ends the analysis as done, with no form field changed.
    val awaiting = initialSession.awaitPhotos(listOf(sourceId))
    val ready = awaiting?.files?.get(sourceId) as? AddPhotoImport.Ready
    if (ready == null) {
        initialStickerAnalysisDone.value = true
        return
    }
    val fileName = ready.fileName
    // canApply is checked again here and after every later suspension point. While this coroutine
    // waits, the user may save, clear the sticker or remove the photo, and each of these must stop
    // the result from being applied.
    if (!canApply(draftPhotos, saving, userClearedQuickSticker, sourceId, fileName)) {
        initialStickerAnalysisDone.value = true
        return
    }

    // started and analyzing are set just before the try, so the finally block always pairs with
    // them. Whether recognition succeeds, throws or returns early inside the try, analyzing and
    // refining end false and done ends true.
    initialStickerAnalysisStarted.value = true
    analyzingSticker.value = true
    try {
        // 调试演示：先用源图预生成一份演示抠图，再按演示模式走对应流程。
        val demoMode = initialSession.debugQuickMotionDemo
        if (demoMode != null && QuickMotionDemoSupport.isDebugDemoAvailable) {
            val demoSource = viewModel.resolvePhotoFile(fileName)
            if (demoSource != null) {
                withContext(Dispatchers.IO) { prepareDemoSourceFile(demoSource) }
                val tmpOut = File(context.cacheDir, "debug_precut_${System.nanoTime()}.png")
                val bounds = QuickMotionDemoSupport.generateDemoLatteCutout(demoSource, tmpOut)
                // A null bounds or a missing output file skips the precomputed cutout. The demo
                // flow below continues either way.
                if (bounds != null && tmpOut.isFile) {
                    val bytes = withContext(Dispatchers.IO) { tmpOut.readBytes() }
                    val relative = viewModel.saveImageBytes(bytes, "png")
                    // 预烘舞台用的抠图素材，再记为预计算的演示抠图结果。
                    prebakeCutoutAssetsForStage(
                        viewModel = viewModel,
                        density = density,
                        presentedInSheet = presentedInSheet,
                        entryId = entryId,
                        sessionCompact = sessionCompact,
                        quickCoverStageSizePx = quickCoverStageSizePx,
                        accentArgb = accentArgb,
                        borderArgb = borderArgb,
                        shadowArgb = shadowArgb,
                        isDark = isDark,
                        cutoutFileName = relative,
                    )
                    // The saved cutout and its bounds are stored in precomputedDemoCutout, the
                    // same state object that is later passed to enqueueAutoCutout.
                    precomputedDemoCutout.value = CutoutPhotoOutcome.Success(relative, bounds)
                }
                runCatching { tmpOut.delete() }
            }
            // In food_cutout mode the photo is marked MEAL and the code waits 850 ms. If the photo
            // still applies, the flags are cleared and done is set before the photo is queued for
            // automatic cutout. No pickup field is touched.
            if (demoMode == "food_cutout") {
                val index = draftPhotos.indexOfFirst { it.id == sourceId }
                if (index >= 0) draftPhotos[index] = draftPhotos[index].copy(category = FoodCategory.MEAL)
                delay(850)
                if (canApply(draftPhotos, saving, userClearedQuickSticker, sourceId, fileName)) {
                    // The reveal time is taken from elapsedRealtime, which is monotonic and
                    // unaffected by wall-clock changes, so later comparisons against it stay
                    // consistent.
                    lastQuickStageRevealAtMs.value = SystemClock.elapsedRealtime()
                    analyzingSticker.value = false
                    refiningSticker.value = false
                    initialStickerAnalysisDone.value = true
                    enqueueAutoCutout(
                        entryId = entryId,
                        debugDemoMode = debugDemoMode,
                        viewModel = viewModel,
                        manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                        attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                        pendingAutoCutoutIds = pendingAutoCutoutIds,
                        draftPhotos = draftPhotos,
                        scope = scope,
                        activeAutoCutoutId = activeAutoCutoutId,
                        serialAutoCutoutJob = serialAutoCutoutJob,
                        presentedInSheet = presentedInSheet,
                        sessionCompact = sessionCompact,
                        coverIndex = coverIndex,
                        saving = saving,
                        context = context,
                        precomputedDemoCutout = precomputedDemoCutout,
                        density = density,
                        quickCoverStageSizePx = quickCoverStageSizePx,
                        accentArgb = accentArgb,
                        borderArgb = borderArgb,
                        shadowArgb = shadowArgb,
                        isDark = isDark,
                        lastQuickStageRevealAtMs = lastQuickStageRevealAtMs,
                        animationsEnabled = animationsEnabled,
                        settledCutoutBadgeIds = settledCutoutBadgeIds,
                        cutoutBadgeJob = cutoutBadgeJob,
                        manuallyPickedStyle = manuallyPickedStyle,
                        displayStyle = displayStyle,
                        photoId = sourceId,
                    )
                }
                // This return is inside the try, so the finally block still runs. It resets the
                // flags even when canApply failed and the enqueue was skipped.
                return
            }
            // In drink_full mode two sticker images are generated, first with false and then with
            // true. The first is applied as the sticker file, and the second replaces it after a
            // further 1650 ms.
            if (demoMode == "drink_full") {
                // 先出一张快贴纸，再生成取餐版贴纸，稍后替换上去。
                val stickerBytes = QuickMotionDemoSupport.generateDemoCupStickerBytes(false)
                val stickerRelative = stickerBytes?.let { viewModel.saveImageBytes(it, "jpg") }
                if (stickerRelative != null) {
                    val stickerFile = viewModel.resolvePhotoFile(stickerRelative)
                    // loadPreview640 runs on the IO dispatcher and its return value is not kept. A
                    // null saved name or an unresolvable file skips the call.
                    stickerFile?.let { withContext(Dispatchers.IO) { loadPreview640(it) } }
                }
                val finalBytes = QuickMotionDemoSupport.generateDemoCupStickerBytes(true)
                val finalRelative = finalBytes?.let { viewModel.saveImageBytes(it, "jpg") }
                if (finalRelative != null) {
                    val finalFile = viewModel.resolvePhotoFile(finalRelative)
                    finalFile?.let { withContext(Dispatchers.IO) { loadPreview640(it) } }
                }
                delay(850)

                if (canApply(draftPhotos, saving, userClearedQuickSticker, sourceId, fileName)) {
                    // This is a fixed recognition result. If stickerRelative is null,
                    // applyStickerRecognition leaves the sticker file and raw source name
                    // unchanged but still merges the text fields.
                    val stickerResult = CupStickerRecognitionResult(
                        stickerRelative,
                        "A108",
                        PickupBrand.LUCKIN,
                        PickupMode.PICKUP,
                        "大杯/少冰/不另外加糖",
                        "生椰拿铁",
                        "瑞幸咖啡",
                    )
                    lastQuickStageRevealAtMs.value = SystemClock.elapsedRealtime()
                    analyzingSticker.value = false
                    // refining stays true through the 1650 ms wait below. It is cleared there once
                    // the final sticker is swapped in, or by finally if the photo no longer
                    // applies.
                    refiningSticker.value = true
                    applyStickerRecognition(
                        draftPhotos = draftPhotos,
                        manuallyCategorizedIds = manuallyCategorizedIds,
                        saving = saving,
                        userClearedQuickSticker = userClearedQuickSticker,
                        pickupStickerFile = pickupStickerFile,
                        pickupRawSourceFileName = pickupRawSourceFileName,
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
                        pickupSectionExpanded = pickupSectionExpanded,
                        standaloneCategory = standaloneCategory,
                        recognition = stickerResult,
                        sourceFileName = fileName,
                        sourceId = sourceId,
                    )
                    enqueueAutoCutout(
                        entryId = entryId,
                        debugDemoMode = debugDemoMode,
                        viewModel = viewModel,
                        manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                        attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                        pendingAutoCutoutIds = pendingAutoCutoutIds,
                        draftPhotos = draftPhotos,
                        scope = scope,
                        activeAutoCutoutId = activeAutoCutoutId,
                        serialAutoCutoutJob = serialAutoCutoutJob,
                        presentedInSheet = presentedInSheet,
                        sessionCompact = sessionCompact,
                        coverIndex = coverIndex,
                        saving = saving,
                        context = context,
                        precomputedDemoCutout = precomputedDemoCutout,
                        density = density,
                        quickCoverStageSizePx = quickCoverStageSizePx,
                        accentArgb = accentArgb,
                        borderArgb = borderArgb,
                        shadowArgb = shadowArgb,
                        isDark = isDark,
                        lastQuickStageRevealAtMs = lastQuickStageRevealAtMs,
                        animationsEnabled = animationsEnabled,
                        settledCutoutBadgeIds = settledCutoutBadgeIds,
                        cutoutBadgeJob = cutoutBadgeJob,
                        manuallyPickedStyle = manuallyPickedStyle,
                        displayStyle = displayStyle,
                        photoId = sourceId,
                    )
                    // Timeline: the first sticker appears about 850 ms after the demo assets are
                    // ready, and the final sticker about 1650 ms after that, roughly 2.5 s in all.
                    delay(1650)
                    if (canApply(draftPhotos, saving, userClearedQuickSticker, sourceId, fileName)) {
                        refiningSticker.value = false
                        finalRelative?.let {
                            pickupStickerFile.value = it
                            // The tick is bumped only when a final sticker name exists, so each
                            // real replacement produces exactly one tick change.
                            stickerRefineSweepTick.intValue = stickerRefineSweepTick.intValue + 1
                        }
                        initialStickerAnalysisDone.value = true
                    }
                }
                return
            }
        }

        // This is the real path, taken when no demo ran. The result goes through
        // acceptCompactAutoRecognition, and a null from it means nothing is applied.
        val recognition = viewModel.autoExtractAndRecognizeCupSticker(fileName, true)
        val compactRecognition = acceptCompactAutoRecognition(recognition)
        // The reveal time is recorded even when the result is rejected or the photo no longer
        // applies.
        lastQuickStageRevealAtMs.value = SystemClock.elapsedRealtime()
        if (canApply(draftPhotos, saving, userClearedQuickSticker, sourceId, fileName) &&
            compactRecognition != null
        ) {
            applyStickerRecognition(
                draftPhotos = draftPhotos,
                manuallyCategorizedIds = manuallyCategorizedIds,
                saving = saving,
                userClearedQuickSticker = userClearedQuickSticker,
                pickupStickerFile = pickupStickerFile,
                pickupRawSourceFileName = pickupRawSourceFileName,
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
                pickupSectionExpanded = pickupSectionExpanded,
                standaloneCategory = standaloneCategory,
                recognition = compactRecognition,
                sourceFileName = fileName,
                sourceId = sourceId,
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's scope can cancel this coroutine, instead of
        // being swallowed by the generic catch below. The finally block still runs on this path.
        throw e
    } catch (e: Exception) {
        // 识别或演示失败时静默结束，由 finally 收尾。
    } finally {
        // The finally block runs on every path, including cancellation. As a result, analyzing and
        // refining never stay true after this function exits from inside the try.
        analyzingSticker.value = false
        refiningSticker.value = false
        initialStickerAnalysisDone.value = true
    }
}

/**
 * Returns true only when all three hold: no save is in progress, the sticker was not cleared, and
 * some draft photo has this id and either has a sourceUri or was imported under fileName. Example:
 * id matches, sourceUri is null, originalFileName is b.jpg and fileName is a.jpg, so the result is
 * false.
 */
private fun canApply(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    saving: MutableState<Boolean>,
    userClearedQuickSticker: MutableState<Boolean>,
    sourceId: String,
    fileName: String,
): Boolean =
    !saving.value &&
        !userClearedQuickSticker.value &&
        draftPhotos.any { photo ->
            photo.id == sourceId && (photo.sourceUri != null || photo.originalFileName == fileName)
        }

/** The debug demos are switched off in this build (QuickMotionDemoSupport): no seed to prepare. */
private fun prepareDemoSourceFile(demoSource: File) = Unit

/**
 * Fills the pickup fields from a recognised cup sticker: the sticker file and its source photo,
 * and code, brand, mode, spec, drink name (the title) and store where the user has not edited
 * them (mergeAutomaticPickup). A sticker makes the entry a drink unless the user categorised the
 * photo by hand.
 */
internal fun applyStickerRecognition(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    manuallyCategorizedIds: MutableSet<String>,
    saving: MutableState<Boolean>,
    userClearedQuickSticker: MutableState<Boolean>,
    pickupStickerFile: MutableState<String?>,
    pickupRawSourceFileName: MutableState<String?>,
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
    pickupSectionExpanded: MutableState<Boolean>,
    standaloneCategory: MutableState<in FoodCategory>,
    recognition: CupStickerRecognitionResult,
    sourceFileName: String,
    sourceId: String,
) {
    // The saving and cleared checks are repeated here because this function is internal and can be
    // called without a prior canApply.
    if (saving.value || userClearedQuickSticker.value) return
    // The raw source name is written only together with the sticker file, so the two stay paired.
    // A null sticker name leaves both unchanged.
    recognition.stickerFileName?.let {
        pickupStickerFile.value = it
        pickupRawSourceFileName.value = sourceFileName
    }
    val merged = mergeAutomaticPickup(
        current = RecropOcrFieldState(pickupCode.value, pickupBrand.value, pickupMode.value, pickupSpec.value, title.value, store.value),
        edits = RecropOcrEditFlags(
            userEditedPickupCode.value, userEditedPickupBrand.value, userEditedPickupMode.value,
            userEditedPickupSpec.value, userEditedTitle.value, userEditedStore.value,
        ),
        suggestion = recognition,
        stickerCleared = false,
    )
    // All six fields are overwritten with the merged values. Any field the user edited therefore
    // keeps its text only if mergeAutomaticPickup returns the current value for it.
    pickupCode.value = merged.code
    pickupBrand.value = merged.brand
    pickupMode.value = merged.mode
    pickupSpec.value = merged.spec
    title.value = merged.drinkName
    store.value = merged.storeName
    // Without pickup evidence the merged text still stays in the form. However, the pickup section
    // is not expanded and no category changes.
    if (!pickupEvidence(recognition, false)) return
    pickupSectionExpanded.value = true
    // A photo the user categorised by hand keeps both the standalone category and its own photo
    // category.
    if (sourceId in manuallyCategorizedIds) return
    // The parameter is typed MutableState<in FoodCategory>, so a caller may pass a state of a
    // wider type, such as the nullable MutableState<FoodCategory?> used by
    // runInitialStickerAnalysis.
    standaloneCategory.value = FoodCategory.DRINK
    val index = draftPhotos.indexOfFirst { it.id == sourceId }
    // The element is replaced with a copy rather than mutated, so the SnapshotStateList records a
    // change. If the photo has been removed, the index is -1 and nothing is replaced.
    if (index >= 0) draftPhotos[index] = draftPhotos[index].copy(category = FoodCategory.DRINK)
}
