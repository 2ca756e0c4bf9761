/*
 * Draws the app's static decorative layers and small widgets with Compose: a paper surface with a
 * dotted grid, a film-grain overlay, a segmented selector, a title row, tape strips, and
 * hand-drawn underline and circle marks. The film grain comes from one list of 960 dots, generated
 * lazily from a fixed seed and shared by all callers, so every overlay and every redraw scatters
 * the same pattern. Colors and typography come from ZhengdianTheme, and spacing, opacity and angle
 * constants come from ZhengdianTokens.
 */
package com.quaririo.zhengdian.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One grain in normalized coordinates: nx and ny lie in [0, 1) and are scaled by the canvas size
 * when drawn. Intensity lies in [0, 1] and is multiplied by the overlay's intensity to get the
 * alpha.
 */
private data class GrainDot(
    val nx: Float,
    val ny: Float,
    val isLight: Boolean,
    val intensity: Float
)

/**
 * Built once on first access. The 960 dots consume 2,880 draws from the generator, three per dot
 * in a fixed order.
 */
private val deterministicGrainDots: List<GrainDot> by lazy {
    val list = ArrayList<GrainDot>(960)
    // Fixed seed and deterministic math keeps the grain stable across redraws or scrolling.
    // The top 24 bits give an exact float in [0, 1).
    var state = 0x9E3779B97F4A7C15uL.toLong()
    /**
     * Each call advances state by a fixed step and scrambles a copy with shift-xor-multiply
     * rounds. The sequence depends only on the starting state and the call order, so reordering
     * the nextFloat calls below would move every dot.
     */
    fun nextFloat(): Float {
        var z = (state + 0x9E3779B97F4A7C15uL.toLong())
        state += 0x9E3779B97F4A7C15uL.toLong()
        z = (z xor (z ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
        z = (z xor (z ushr 27)) * 0x94D049BB133111EBuL.toLong()
        z = z xor (z ushr 31)
        val bits = (z ushr 40).toInt()
        return (bits and 0xFFFFFF) / 0x1000000.toFloat()
    }

    for (i in 0 until 960) {
        val nx = nextFloat()
        val ny = nextFloat()
        // One draw decides both shade and strength: values at or above 0.5 are light, values below
        // are dark, and twice the distance from 0.5 is the intensity. For example, pick 0.75 gives
        // a light dot at 0.5, and pick 0.1 gives a dark dot at 0.8. Pick exactly 0.5 gives a light
        // dot at 0, which the overlay skips.
        val pick = nextFloat()
        val light = pick >= 0.5f
        val inten = if (light) (pick - 0.5f) * 2f else (0.5f - pick) * 2f
        list.add(GrainDot(nx, ny, light, inten))
    }
    list
}

/** 纸张背景：纯色纸面 + 13dp 间距的极淡颗粒点阵。静态，不动也不发光。 */
@Composable
fun PaperBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = ZhengdianTheme.colors
    // The solid paper color is drawn first, then the grid canvas, then content. The dots therefore
    // always sit under the caller's content.
    Box(modifier.fillMaxSize().background(colors.paper)) {
        Canvas(Modifier.fillMaxSize()) {
            // The 13dp grid spacing. Starting at 1dp, a 360dp width gets dots at 1, 14, …, 352,
            // which makes 28 columns.
            val step = ZhengdianTokens.PaperGrain.STEP_DP.dp.toPx()
            // This value is the circle radius, so each dot is 1.2dp across.
            val dot = 0.6f.dp.toPx()
            val color = colors.grain.copy(alpha = ZhengdianTokens.PaperGrain.OPACITY)
            val start = ZhengdianTokens.PaperGrain.DOT_OFFSET_DP.dp.toPx()
            // Rows and columns start at the same offset and stop before reaching the edge, so a
            // dot is drawn only where its center lies inside the canvas. A zero-sized canvas draws
            // nothing.
            var y = start
            while (y < size.height) {
                var x = start
                while (x < size.width) {
                    drawCircle(color, radius = dot, center = Offset(x, y))
                    x += step
                }
                y += step
            }
        }
        content()
    }
}

/**
 * 全屏胶片颗粒：固定的 960 个颗粒按 intensity 叠加明暗，默认 alpha ~5%，极淡，不影响可读性。
 */
@Composable
fun FilmGrainOverlay(
    modifier: Modifier = Modifier,
    intensity: Float = 0.055f,
) {
    // Out-of-range intensity is clamped. Negative values hide the overlay, and values above 1 cap
    // each grain at its own intensity.
    val intensityValue = intensity.coerceIn(0f, 1f)
    // remember only keeps the reference; the lazy delegate generates the list once per process.
    val dots = remember { deterministicGrainDots }
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Skips drawing before layout has given a size, or when the overlay is turned down to
        // zero.
        if (w <= 0f || h <= 0f || intensityValue <= 0f) return@Canvas
        val dotSize = 1.25f.dp.toPx()
        val topLeftSize = Size(dotSize, dotSize)

        for (grain in dots) {
            // With the default 0.055, a grain needs an intensity above about 0.036 to pass the
            // cutoff below. The strongest grain reaches an alpha of 0.055.
            val alpha = grain.intensity * intensityValue
            if (alpha <= 0.002f) continue
            // Positions scale with the canvas, so the same 960 squares of 1.25dp stretch to fit
            // any size rather than keeping a fixed density.
            drawRect(
                color = if (grain.isLight) Color.White.copy(alpha = alpha) else Color.Black.copy(alpha = alpha),
                topLeft = Offset(grain.nx * w, grain.ny * h),
                size = topLeftSize
            )
        }
    }
}

