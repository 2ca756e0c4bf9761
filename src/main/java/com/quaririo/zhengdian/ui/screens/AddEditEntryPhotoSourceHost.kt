/*
 * Runs the add/edit form's photo sources: a bottom sheet whose rows start the camera or a picker,
 * and the result handlers that turn the returned image into a meal draft or a scanned cup sticker.
 * Results arrive in callbacks that carry only a Boolean, a Uri or a list of Uris. So the purpose
 * of each launch, and for the camera the capture file's path and Uri, are written into saveable
 * state before launching and read back in the callback. Every result is wrapped by
 * startEditorImport, which registers a CompletableDeferred in editorImports before its coroutine
 * starts. The import functions call applyExifIfNeeded before adding anything to draftPhotos, so
 * only the first photo of a new entry seeds time and place.
 */
package com.quaririo.zhengdian.ui.screens

import android.animation.ValueAnimator
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.media.ExifMetaReader
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.PhotoSourceSheetDragHandle
import com.quaririo.zhengdian.ui.components.PhotoSourceSheetInsets
import com.quaririo.zhengdian.ui.components.photoSourceSheetLaunchCamera
import com.quaririo.zhengdian.ui.components.photoSourceSheetLaunchPhotoPicker
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The add form's photo source sheet, open while [activeSourceSheet] holds a purpose, and the
 * camera and picker launchers behind its rows: meal photos join the drafts, a sticker photo is
 * scanned for the cup sticker. The launchers stay registered while the sheet is closed, for the
 * sheet closes before the camera or the picker returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddEditEntryPhotoSourceHost(
    activeSourceSheet: MutableState<MediaSourcePurpose?>,
    initialSession: AddEntrySession?,
    entryId: String?,
    viewModel: ZhengdianViewModel,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    currentIndex: MutableIntState,
    previewMode: MutableState<PhotoPreviewMode>,
    standaloneCategory: MutableState<FoodCategory?>,
    saving: MutableState<Boolean>,
    userEditedDate: MutableState<Boolean>,
    datetimeMillis: MutableLongState,
    exifHintVisible: MutableState<Boolean>,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    pickupStickerFile: MutableState<String?>,
    pickupRawSourceFileName: MutableState<String?>,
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
    pickupSectionExpanded: MutableState<Boolean>,
    userClearedQuickSticker: MutableState<Boolean>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    analyzingSticker: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    cropperOptions: MutableState<List<CropSourceOption>>,
    cropperInitialFileName: MutableState<String?>,
    cropperFallbackOnly: MutableState<Boolean>,
    manuallyCutoutToggledIds: MutableSet<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    quickCoverStageSizePx: MutableState<IntSize>,
    lastQuickStageRevealAtMs: MutableState<Long>,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    manuallyCategorizedIds: MutableSet<String>,
) {
    // Captured here because the launcher callbacks run outside composition and need a Context for
    // imports, file cleanup and strings.
    val context = LocalContext.current
    // Tied to this composable, so imports launched from the callbacks are cancelled if the host
    // leaves composition.
    val scope = rememberCoroutineScope()
    val colors = ZhengdianTheme.colors
    // Theme values are read now and passed to the camera callback as plain Ints and a Boolean, so
    // that callback works with the colours of the composition that built it.
    val isDark = ZhengdianTheme.isDark
    val density = LocalDensity.current
    val triggerHaptic = rememberShikeHaptic()
    // Holds the enum name as a String so that rememberSaveable can keep it across activity
    // recreation while the camera or picker is in front. The camera callback turns it back with
    // valueOf.
    val activeMediaPurpose = rememberSaveable { mutableStateOf<String?>(null) }
    // The Uri and path are kept as Strings for the same reason. TakePicture reports only success,
    // so these are the only record of which file the capture went to.
    val pendingCameraUri = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingCameraFilePath = rememberSaveable { mutableStateOf<String?>(null) }
    // A callback that finds no pending path returns at once. That covers a result with nothing
    // recorded, such as one arriving after the fields were cleared.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = pendingCameraFilePath.value ?: return@rememberLauncherForActivityResult
        // The Uri may be null even with a path, if launchCamera recorded no Uri. It is passed on
        // as is.
        val uri = pendingCameraUri.value?.let(Uri::parse)
        // A missing purpose falls back to MEAL, so a capture is never dropped for lack of one.
        val purpose = activeMediaPurpose.value?.let(MediaSourcePurpose::valueOf) ?: MediaSourcePurpose.MEAL
        // Both pending fields are cleared before any work starts. A later result therefore cannot
        // reuse this capture's file.
        pendingCameraFilePath.value = null
        pendingCameraUri.value = null
        // On a failed or cancelled capture, takePictureCleanupFallback is launched with the path.
        // No import is registered, so editorImports stays unchanged.
        if (!saved) {
            scope.launch { takePictureCleanupFallback(path, context) }
            return@rememberLauncherForActivityResult
        }
        // All form state is passed by position in one long list, with neighbours of the same type
        // such as the MutableState<Boolean> edit flags. A swap here would still compile, so the
        // order must match the TakePictureCallback constructor.
        val callback = TakePictureCallback(
            uri, purpose, draftPhotos, viewModel, entryId, context, userEditedDate, datetimeMillis, store, latitude,
            longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup, exifHintVisible, scope,
            standaloneCategory, currentIndex, previewMode, initialSession?.debugQuickMotionDemo,
            manuallyCutoutToggledIds, attemptedAutoCutoutIds, pendingAutoCutoutIds, activeAutoCutoutId,
            serialAutoCutoutJob, initialSession != null, initialSession?.compact?.value, 0, saving,
            precomputedDemoCutout, density, quickCoverStageSizePx, colors.accent.toArgb(), colors.border.toArgb(),
            colors.softShadow.toArgb(), isDark, lastQuickStageRevealAtMs, ValueAnimator.areAnimatorsEnabled(),
            settledCutoutBadgeIds, cutoutBadgeJob, manuallyPickedStyle, displayStyle, pickupStickerFile,
            manuallyCategorizedIds, userClearedQuickSticker, pickupRawSourceFileName, pickupCode, pickupBrand,
            pickupMode, pickupSpec, title, userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode,
            userEditedPickupSpec, userEditedTitle, userEditedStore, pickupSectionExpanded, recropOcrSuggestion,
            analyzingSticker, stickerScanNotice, recropSuggestionFromRerecognize, cropperOptions,
            cropperInitialFileName, cropperFallbackOnly, path,
        )
        // The callback becomes the body of an editor import, and saving waits for its deferred.
        // The callback receives done to report the outcome.
        startEditorImport(scope, editorImports, context, saving) { done -> callback(done) }
    }
    // Shared by both meal launchers. Each returned Uri starts its own import, so three photos give
    // three deferreds, while an empty list, as after a cancel, starts none.
    val onMealPicked: (List<Uri>) -> Unit = { uris ->
        uris.forEach { uri ->
            onPhotoPicked(
                uri, viewModel, context, scope, editorImports, saving, draftPhotos, currentIndex, previewMode,
                standaloneCategory, entryId, userEditedDate, datetimeMillis, exifHintVisible, store, latitude,
                longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
            )
        }
    }
    // The photo-picker contract and its GetMultipleContents fallback both feed onMealPicked. Which
    // one is launched is left to photoSourceSheetLaunchPhotoPicker.
    val mealPhotoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), onMealPicked)
    val fallbackMealPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), onMealPicked)
    // A null Uri means nothing was chosen. Nothing is imported then, and no deferred is added.
    val onStickerPicked: (Uri?) -> Unit = { uri ->
        if (uri != null) {
            // One sticker photo is one import. handleStickerPickedUri gets done and the whole
            // sticker state, again by position.
            startEditorImport(scope, editorImports, context, saving) { done ->
                handleStickerPickedUri(
                    uri, draftPhotos, entryId, viewModel, context, userEditedDate, datetimeMillis, store, latitude,
                    longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
                    exifHintVisible, pickupRawSourceFileName, userClearedQuickSticker, pickupSectionExpanded,
                    recropOcrSuggestion, standaloneCategory, currentIndex, previewMode, saving, analyzingSticker,
                    pickupStickerFile, pickupCode, pickupBrand, pickupMode, pickupSpec, title, userEditedPickupCode,
                    userEditedPickupBrand, userEditedPickupMode, userEditedPickupSpec, userEditedTitle,
                    userEditedStore, stickerScanNotice, recropSuggestionFromRerecognize, cropperOptions,
                    cropperInitialFileName, cropperFallbackOnly, done,
                )
            }
        }
    }
    // This pair is single-image: PickVisualMedia when the system photo picker exists, GetContent
    // otherwise. launchLibraryPicker makes that choice.
    val stickerPhotoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), onStickerPicked)
    val fallbackStickerPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onStickerPicked)

    // Every launcher above is registered before this early return. They stay registered while no
    // purpose is set and the sheet is hidden, so a result that arrives after the sheet closed
    // still reaches its callback.
    val purpose = activeSourceSheet.value ?: return
    // Dismissing the sheet clears the purpose, and the next composition leaves at the return
    // above.
    ModalBottomSheet(
        onDismissRequest = { activeSourceSheet.value = null },
        containerColor = colors.card,
        dragHandle = { PhotoSourceSheetDragHandle(colors)() },
        contentWindowInsets = { PhotoSourceSheetInsets() },
    ) {
        // Cropping from the current photo is offered for the sticker only, and only with a photo.
        val currentDraft = draftPhotos.getOrNull(currentIndex.intValue)
        // getOrNull yields null for an empty list or an out-of-range index, so the crop option is
        // then off. The sheet content gets the launchers and the pending fields so its rows can
        // call launchCamera or launchLibraryPicker.
        PhotoSourceSheetContent(
            triggerHaptic, activeMediaPurpose, context, pendingCameraUri, pendingCameraFilePath, takePictureLauncher,
            purpose, colors, mealPhotoPickerLauncher, fallbackMealPickerLauncher, stickerPhotoPickerLauncher,
            fallbackStickerPickerLauncher, purpose == MediaSourcePurpose.STICKER && currentDraft != null, viewModel,
            currentDraft, activeSourceSheet, draftPhotos, pickupRawSourceFileName, pickupStickerFile, cropperOptions,
            cropperInitialFileName, cropperFallbackOnly,
        ).Content()
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Opens the system camera for [purpose] on a new file in the camera cache; the file's path and
 * Uri are kept, for the capture result carries only success or failure.
 */
internal fun launchCamera(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    activeMediaPurpose: MutableState<String?>,
    pendingCameraUri: MutableState<String?>,
    pendingCameraFilePath: MutableState<String?>,
    purpose: MediaSourcePurpose,
) {
    // Written before launching, so the result callback, even after recreation, knows which purpose
    // the capture was for.
    activeMediaPurpose.value = purpose.name
    // photoSourceSheetLaunchCamera is expected to leave the capture file's path in
    // pendingCameraFilePath. The Uri below is derived from whatever path it left.
    photoSourceSheetLaunchCamera(context, takePictureLauncher, pendingCameraFilePath)
    // The file Uri is stored only as a String, and the result callback parses it back. If no path
    // was left, the Uri stays null, and the callback then returns early on the missing path.
    pendingCameraUri.value = pendingCameraFilePath.value?.let { Uri.fromFile(File(it)).toString() }
}

/** Opens the photo picker for [purpose]: several meal photos, or the one sticker photo. */
internal fun launchLibraryPicker(
    mealPhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    stickerPhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    activeMediaPurpose: MutableState<String?>,
    fallbackMealPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    context: Context,
    fallbackStickerPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    purpose: MediaSourcePurpose,
) {
    // Saved for the same reason as in launchCamera, although the picker callbacks chosen below
    // already imply the purpose.
    activeMediaPurpose.value = purpose.name
    // Any purpose other than STICKER takes the multi-select meal route.
    if (purpose != MediaSourcePurpose.STICKER) {
        photoSourceSheetLaunchPhotoPicker(mealPhotoPickerLauncher, fallbackMealPickerLauncher, context)
    } else if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
        stickerPhotoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        // Without the photo picker, GetContent is filtered by MIME type to images only.
        fallbackStickerPickerLauncher.launch("image/*")
    }
}

