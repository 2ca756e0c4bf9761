/*
 * Waits 300 ms, fades the receiver to zero over 140 ms with ease-out, then hides the subject.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun Animatable<Float, AnimationVector1D>.cutoutLiftCutoutOpacityAnimation(
    subjectVisible: MutableState<Boolean>,
) {
    delay(300)
    animateTo(0f, tween(140, easing = QuickMotionTiming.easeOutEasing))
    // Reached only if the fade completes, so cancellation leaves the subject visible.
    subjectVisible.value = false
}
