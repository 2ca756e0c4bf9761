package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// Fades the content in; while preparing it also slides up from a 4dp offset.
@Composable
fun QuickStickerAdjustReveal(
    isAdjusting: Boolean,
    isPreparing: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Hidden (0) only while preparing and not adjusting; otherwise fully shown.
    val revealProgress = animateFloatAsState(
        targetValue = if (isAdjusting || !isPreparing) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (isPreparing) 240 else 160,
            easing = QuickMotionTiming.easeOutEasing,
        ),
        label = "quickStickerAdjustReveal",
    )
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The State object is captured and its value is read only inside the layer block, so each
    // frame redraws the layer without recomposing.
    val graphicsLayer = remember<GraphicsLayerScope.() -> Unit>(revealProgress, isPreparing, density) {
        {
            alpha = revealProgress.value
            // Offset shrinks with progress, e.g. at 0.5 it is 2dp, at 1 it is zero.
            translationY =
                if (isPreparing) with(density) { 4.dp.toPx() } * (1f - revealProgress.value) else 0f
        }
    }
    Box(
        modifier = modifier.graphicsLayer(graphicsLayer),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
