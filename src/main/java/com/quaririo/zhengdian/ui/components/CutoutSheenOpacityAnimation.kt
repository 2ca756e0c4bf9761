/*
 * Brings sheenOpacity to 0.85 over 180 ms with ease-out, so the sheen peaks slightly translucent
 * rather than fully opaque.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCutoutSheenOpacity(sheenOpacity: Animatable<Float, AnimationVector1D>) {
    sheenOpacity.animateTo(
        0.85f,
        tween(180, easing = QuickMotionTiming.easeOutEasing),
    )
}
