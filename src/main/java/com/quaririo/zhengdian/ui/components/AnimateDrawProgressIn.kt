/*
 * Suspends while drawProgress tweens up to 1 over 540 ms with the stage draw easing, starting from
 * whatever value it holds now.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateDrawProgressIn(
    drawProgress: Animatable<Float, AnimationVector1D>,
) {
    drawProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 540,
            easing = QuickMotionTiming.stageDrawEasing,
        ),
    )
}
