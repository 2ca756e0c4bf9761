/*
 * Starts the draw-progress retraction and the sticker fade at the same moment as two child
 * coroutines of the receiver scope.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.hideStage(
    drawProgress: Animatable<Float, AnimationVector1D>,
    animationsEnabled: Boolean,
    stickerOpacity: Animatable<Float, AnimationVector1D>,
): Job {
    launch { hideDrawProgress(drawProgress, animationsEnabled) }
    // Only the fade's job is returned, so with animations on, joining it resumes at 360 ms while
    // drawProgress keeps moving until 420 ms.
    return launch { fadeOutSticker(stickerOpacity, animationsEnabled) }
}
