/*
 * Starts the four reveal steps together, each as its own child of the receiver scope, and returns
 * without waiting for them.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runVisualStageSequence(
    drawProgress: Animatable<Float, AnimationVector1D>,
    tapeSettled: MutableState<Boolean>,
    adjustRevealed: MutableState<Boolean>,
    stickerOnTop: MutableState<Boolean>,
) {
    // Running in parallel gives the timeline: tape settles at 180 ms, adjust reveals at 240 ms,
    // sticker goes on top at 410 ms, and drawing finishes at 540 ms.
    launch { animateDrawProgressIn(drawProgress) }
    launch { settleTape(tapeSettled) }
    launch { revealAdjust(adjustRevealed) }
    launch { showStickerOnTop(stickerOnTop) }
}
