/*
 * Runs the manual cup-sticker crop dialog: it owns every piece of sheet state as remembered
 * Compose state and hands all of it to CupStickerCropperSheetContent, which renders the sheet.
 * Changing the selected file name changes the active option, which restarts the load effect. That
 * effect resets the state, decodes the photo off the main thread and then, if a detector was
 * given, applies its outline unless the user has already moved the box.
 * CupStickerCropperSheetLayout builds the box content and binds flattening to cupStickerBytes and
 * detection to an optional detector.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The manual cup-sticker cropper over [sourceOptions], opened on [initialFileName]. It holds the
 * sheet's state, decodes the chosen photo upright and asks [onAutoDetect] for the sticker outline.
 * [onCropped] gets the source's file name and the flattened JPEG bytes; without [onUnwarp] the app's
 * cup sticker engine flattens.
 */
@Composable
internal fun CupStickerCropperSheet(
    sourceOptions: List<CropSourceOption>,
    initialFileName: String?,
    isFallbackFlattenedOnly: Boolean,
    onDismiss: () -> Unit,
    onCropped: (String, ByteArray) -> Unit,
    onAutoDetect: (suspend (Bitmap) -> StickerAlignment?)? = null,
    onUnwarp: (suspend (Bitmap, StickerAlignment?, Boolean) -> ByteArray?)? = null,
) {
    // The cast throws ClassCastException unless the application class is ZhengdianApplication; the
    // app is passed down so cupStickerBytes can fall back to the app's engine.
    val app = LocalContext.current.applicationContext as ZhengdianApplication
    val scope = rememberCoroutineScope()
    val triggerHaptic = rememberShikeHaptic()
    // Remembered without a key, so a later change to initialFileName is ignored; sourceOptions
    // must not be empty, because first() throws NoSuchElementException on an empty list.
    val selectedFileName = remember { mutableStateOf(initialFileName ?: sourceOptions.first().fileName) }
    // Recomputed on every recomposition; an unknown selected name falls back to the first option,
    // so with options a.jpg and b.jpg and a selection of c.jpg the sheet shows a.jpg.
    val activeOption = sourceOptions.firstOrNull { it.fileName == selectedFileName.value } ?: sourceOptions.first()
    // Both bitmap states receive the same decoded image in the load effect below; the content
    // composable gets each one separately.
    val workingBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val baseBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val detecting = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val processing = remember { mutableStateOf(false) }
    val alignment = remember { mutableStateOf(StickerAlignment.defaultCentered()) }
    val useNeuralUnwarp = remember { mutableStateOf(false) }
    val userInteracted = remember { mutableStateOf(false) }
    val autoAligned = remember { mutableStateOf(false) }
    // Whole quarter turns as an Int, reset to 0 for each new photo.
    val rotationQuarterTurns = remember { mutableIntStateOf(0) }
    val flattenErrorVisible = remember { mutableStateOf(false) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // Null while no crop handle is being dragged.
    val activeHandle = remember { mutableStateOf<CropDragHandle?>(null) }

    // A newly chosen photo starts over: decoded upright, default box, then the detected outline
    // unless the user has already taken over.
    LaunchedEffect(activeOption.fileName) {
        // The reset runs before decoding so that the previous photo's bitmap, box, rotation and
        // error flag never show against the new photo; the effect is keyed on the file name, so
        // choosing the same file again does not restart it.
        loading.value = true
        workingBitmap.value = null
        baseBitmap.value = null
        alignment.value = StickerAlignment.defaultCentered()
        useNeuralUnwarp.value = false
        userInteracted.value = false
        autoAligned.value = false
        flattenErrorVisible.value = false
        rotationQuarterTurns.intValue = 0
        // Decoding runs on the IO dispatcher; a null result leaves both bitmaps null, and loading
        // still ends.
        val decoded = withContext(Dispatchers.IO) { decodeCropSource(activeOption) }
        baseBitmap.value = decoded
        workingBitmap.value = decoded
        loading.value = false
        // Without an image or a detector, the default centered box stays in place and neural
        // unwarp stays off.
        if (decoded == null || onAutoDetect == null) return@LaunchedEffect
        detecting.value = true
        // A throwing detector counts the same as one that finds nothing.
        val detected = runCatching { onAutoDetect(decoded) }.getOrNull()
        detecting.value = false
        // If the user touched the box while detection ran, the detected outline is dropped so
        // their edit is not overwritten; neural unwarp is switched on only together with a
        // detected outline.
        if (detected != null && !userInteracted.value) {
            alignment.value = detected
            useNeuralUnwarp.value = true
            autoAligned.value = true
        }
    }

    // Back and outside taps are ignored while processing is true, so the sheet stays open until
    // the flatten has finished.
    Dialog(
        onDismissRequest = { if (!processing.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The arguments are positional, so their order must match the parameter list of
        // CupStickerCropperSheetContent; the returned composable is invoked at once, and the
        // rememberUpdatedState wrappers give long-lived callbacks the latest processing, loading
        // and alignment values.
        CupStickerCropperSheetContent(
            ZhengdianTheme.isDark, isFallbackFlattenedOnly, ZhengdianTheme.typography, ZhengdianTheme.colors,
            sourceOptions, activeOption, selectedFileName, triggerHaptic, LocalDensity.current, workingBitmap,
            detecting, loading, alignment, useNeuralUnwarp, scope, onUnwarp, app, onCropped, onDismiss, processing,
            baseBitmap, userInteracted, autoAligned, rotationQuarterTurns, onAutoDetect, flattenErrorVisible,
            canvasSize, rememberUpdatedState(processing.value), rememberUpdatedState(loading.value),
            rememberUpdatedState(alignment.value), activeHandle,
        )()
    }
}

/** The sheet body; flattening goes through [cupStickerBytes], and a missing detector finds nothing. */
@Composable
internal fun BoxScope.CupStickerCropperSheetLayout(
    isFallbackFlattenedOnly: Boolean,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    sourceOptions: List<CropSourceOption>,
    activeOption: CropSourceOption,
    selectedFileNameState: MutableState<String>,
    triggerHaptic: () -> Unit,
    density: Density,
    isDark: Boolean,
    workingBitmapState: MutableState<Bitmap?>,
    detectingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    alignmentState: MutableState<StickerAlignment>,
    useNeuralUnwarpState: MutableState<Boolean>,
    scope: CoroutineScope,
    onUnwarp: (suspend (Bitmap, StickerAlignment?, Boolean) -> ByteArray?)?,
    app: ZhengdianApplication,
    onCropped: (String, ByteArray) -> Unit,
    onDismiss: () -> Unit,
    processingState: MutableState<Boolean>,
    baseBitmapState: MutableState<Bitmap?>,
    userInteractedState: MutableState<Boolean>,
    autoAlignedState: MutableState<Boolean>,
    rotationQuarterTurnsState: MutableIntState,
    onAutoDetect: (suspend (Bitmap) -> StickerAlignment?)?,
    flattenErrorVisibleState: MutableState<Boolean>,
    canvasSizeState: MutableState<IntSize>,
    latestProcessingState: State<Boolean>,
    latestLoadingState: State<Boolean>,
    latestAlignmentState: State<StickerAlignment>,
    activeHandleState: MutableState<CropDragHandle?>,
) {
    // The unwarp lambda always goes through cupStickerBytes, which receives both onUnwarp and app;
    // the detector lambda yields null when onAutoDetect is null, so a missing detector finds
    // nothing.
    with(
        CupStickerCropperSheetBoxContent(
            isFallbackFlattenedOnly, typography, colors, sourceOptions, activeOption, selectedFileNameState,
            triggerHaptic, density, isDark, workingBitmapState, detectingState, loadingState, alignmentState,
            useNeuralUnwarpState, scope,
            { bitmap, alignment, useNeural -> cupStickerBytes(onUnwarp, app, bitmap, alignment, useNeural) },
            app, onCropped, onDismiss, processingState, baseBitmapState, userInteractedState, autoAlignedState,
            rotationQuarterTurnsState, { bitmap -> onAutoDetect?.invoke(bitmap) }, flattenErrorVisibleState,
            canvasSizeState, latestProcessingState, latestLoadingState, latestAlignmentState, activeHandleState,
        ),
    ) { invoke() }
}
