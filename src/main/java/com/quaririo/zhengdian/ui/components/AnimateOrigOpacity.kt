/*
 * Suspends while the origOpacity Animatable tweens down to 0f over dur milliseconds.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOrigOpacity(origOpacity: Animatable<Float, AnimationVector1D>, dur: Int) {
    // This is the mirror of the cutout fade: same easing and duration, but the target is 0f
    // instead of 1f.
    origOpacity.animateTo(
        0f,
        tween(dur, easing = QuickMotionTiming.easeInOutEasing),
    )
}