/** Runs [block] as one of the editor's imports, which saving waits for (editorImportCoroutine). */
internal fun startEditorImport(
    scope: CoroutineScope,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    context: Context,
    saving: MutableState<Boolean>,
    block: suspend ((Boolean) -> Unit) -> Unit,
) {
    // Added to the list before the coroutine is launched. Anything that checks editorImports right
    // after this call, such as a save, already sees the pending import.
    val imported = CompletableDeferred<Boolean>()
    editorImports.add(imported)
    // editorImportCoroutine runs block and is handed the same deferred to settle and the list to
    // work on.
    scope.launch { editorImportCoroutine(block, imported, editorImports, context, saving) }
}

/** A picked meal photo is imported and joins the drafts as the current photo. */
internal fun onPhotoPicked(
    uri: Uri,
    viewModel: ZhengdianViewModel,
    context: Context,
    scope: CoroutineScope,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    saving: MutableState<Boolean>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    currentIndex: MutableIntState,
    previewMode: MutableState<PhotoPreviewMode>,
    standaloneCategory: MutableState<FoodCategory?>,
    entryId: String?,
    userEditedDate: MutableState<Boolean>,
    datetimeMillis: MutableLongState,
    exifHintVisible: MutableState<Boolean>,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
) = startEditorImport(scope, editorImports, context, saving) { done ->
    applyExifIfNeeded(
        entryId, draftPhotos, context, userEditedDate, datetimeMillis, store, latitude, longitude, city,
        locationPriority, locationHint, cityCandidate, locationNeedsLookup, exifHintVisible, uri,
    )
    // Runs after applyExifIfNeeded on purpose: that check needs draftPhotos still empty for the
    // first photo, and adding the draft first would skip EXIF. A null result means the import
    // failed.
    val imported = viewModel.importPhotoFromUri(uri)
    if (imported != null) {
        // The new draft takes the form's standalone category at the time the import finishes, not
        // at the time of the pick.
        draftPhotos.add(DraftPhoto(originalFileName = imported, category = standaloneCategory.value))
        // The new photo becomes current and the preview switches to single view. With two drafts
        // already, currentIndex becomes 2.
        currentIndex.intValue = draftPhotos.lastIndex
        previewMode.value = PhotoPreviewMode.SINGLE
    }
    // Reports success only when a file name came back. A failed import still completes its
    // deferred, with false.
    done(imported != null)
}

