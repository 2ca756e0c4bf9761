/*
 * Stores every argument of one QuickCaptureMotionViews call so that Compose can replay that call
 * as a (Composer, Int) -> Unit restart block. Each stored field is passed back to the parameter of
 * the same name unchanged. The only exception is changed, which gets its lowest bit set on replay.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.io.File

// Re-runs the composable with its captured arguments when its recompose scope restarts.
class QuickCaptureMotionViewsLambda1(
    val file: File,
    val flip: Float,
    val selected: Boolean,
    val cutoutHidden: Boolean,
    val animationsEnabled: Int,
    val interpolation: Float,
    val intensifiedDeletionGlyph: Boolean,
    val useBitmapFigureCache: Boolean,
    val freezeSubjectLifting: Boolean,
    val onDismissContextMenu: () -> Unit,
    val modifier: Modifier,
    val frameBackingWidth: Int,
    val denseSubjectMicroMask: Int,
    val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * The force argument is ignored. changed is ORed with 1 so that its lowest bit is set, and
     * Compose's changed flags treat that bit as a request to recompose instead of skipping. For
     * example, a stored changed of 6 is passed as 7.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        QuickCaptureMotionViews(
            file = file,
            flip = flip,
            selected = selected,
            cutoutHidden = cutoutHidden,
            animationsEnabled = animationsEnabled,
            interpolation = interpolation,
            intensifiedDeletionGlyph = intensifiedDeletionGlyph,
            useBitmapFigureCache = useBitmapFigureCache,
            freezeSubjectLifting = freezeSubjectLifting,
            onDismissContextMenu = onDismissContextMenu,
            modifier = modifier,
            frameBackingWidth = frameBackingWidth,
            denseSubjectMicroMask = denseSubjectMicroMask,
            composer = composer,
            changed = changed or 1,
        )
}
