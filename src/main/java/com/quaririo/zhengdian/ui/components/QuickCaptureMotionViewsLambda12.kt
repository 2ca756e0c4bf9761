/*
 * Stores every argument of one renderCutoutCrop call so that Compose can replay that call as a
 * (Composer, Int) -> Unit restart block. The paired file and flip fields, along with cropBounds,
 * are passed back unchanged. Only changed is altered when the call is replayed.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.quaririo.zhengdian.data.cutout.NormalizedCropBounds
import java.io.File

// Re-runs the composable with its captured arguments when its recompose scope restarts.
class QuickCaptureMotionViewsLambda12(
    val fileA: File,
    val fileB: File,
    val figureFileForOutline: File,
    val cropBounds: NormalizedCropBounds,
    val selected: Boolean,
    val flipA: Float,
    val flipB: Float,
    val cutoutHidden: Boolean,
    val animationsEnabled: Boolean,
    val intensifiedDeletionGlyph: Boolean,
    val modifier: Modifier,
    val frameBackingWidth: Int,
    val denseSubjectMicroMask: Int,
    val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * The force argument is unused. Setting bit 0 of changed with or 1 forces the replayed
     * renderCutoutCrop to recompose instead of skipping; for example, a stored 0 becomes 1.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        renderCutoutCrop(
            fileA = fileA,
            fileB = fileB,
            figureFileForOutline = figureFileForOutline,
            cropBounds = cropBounds,
            selected = selected,
            flipA = flipA,
            flipB = flipB,
            cutoutHidden = cutoutHidden,
            animationsEnabled = animationsEnabled,
            intensifiedDeletionGlyph = intensifiedDeletionGlyph,
            modifier = modifier,
            frameBackingWidth = frameBackingWidth,
            denseSubjectMicroMask = denseSubjectMicroMask,
            composer = composer,
            changed = changed or 1,
        )
}