/**
 * A new entry's first photo fills the time (unless the user set it) and the place (only while no
 * other source holds it) from its EXIF, as the add session's first photo does.
 */
internal suspend fun applyExifIfNeeded(
    entryId: String?,
    draftPhotos: SnapshotStateList<DraftPhoto>,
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
    imageUri: Uri,
) {
    // Only a new entry whose draft list is still empty reads EXIF. Editing an entry, or adding a
    // second photo, leaves time and place alone.
    if (entryId != null || draftPhotos.isNotEmpty()) return
    // Reading metadata goes through the ContentResolver, so it runs on the IO dispatcher rather
    // than the caller's thread.
    val exif = withContext(Dispatchers.IO) { ExifMetaReader.read(context.contentResolver, imageUri) }
    // applyExifToForm decides field by field what to fill, using the edit flag and the location
    // priority it is given.
    applyExifToForm(
        exif, userEditedDate, datetimeMillis, exifHintVisible, store, latitude, longitude, city, locationPriority,
        locationHint, cityCandidate, locationNeedsLookup,
    )
}

/**
 * A sticker photo, picked or captured: imported, its cup sticker extracted and recognised, and the
 * pickup fields filled (applyRecropOcrResult). Without a sticker found, the manual cropper opens
 * on the photo. [onDone] reports whether the photo was imported.
 */
