/*
 * Suspends while drawProgress tweens back down to 0; only the timing curve depends on whether
 * animations are enabled.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun hideDrawProgress(
    drawProgress: Animatable<Float, AnimationVector1D>,
    animationsEnabled: Boolean,
) {
    drawProgress.animateTo(
        targetValue = 0f,
        animationSpec = if (animationsEnabled) {
            tween(
                durationMillis = 420,
                easing = QuickMotionTiming.stageReturnEasing,
            )
        } else {
            tween(
                durationMillis = 200,
                easing = QuickMotionTiming.easeInOutEasing,
            )
        },
    )
}
