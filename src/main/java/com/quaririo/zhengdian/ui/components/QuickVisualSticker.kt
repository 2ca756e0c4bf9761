/*
 * Fades a sticker opacity animatable up to 1 over 220 ms, using the same ease-in-out curve as the
 * draw-progress animation.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateQuickStickerOpacity(stickerOpacity: Animatable<Float, AnimationVector1D>) {
  stickerOpacity.animateTo(
    targetValue = 1f,
    animationSpec = tween(220, easing = QuickMotionTiming.easeInOutEasing),
  )
}
