/*
 * Suspends while the given lift progress animates back to 0 over a fixed 440 ms with the subject
 * lift-return easing.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * 将抬起进度收回到 0。
 */
internal suspend fun animateLiftProgressReturn(
    liftProgress: Animatable<Float, AnimationVector1D>,
) {
    // The tween length does not depend on the starting value, so a progress of 0.3 still takes the
    // full 440 ms.
    liftProgress.animateTo(
        0f,
        tween(
            durationMillis = 440,
            easing = QuickMotionTiming.subjectLiftReturnEasing,
        ),
    )
}
