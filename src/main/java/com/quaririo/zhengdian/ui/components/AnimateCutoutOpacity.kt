/*
 * Suspends while the cutoutOpacity Animatable tweens up to 1f over dur milliseconds.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateCutoutOpacity(cutoutOpacity: Animatable<Float, AnimationVector1D>, dur: Int) {
    // animateTo returns only once the tween ends or is cancelled by another animation on the same
    // Animatable.
    cutoutOpacity.animateTo(
        1f,
        tween(dur, easing = QuickMotionTiming.easeInOutEasing),
    )
}
