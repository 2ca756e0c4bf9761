/*
 * Draws the cup sticker cropper as a full-screen sheet: invoke() sets up the dialog window, fills
 * the screen with the paper background and hands every constructor value to
 * CupStickerCropperSheetLayout. The class holds no state of its own; the working and base bitmaps,
 * alignment, rotation, progress flags, canvas size and active handle live in state holders the
 * caller owns. Whatever the layout writes to them is seen by the caller and recomposes the code
 * that reads them. The callbacks, app and coroutine scope pass through untouched.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import com.quaririo.zhengdian.ui.components.ConfigureFullscreenDialogWindow
import com.quaririo.zhengdian.ui.theme.PaperBackground
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlinx.coroutines.CoroutineScope

/**
 * All fields are read-only references; the MutableState and MutableIntState ones are shared
 * holders that can be written, while the three latest-prefixed fields are typed as read-only
 * State, so nothing here can assign them.
 */
internal class CupStickerCropperSheetContent(
    private val isDark: Boolean,
    private val isFallbackFlattenedOnly: Boolean,
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val sourceOptions: List<CropSourceOption>,
    private val activeOption: CropSourceOption,
    private val selectedFileNameState: MutableState<String>,
    private val triggerHaptic: () -> Unit,
    private val density: Density,
    private val workingBitmapState: MutableState<Bitmap?>,
    private val detectingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val alignmentState: MutableState<StickerAlignment>,
    private val useNeuralUnwarpState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onUnwarp: (suspend (Bitmap, StickerAlignment?, Boolean) -> ByteArray?)?,
    private val app: ZhengdianApplication,
    private val onCropped: (String, ByteArray) -> Unit,
    private val onDismiss: () -> Unit,
    private val processingState: MutableState<Boolean>,
    private val baseBitmapState: MutableState<Bitmap?>,
    private val userInteractedState: MutableState<Boolean>,
    private val autoAlignedState: MutableState<Boolean>,
    private val rotationQuarterTurnsState: MutableIntState,
    private val onAutoDetect: (suspend (Bitmap) -> StickerAlignment?)?,
    private val flattenErrorVisibleState: MutableState<Boolean>,
    private val canvasSizeState: MutableState<IntSize>,
    private val latestProcessingState: State<Boolean>,
    private val latestLoadingState: State<Boolean>,
    private val latestAlignmentState: State<StickerAlignment>,
    private val activeHandleState: MutableState<CropDragHandle?>
) {
    // Because it is an operator invoke, an instance is called like a function, and only from
    // composable code.
    @Composable
    operator fun invoke() {
        // Receives the negated isDark value, which is true in the light theme.
        ConfigureFullscreenDialogWindow(!isDark)
        PaperBackground(
            modifier = Modifier.fillMaxSize()
        ) {
            // Forwards each field one to one under the same name; a new constructor field must
            // also be added here or the layout never sees it.
            CupStickerCropperSheetLayout(
                isFallbackFlattenedOnly = isFallbackFlattenedOnly,
                typography = typography,
                colors = colors,
                sourceOptions = sourceOptions,
                activeOption = activeOption,
                selectedFileNameState = selectedFileNameState,
                triggerHaptic = triggerHaptic,
                density = density,
                isDark = isDark,
                workingBitmapState = workingBitmapState,
                detectingState = detectingState,
                loadingState = loadingState,
                alignmentState = alignmentState,
                useNeuralUnwarpState = useNeuralUnwarpState,
                scope = scope,
                onUnwarp = onUnwarp,
                app = app,
                onCropped = onCropped,
                onDismiss = onDismiss,
                processingState = processingState,
                baseBitmapState = baseBitmapState,
                userInteractedState = userInteractedState,
                autoAlignedState = autoAlignedState,
                rotationQuarterTurnsState = rotationQuarterTurnsState,
                onAutoDetect = onAutoDetect,
                flattenErrorVisibleState = flattenErrorVisibleState,
                canvasSizeState = canvasSizeState,
                latestProcessingState = latestProcessingState,
                latestLoadingState = latestLoadingState,
                latestAlignmentState = latestAlignmentState,
                activeHandleState = activeHandleState
            )
        }
    }
}
