/*
 * Fades an edge-glow opacity animatable from its current value down to 0 over 660 ms with
 * QuickMotionTiming's ease-out curve.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateOneShotEdgeGlow(edgeGlowOpacity: Animatable<Float, AnimationVector1D>) {
  // Suspends until the tween ends; cancelling the caller's coroutine stops it partway.
  edgeGlowOpacity.animateTo(
    targetValue = 0f,
    animationSpec = tween(
      durationMillis = 660,
      easing = QuickMotionTiming.easeOutEasing,
    ),
  )
}
