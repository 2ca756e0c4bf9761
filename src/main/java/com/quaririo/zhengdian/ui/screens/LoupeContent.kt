/*
 * Draws an 84 dp circular magnifier centred on a normalised point. The whole bitmap is drawn 2.2
 * times the size of the on-screen image rectangle and shifted so the chosen point sits at the
 * circle's centre. A gapped crosshair and a centre dot are then painted over it. The caller
 * supplies the point, the image rectangle whose size drives the scaling, and the bitmap.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.cutout.NormPoint
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
private fun AnimatedVisibilityScope.LoupeContent(
    loupeNorm: NormPoint?,
    colors: ZhengdianColors,
    imageRect: Rect,
    imageBitmap: ImageBitmap,
) {
    // With no point given, the loupe shows the image centre.
    val norm = loupeNorm ?: NormPoint(0.5, 0.5)
    // The 1.5 dp accent border is applied after the 2.5 dp border-colour ring and overlaps it, and
    // the clip keeps the magnified image inside the circle.
    Box(
        modifier = Modifier
            .size(84.dp)
            .shadow(6.dp, CircleShape, ambientColor = colors.softShadow, spotColor = colors.softShadow)
            .clip(CircleShape)
            .background(colors.paper)
            .border(2.5.dp, colors.border, CircleShape)
            .border(1.5.dp, colors.accent, CircleShape),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Draw the image magnified so that the touched point lands in the loupe centre.
            val zoom = 2.2f
            // Scaling uses the rectangle's on-screen size rather than the bitmap's pixel size, so
            // the zoom is relative to what the user sees.
            val scaledWidth = imageRect.width * zoom
            val scaledHeight = imageRect.height * zoom
            // The offset is the canvas centre minus the point's position in the scaled image. For
            // example, a 200 px wide rectangle scales to 440, and with x = 0.25 on a 100 px canvas
            // the image starts at 50 − 110 = −60, which puts scaled pixel 110 at the centre.
            val dstOffset = IntOffset(
                x = (size.width * 0.5f - norm.x.toFloat() * scaledWidth).roundToInt(),
                y = (size.height * 0.5f - norm.y.toFloat() * scaledHeight).roundToInt(),
            )
            // Each side of dstSize is clamped to at least 1 px, so an empty or tiny rectangle
            // still yields a positive size.
            drawImage(
                image = imageBitmap,
                dstOffset = dstOffset,
                dstSize = IntSize(max(1, scaledWidth.roundToInt()), max(1, scaledHeight.roundToInt())),
            )

            val centerX = size.width * 0.5f
            val centerY = size.height * 0.5f
            // Each crosshair arm runs from gap to length away from the centre, leaving a 5 dp hole
            // around the dot.
            val gap = 5.dp.toPx()
            val length = 13.dp.toPx()
            val shadowStroke = 2.2.dp.toPx()
            val accentStroke = 1.1.dp.toPx()
            val strokes = listOf(
                Offset(centerX - length, centerY) to Offset(centerX - gap, centerY),
                Offset(centerX + gap, centerY) to Offset(centerX + length, centerY),
                Offset(centerX, centerY - length) to Offset(centerX, centerY - gap),
                Offset(centerX, centerY + gap) to Offset(centerX, centerY + length),
            )
            // Each arm is stroked twice: a wider, slightly translucent border-colour line under a
            // thinner accent line, which outlines the accent against the image.
            strokes.forEach { (start, end) ->
                drawLine(colors.border.copy(alpha = 0.9f), start, end, strokeWidth = shadowStroke, cap = StrokeCap.Round)
                drawLine(colors.accent, start, end, strokeWidth = accentStroke, cap = StrokeCap.Round)
            }

            // The dot marks the exact point being magnified.
            drawCircle(
                color = colors.accent,
                radius = 2.dp.toPx(),
                center = Offset(centerX, centerY),
            )
        }
    }
}
