package com.quaririo.zhengdian.ui.screens

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

// Draws a soft, blurred rounded shadow behind a clipped box that holds the supplied content.
@Composable
internal fun CollectionPosterPreviewShadowBox(
    template: CollectionPosterTemplate,
    collapsed: Boolean,
    shapeDp: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val shadowCol =
        if (collapsed) Color.Black else ZhengdianTheme.colors.softShadow
    // With shapeDp = 1, collapsed gives alpha 0.56, blur 16 dp and offset 8 dp; expanded gives
    // 0.16, 12 dp and 5 dp.
    val outerAlpha =
        if (collapsed) { 0.26f * shapeDp + 0.3f } else { (0.35f * shapeDp + 0.65f) * 0.16f }
    val blurRadiusDp =
        if (collapsed) { 10f * shapeDp + 6f } else { 6f * shapeDp + 6f }
    val yOffsetDp =
        if (collapsed) { 5f * shapeDp + 3f } else { 2f * shapeDp + 3f }
    val blurPx = with(density) { blurRadiusDp.dp.toPx() }
    val offsetYPx = with(density) { yOffsetDp.dp.toPx() }
    // The collapsed alpha passes 1 once shapeDp exceeds about 2.7, so it is clamped before
    // building the colour.
    val shadowArgb = shadowCol.copy(alpha = outerAlpha.coerceIn(0f, 1f)).toArgb()
    // The draw lambda is rebuilt only when the colour, blur or offset changes.
    val drawShadowCanvas = remember<DrawScope.() -> Unit>(shadowArgb, blurPx, offsetYPx) {
        drawShadow@{
            val w = size.width
            val h = size.height
            // Skips drawing while the box is unmeasured or almost zero-sized.
            if (w <= 1f || h <= 1f) return@drawShadow
            // Corner radius scales with width: 16 at a 340-wide reference.
            val r = w / 340f * 16
            val clip = Path().apply {
                addRoundRect(RectF(0f, 0f, w, h), r, r, Path.Direction.CW)
            }
            val canvas = drawContext.canvas
            val paint = Paint().apply {
                isAntiAlias = true
                color = shadowArgb
                // BlurMaskFilter needs a positive radius, so the blur is held at 1 px or more.
                maskFilter = BlurMaskFilter(
                    blurPx.coerceAtLeast(1f),
                    BlurMaskFilter.Blur.NORMAL,
                )
            }
            canvas.nativeCanvas.apply {
                // Save and restore keep the offset from shifting later drawing on this canvas.
                save()
                translate(0f, offsetYPx)
                drawPath(clip, paint)
                restore()
            }
        }
    }
    Box(modifier = modifier.drawBehind(drawShadowCanvas)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp)),
        ) {
            content()
        }
    }
}
