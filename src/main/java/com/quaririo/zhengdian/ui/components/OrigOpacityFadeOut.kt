/*
 * Fades origOpacity to 0 over 440 ms with ease-in-out.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeOutOrigOpacity(origOpacity: Animatable<Float, AnimationVector1D>) {
    // A newer animateTo on this Animatable cancels this call.
    origOpacity.animateTo(
        0f,
        tween(440, easing = QuickMotionTiming.easeInOutEasing),
    )
}
