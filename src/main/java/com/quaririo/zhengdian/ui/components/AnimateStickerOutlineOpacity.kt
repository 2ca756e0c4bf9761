/*
 * Suspends while the stickerOutlineOpacity Animatable tweens up to 1f over dur milliseconds.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateStickerOutlineOpacity(
    stickerOutlineOpacity: Animatable<Float, AnimationVector1D>,
    dur: Int,
) {
    // Because animateTo suspends until the tween finishes, a caller running steps in sequence
    // waits for the full fade.
    stickerOutlineOpacity.animateTo(
        1f,
        tween(dur, easing = QuickMotionTiming.easeInOutEasing),
    )
}
