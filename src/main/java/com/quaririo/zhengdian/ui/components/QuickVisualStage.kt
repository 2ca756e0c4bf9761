/*
 * Runs draw progress and sticker opacity in parallel as two coroutines in the receiver scope, each
 * tweening to 1 over 220 ms with the same easing.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchQuickVisualStage(
  drawProgress: Animatable<Float, AnimationVector1D>,
  stickerOpacity: Animatable<Float, AnimationVector1D>,
): Job {
  launch {
    animateQuickDrawProgress(drawProgress)
  }
  // Only the sticker-opacity job is returned, so joining it waits on the fade alone.
  return launch {
    animateQuickStickerOpacity(stickerOpacity)
  }
}
