package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.hypot

// Sweeps a tilted light band across its area once per trigger, with a fading edge glow.
@Composable
fun OneShotSweepOverlay(
    trigger: Int,
    animationsEnabled: Boolean,
    cornerRadius: Dp = 8.dp,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    val progress = remember { Animatable(0f) }
    val outlineAlpha = remember { Animatable(0f) }
    var visible by remember { mutableStateOf(false) }
    // Keying on both values restarts the sweep on each new trigger and cancels a running one. A
    // trigger of zero or less, or disabled animations, hides the overlay instead.
    LaunchedEffect(trigger, animationsEnabled) {
        if (trigger <= 0 || !animationsEnabled) {
            visible = false
            return@LaunchedEffect
        }
        // Reset before showing, so a retrigger during a sweep starts again from the left edge with
        // a full glow.
        progress.snapTo(0f)
        outlineAlpha.snapTo(0.85f)
        visible = true
        // Wait one frame so the overlay is drawn before the animation starts.
        withFrameNanos {}
        // coroutineScope returns only after both animations finish, so the overlay is hidden after
        // the slower of the two.
        coroutineScope {
            launch {
                progress.animateTo(
                    targetValue = 1f,
                    animationSpec =
                        tween(
                            durationMillis = 460,
                            easing = CubicBezierEasing(0.33f, 0.38f, 0.33f, 1f),
                        ),
                )
            }
            launch {
                outlineAlpha.animateTo(
                    targetValue = 0f,
                    animationSpec =
                        tween(
                            durationMillis = 460,
                            easing = EaseOutCubic,
                        ),
                )
            }
        }
        visible = false
    }
    if (!visible) return
    Canvas(modifier = modifier) {
        // Keeps the sizes derived below positive on a zero-sized layout.
        val width = size.width.coerceAtLeast(1f)
        val height = size.height.coerceAtLeast(1f)
        val bandWidth = (width * 0.52f).coerceAtLeast(68.dp.toPx())
        // Band height is 1.45 times the diagonal, so the band still covers the whole area after
        // the 20 degree rotation.
        val bandHeight = hypot(width, height) * 1.45f
        val traveledDistance = width * 0.65f + bandWidth + height * 0.22f
        // Moves from -traveledDistance to +traveledDistance, which starts and ends the band off
        // screen. Example: width 300, height 100 and 68.dp = 68px gives bandWidth 156, traveled
        // 373, and travelX from -373 to 373. At progress 0.5 the band is centred.
        val travelX = -traveledDistance + progress.value * traveledDistance * 2f
        val leftFade = (if (isDark) colors.border else colors.card).copy(alpha = if (isDark) 0.14f else 0.34f)
        val rightFade = (if (isDark) colors.ink else colors.border).copy(alpha = if (isDark) 0.28f else 0.56f)
        val center = colors.accent.copy(alpha = if (isDark) 0.24f else 0.18f)
        // The clip keeps the rotated, oversized band inside the component's bounds.
        clipRect(
            left = 0f,
            top = 0f,
            right = size.width,
            bottom = size.height,
            clipOp = ClipOp.Intersect,
        ) {
            rotate(degrees = 20f, pivot = Offset(width * 0.5f, height * 0.5f)) {
                val bandLeft = travelX + (width - bandWidth) * 0.5f
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colorStops =
                                arrayOf(
                                    0f to Color.Transparent,
                                    0.26f to leftFade,
                                    0.50f to center,
                                    0.72f to rightFade,
                                    1f to Color.Transparent,
                                ),
                            startX = bandLeft,
                            endX = bandLeft + bandWidth,
                        ),
                    topLeft = Offset(bandLeft, (height - bandHeight) * 0.5f),
                    size = Size(bandWidth, bandHeight),
                )
            }
            val currentOutlineAlpha = outlineAlpha.value.coerceIn(0f, 1f)
            // Skips the outline once it has faded to near-invisible.
            if (currentOutlineAlpha > 0.01f) {
                val radiusPx = cornerRadius.toPx()
                drawRoundRect(
                    color = colors.accent.copy(alpha = currentOutlineAlpha * 0.45f),
                    cornerRadius = CornerRadius(radiusPx, radiusPx),
                    style = Stroke(width = 1.2.dp.toPx()),
                )
            }
        }
    }
}
