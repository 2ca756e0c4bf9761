package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

// A tilted light stripe sweeping across the lifted subject as progress goes from 0 to 1.
@Composable
private fun SubjectLiftSheenOverlay(
    progress: Float,
    subject: Bitmap,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    // Keyed on subject, so the bitmap is wrapped once per subject rather than on every
    // recomposition.
    val subjectBitmap = remember(subject) { subject.asImageBitmap() }
    Canvas(
        modifier = modifier.graphicsLayer {
            // Offscreen compositing confines DstIn to this layer, so the mask trims only the
            // stripe and does not punch holes into whatever is drawn behind the canvas.
            compositingStrategy = CompositingStrategy.Offscreen
        },
    ) {
        // Clamped to at least 1 so an unmeasured canvas never yields zero sizes.
        val width = max(size.width, 1f)
        val height = max(size.height, 1f)
        val stripeWidth = max(width * 0.48f, 42.dp.toPx())
        // 1.4 times the diagonal keeps the stripe taller than the canvas after the 22° rotation,
        // so no uncovered corners appear.
        val stripeHeight = hypot(width, height) * 1.4f
        val travel = width * 0.7f + stripeWidth
        // At progress 0.5 the stripe is centred. Example: width 200 and stripeWidth 96 give travel
        // 236, so startX runs from -184 at progress 0 to 288 at progress 1.
        val startX = (-travel + travel * 2f * progress) + (width - stripeWidth) * 0.5f
        val brushColor = if (isDark) colors.border.copy(alpha = 0.24f) else colors.card.copy(alpha = 0.42f)
        val accentColor = if (isDark) colors.accent.copy(alpha = 0.20f) else colors.accent.copy(alpha = 0.14f)
        clipRect {
            rotate(22f, pivot = Offset(width * 0.5f, height * 0.5f)) {
                drawRect(
                    brush = Brush.horizontalGradient(
                        0f to Color.Transparent,
                        0.45f to brushColor,
                        0.65f to accentColor,
                        1f to Color.Transparent,
                        startX = startX,
                        endX = startX + stripeWidth,
                    ),
                    topLeft = Offset(startX, (height - stripeHeight) * 0.5f),
                    size = Size(stripeWidth, stripeHeight),
                )
            }
            // DstIn keeps the stripe only where the subject is opaque.
            drawImage(
                image = subjectBitmap,
                dstSize = IntSize(
                    width = width.roundToInt().coerceAtLeast(1),
                    height = height.roundToInt().coerceAtLeast(1),
                ),
                blendMode = BlendMode.DstIn,
            )
        }
    }
}
