/*
 * Draws a translucent overlay that fades in and out and, while shown, either pulses a flat tint or
 * sweeps a tilted gradient band across the area on a loop. One fade alpha, animated over 260 ms,
 * gates both modes. The composable returns early and draws nothing once that fade has nearly
 * reached zero. Theme colors pick separate tints for dark and light modes.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlin.math.hypot
import kotlin.math.max

@Composable
fun JournalShimmerOverlay(visible: Boolean, sweep: Boolean, modifier: Modifier = Modifier) {
    val colors = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    // This keeps animating toward 0 after visible turns false, so the overlay fades out instead of
    // vanishing at once.
    val overlayAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 260,
            easing = QuickMotionTiming.easeOutEasing
        ),
        label = "journalShimmerAlpha"
    )
    // This return comes before either transition is set up, so a fully faded overlay runs no
    // infinite animation.
    if (overlayAlpha <= 0.005f) return

    if (!sweep) {
        // While hidden, a fixed 0.42 state stands in for the pulse, so the fade-out runs against a
        // steady value rather than a live loop.
        val breathAlpha by if (visible) {
            rememberInfiniteTransition(label = "journalShimmerBreath").animateFloat(
                initialValue = 0.42f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 1400,
                        easing = QuickMotionTiming.easeInOutEasing
                    ),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "journalShimmerBreathAlpha"
            )
        } else {
            remember { mutableFloatStateOf(0.42f) }
        }

        Box(
            modifier = modifier.graphicsLayer {
                // The two alphas multiply: with the fade at 1, the pulse moves opacity between
                // 0.42 and 1, taking 1.4 s each way.
                alpha = overlayAlpha * breathAlpha
            }.background(
                if (isDark) colors.ink.copy(alpha = 0.08f) else colors.card.copy(alpha = 0.18f)
            )
        )
        return
    }

    // The phase advances evenly over 1380 ms. The smoothstep below reaches 1 at phase 0.82 and
    // holds there, so each cycle rests for about 248 ms.
    val sweepFraction by rememberInfiniteTransition(label = "journalShimmerSweep").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1380,
                easing = remember { Easing { fraction -> fraction } }
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "journalShimmerPhase"
    )
    // Smoothstep over the first 82% of each cycle, then hold at the end.
    val sweepProgress = (sweepFraction / 0.82f)
        .coerceIn(0f, 1f)
        .let { it * it * (3f - (2f * it)) }

    Canvas(modifier = modifier.graphicsLayer { alpha = overlayAlpha }) {
        // Clamping to 1 keeps the band geometry non-zero when the canvas has no size yet.
        val visualWidth = max(size.width, 1f)
        val visualHeight = max(size.height, 1f)
        val bandWidth = max(visualWidth * 0.56f, 88.dp.toPx())
        // The band is made 1.45 times the diagonal so that, once rotated 20 degrees, it still
        // spans the whole height.
        val bandHeight = hypot(visualWidth, visualHeight) * 1.45f
        val travelRange = visualWidth * 0.65f + bandWidth + visualHeight * 0.22f
        // The offset runs from -travelRange to +travelRange. For a 300 by 200 area at density 1,
        // bandWidth is 168 and travelRange is 195 + 168 + 44 = 407.
        val bandStartX = -travelRange + travelRange * 2f * sweepProgress
        val bandTopY = (visualHeight - bandHeight) * 0.5f
        val veil = if (isDark) colors.ink.copy(alpha = 0.03f) else colors.card.copy(alpha = 0.10f)
        val bandSoft = if (isDark) colors.border.copy(alpha = 0.12f) else colors.card.copy(alpha = 0.28f)
        val bandBright = colors.accent.copy(alpha = if (isDark) 0.18f else 0.12f)
        val bandEdge = if (isDark) colors.ink.copy(alpha = 0.22f) else colors.border.copy(alpha = 0.46f)
        // At progress 0.5 the band is centred; in the example above its left edge sits at 66.
        val bandLeftX = (visualWidth - bandWidth) * 0.5f + bandStartX

        // The rotated band reaches beyond the canvas, so drawing is clipped to the canvas bounds.
        clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height) {
            drawRect(color = veil)
            rotate(degrees = 20f, pivot = Offset(visualWidth * 0.5f, visualHeight * 0.5f)) {
                // The gradient's start and end match the band rectangle, so the color stops spread
                // across exactly the band's width.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colorStops = *arrayOf(
                            0f to Color.Transparent,
                            0.24f to bandSoft,
                            0.48f to bandBright,
                            0.68f to bandEdge,
                            1f to Color.Transparent
                        ),
                        startX = bandLeftX,
                        endX = bandLeftX + bandWidth
                    ),
                    topLeft = Offset(bandLeftX, bandTopY),
                    size = Size(bandWidth, bandHeight)
                )
            }
        }
    }
}
