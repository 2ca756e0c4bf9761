/*
 * Suspends while stickerOpacity tweens down to 0 with ease-out easing, returning once the sticker
 * is fully transparent.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeOutSticker(
    stickerOpacity: Animatable<Float, AnimationVector1D>,
    animationsEnabled: Boolean,
) {
    stickerOpacity.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = if (animationsEnabled) 360 else 200,
            easing = QuickMotionTiming.easeOutEasing,
        ),
    )
}