/** 分段选择器：胶囊轨道 + 圆形选中段，选中色以 200ms 过渡。 */
@Composable
fun <T> ShikeSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    /** 为 true 时选中段染 accent，轨道改用 cell。 */
    highlighted: Boolean = false,
) {
    val colors = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // The track and the selected segment trade colors. Normally the track is card and the selected
    // segment is cell; when highlighted, the track becomes cell and the segment becomes accent.
    val track = if (highlighted) colors.cell else colors.card
    Row(
        modifier
            .clip(CircleShape)
            .background(track)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((value, label) in options) {
            // Selection is decided by equality, so if two options share a value, both show as
            // selected.
            val isSelected = value == selected
            // Each segment animates its background and text color toward these targets over 200ms
            // whenever selected or highlighted changes. Unselected segments fade to transparent so
            // the track shows through.
            val bg by animateColorAsState(
                targetValue = when {
                    !isSelected -> Color.Transparent
                    highlighted -> colors.accent
                    else -> colors.cell
                },
                animationSpec = tween(200),
                label = "shike_seg_bg",
            )
            val fg by animateColorAsState(
                targetValue = when {
                    !isSelected -> colors.inkDim
                    highlighted -> colors.onAccent
                    else -> colors.ink
                },
                animationSpec = tween(200),
                label = "shike_seg_fg",
            )
            // weight(1f) gives every segment an equal share of the row regardless of label length.
            // Long labels are cut to one line with an ellipsis.
            Box(
                Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(bg)
                    .clickable {
                        // Tapping the segment that is already selected does nothing, so the haptic
                        // and onSelect fire only on an actual change.
                        if (!isSelected) {
                            haptic()
                            onSelect(value)
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = type.body.copy(
                        fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.SemiBold
                        else androidx.compose.ui.text.font.FontWeight.Normal,
                    ),
                    color = fg,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 品牌大标题区：左侧单行标题，右侧动作区。 */
@Composable
fun BrandTitleHeader(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 18.dp, top = 12.dp, end = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // With fill = false, the title takes only the width it needs, but it shrinks and
        // ellipsizes before it can push the actions off the row. SpaceBetween keeps the actions at
        // the right edge.
        Text(
            text = title,
            style = type.brandTitle,
            color = colors.ink,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            actions()
        }
    }
}

/**
 * 胶带贴纸：半透明彩色长条，默认 32dp 宽，高为宽的 0.32 倍，按 angleDegrees 旋转。
 * 静态签章，不动、不发光。
 */
@Composable
fun TapeStrip(
    color: Color,
    modifier: Modifier = Modifier,
    width: androidx.compose.ui.unit.Dp = 32.dp,
    angleDegrees: Float = ZhengdianTokens.Tape.DEFAULT_ANGLE,
) {
    // rotate tilts only the drawing, not the layout bounds, so neighbours are placed as if the
    // strip were upright. Height follows width through the tape aspect ratio, and the color's own
    // alpha is replaced by the tape opacity.
    Box(
        modifier
            .rotate(angleDegrees)
            .width(width)
            .height(width * ZhengdianTokens.Tape.ASPECT_RATIO)
            .background(color.copy(alpha = ZhengdianTokens.Tape.OPACITY), RoundedCornerShape(ZhengdianTokens.Tape.CORNER_RADIUS_DP.dp)),
    )
}

/**
 * 划线：8dp 高的走笔式油墨线，2.4dp 圆头笔触。
 */
@Composable
fun ScribbleUnderline(
    modifier: Modifier = Modifier,
    color: Color = ZhengdianTheme.colors.accent,
) {
    Canvas(
        modifier
            .height(8.dp),
    ) {
        // Traced for the 8dp height: the line starts 5.44dp down at the left edge, its control
        // points sit at 1.2dp and 6.4dp, and it ends 3.04dp down at the right edge. Only the
        // height is set here, so the width comes from the caller's modifier or the parent
        // constraints.
        val h = size.height / 2f
        // 一段三次贝塞尔走笔，两端上下错开，像手画
        val path = Path().apply {
            moveTo(0f, h + size.height * 0.18f)
            cubicTo(
                size.width * 0.35f, h - size.height * 0.35f,
                size.width * 0.70f, h + size.height * 0.30f,
                size.width.toFloat(), h - size.height * 0.12f,
            )
        }
        drawPath(path, color = color, style = Stroke(2.4f.dp.toPx(), cap = StrokeCap.Round))
    }
}

/**
 * "今 " 字圈签：硬笔（accent）手圈。
 */
@Composable
fun TodayScribble(
    modifier: Modifier = Modifier,
    color: Color = ZhengdianTheme.colors.accent,
) {
    // The oval fills the 34dp square, so it is a circle. The stroke is centered on the bounds, so
    // half its width falls outside the square.
    Canvas(modifier.size(34.dp).rotate(-8f)) {
        // 整圈椭圆描边，画布旋转 -8 度，像手圈
        drawOval(
            color = color,
            style = Stroke(2.2f.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

/** 旋转角辅助：根据 seed 给出 [-5, 5] 度的轻微不规则旋转（手姿感）. */
fun shikeAngle(seed: Int): Float = (((seed * 37).mod(11)) - 5).toFloat()

/** 胶带斜角：根据 seed 给出 [-13, 13] 度的不规则旋转. */
fun shikeTapeAngle(seed: Int): Float = (((seed * 53).mod(27)) - 13).toFloat()
