/*
 * Suspends while the receiver animates from its current value up to 1 over 260 ms using
 * subjectLiftReturnEasing.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.cutoutLiftLiftProgressAnimation() {
    animateTo(1f, tween(260, easing = QuickMotionTiming.subjectLiftReturnEasing))
}
