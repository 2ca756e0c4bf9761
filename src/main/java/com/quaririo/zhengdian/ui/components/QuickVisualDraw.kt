/*
 * Animates a draw-progress value to 1 over 220 ms with QuickMotionTiming's ease-in-out curve,
 * suspending the caller until it finishes.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateQuickDrawProgress(drawProgress: Animatable<Float, AnimationVector1D>) {
  drawProgress.animateTo(
    targetValue = 1f,
    animationSpec = tween(220, easing = QuickMotionTiming.easeInOutEasing),
  )
}
