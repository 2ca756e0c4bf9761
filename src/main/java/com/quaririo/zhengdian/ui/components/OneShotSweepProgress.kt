/*
 * Drives a sweep-progress animatable from its current value up to 1 over 660 ms with
 * QuickMotionTiming's subject-lift slide easing, suspending until done.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateOneShotSweepProgress(sweepProgress: Animatable<Float, AnimationVector1D>) {
  sweepProgress.animateTo(
    targetValue = 1f,
    animationSpec = tween(
      durationMillis = 660,
      easing = QuickMotionTiming.subjectLiftSlideEasing,
    ),
  )
}
