/*
 * Suspends while the receiver animates from its current value to zero over 240 ms with ease-out
 * easing.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.cutoutLiftSheenAnimation() {
    animateTo(0f, tween(240, easing = QuickMotionTiming.easeOutEasing))
}
