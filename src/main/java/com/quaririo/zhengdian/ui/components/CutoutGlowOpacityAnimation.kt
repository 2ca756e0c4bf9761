/*
 * Raises glowOpacity to 1 over 180 ms on the shared ease-out curve, suspending the caller until
 * done.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCutoutGlowOpacity(glowOpacity: Animatable<Float, AnimationVector1D>) {
    glowOpacity.animateTo(
        1f,
        tween(180, easing = QuickMotionTiming.easeOutEasing),
    )
}