internal suspend fun processScannedStickerUri(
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
    sourceUri: Uri,
    onDone: (Boolean) -> Unit,
) {
    // Set for the whole scan. The finally below clears it on every exit: the early return, an
    // exception or cancellation.
    analyzingSticker.value = true
    try {
        // EXIF is applied before the photo is imported, for the same ordering reason as in
        // onPhotoPicked. Note that the sticker photo itself is never added to draftPhotos here.
        applyExifIfNeeded(
            entryId, draftPhotos, context, userEditedDate, datetimeMillis, store, latitude, longitude, city,
            locationPriority, locationHint, cityCandidate, locationNeedsLookup, exifHintVisible, sourceUri,
        )
        // The source is imported once, and the copy's file name is what the later steps use.
        val fileName = viewModel.importPhotoFromUri(sourceUri)
        // A failed import reports false and leaves the pickup fields untouched.
        if (fileName == null) {
            onDone(false)
            return
        }
        // Extraction and recognition run on the imported copy. With fallbackOcrOnFullImage the
        // whole image may be read when no sticker region is found, and a null result leaves
        // stickerFileName null.
        val result = viewModel.autoExtractAndRecognizeCupSticker(fileName, fallbackOcrOnFullImage = true)
        // If a save began while recognition ran, the form is left as it is, but the import still
        // reports success.
        if (!saving.value) {
            // A new sticker photo cancels an earlier clear, opens the pickup section and records
            // the raw photo as the sticker's source.
            userClearedQuickSticker.value = false
            pickupSectionExpanded.value = true
            pickupRawSourceFileName.value = fileName
            val stickerFileName = result?.stickerFileName
            // No sticker was found, so the user is told and the manual cropper opens on the
            // imported photo.
            if (stickerFileName == null) {
                stickerScanNotice.value = context.getString(R.string.msg_rerecognize_empty)
                openStickerCropper(
                    draftPhotos, pickupRawSourceFileName, viewModel, pickupStickerFile, cropperOptions,
                    cropperInitialFileName, cropperFallbackOnly, fileName,
                )
            } else {
                // A found sticker replaces the current sticker file before its recognised fields
                // are merged into the form.
                pickupStickerFile.value = stickerFileName
                applyRecropOcrResult(
                    pickupCode, pickupBrand, pickupMode, pickupSpec, title, store, userEditedPickupCode,
                    userEditedPickupBrand, userEditedPickupMode, userEditedPickupSpec, userEditedTitle,
                    userEditedStore, stickerScanNotice, recropSuggestionFromRerecognize, recropOcrSuggestion, result,
                )
                // A sticker with no meal drafts makes the entry a drink. With meal photos present,
                // the category is left alone.
                if (draftPhotos.isEmpty()) standaloneCategory.value = FoodCategory.DRINK
            }
        }
        // Reached whether a sticker was found or not, and also when a save was running, since the
        // photo itself was imported.
        onDone(true)
    } finally {
        analyzingSticker.value = false
    }
}

/** Deletes a capture file of the camera cache, by its name. */
internal suspend fun cleanupCameraTempFile(context: Context, tempFilePath: String) {
    // Only the last name segment of tempFilePath is used, resolved inside cacheDir/camera. A path
    // elsewhere removes the same-named file in that folder. The Boolean from delete is ignored, so
    // a missing file passes silently.
    withContext(Dispatchers.IO) { File(File(context.cacheDir, "camera"), File(tempFilePath).name).delete() }
}
