/*
 * Tweens origScale over dur milliseconds, shrinking it slightly only when animations are enabled.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOrigScale(
    origScale: Animatable<Float, AnimationVector1D>,
    animationsEnabled: Boolean,
    dur: Int,
) {
    // With animationsEnabled false the target is 1f, so the value returns to or stays at unit
    // scale; with it true the target is 0.96f.
    origScale.animateTo(
        if (!animationsEnabled) 1f else 0.96f,
        tween(dur, easing = QuickMotionTiming.easeInOutEasing),
    )
}
