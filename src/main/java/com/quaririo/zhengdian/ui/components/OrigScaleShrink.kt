/*
 * Shrinks origScale to 0.94 over 440 ms with ease-in-out, the same timing as the origOpacity
 * fade-out.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun shrinkOrigScale(origScale: Animatable<Float, AnimationVector1D>) {
    origScale.animateTo(
        0.94f,
        tween(440, easing = QuickMotionTiming.easeInOutEasing),
    )
}
