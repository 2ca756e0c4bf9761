/*
 * Drives sheenProgress to 1 over 360 ms with its own sheen easing.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCutoutSheenProgress(
    sheenProgress: Animatable<Float, AnimationVector1D>,
) {
    // Animatable starts from its current value, so a partly run sweep continues instead of
    // restarting at 0.
    sheenProgress.animateTo(
        1f,
        tween(360, easing = QuickMotionTiming.subjectSheenEasing),
    )
}
