/*
 * Starts the sweep-progress and edge-glow animations as two sibling coroutines in the receiver
 * scope, so both run at once for 660 ms.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchOneShotSweep(
  sweepProgress: Animatable<Float, AnimationVector1D>,
  edgeGlowOpacity: Animatable<Float, AnimationVector1D>,
): Job {
  launch {
    animateOneShotSweepProgress(sweepProgress)
  }
  // Only the glow job is returned, so cancelling or joining it leaves the sweep job running on its
  // own.
  return launch {
    animateOneShotEdgeGlow(edgeGlowOpacity)
  }
}
