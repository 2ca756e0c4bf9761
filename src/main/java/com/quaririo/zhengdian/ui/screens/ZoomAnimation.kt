/*
 * Animates a photo's scale and pan offsets from start to target values over 220 ms, writing each
 * frame into the shared state holders and reporting the scale. When the animation completes, it
 * writes the exact targets and turns edge unlock off.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateZoomablePhoto(
    targetScale: Float,
    targetX: Float,
    targetY: Float,
    onScaleChanged: (Float) -> Unit,
    onEdgeUnlockChanged: (Boolean) -> Unit,
    startScale: Float,
    startX: Float,
    startY: Float,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    Animatable(0f).animateTo(
        1f,
        tween(durationMillis = 220, easing = FastOutSlowInEasing),
    ) {
        // Progress runs from 0 to 1, already shaped by FastOutSlowInEasing.
        val progress = value
        // Linear blend, e.g. start 1, target 3, progress 0.5 gives 2.
        val nextScale = startScale + (targetScale - startScale) * progress
        scale.floatValue = nextScale
        offsetX.floatValue = startX + (targetX - startX) * progress
        offsetY.floatValue = startY + (targetY - startY) * progress
        onScaleChanged(nextScale)
    }
    scale.floatValue = targetScale
    offsetX.floatValue = targetX
    offsetY.floatValue = targetY
    onScaleChanged(targetScale)
    onEdgeUnlockChanged(false)
}
