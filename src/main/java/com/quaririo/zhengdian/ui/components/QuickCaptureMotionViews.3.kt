package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.coroutineScope

/**
 * 封面与贴纸的展示舞台：左侧为封面卡片，右侧贴纸随 hasRight 展开/收起。
 */
@Composable
internal fun QuickVisualStage(
    stageHeight: Dp,
    hasRight: Boolean,
    animationsEnabled: Boolean,
    coverAspectRatio: Float?,
    modifier: Modifier = Modifier,
    coverContent: @Composable (leftCardWidth: Dp, leftCardHeight: Dp) -> Unit,
    stickerContent: @Composable (rightStickerRotate: Float, showStickerTape: Boolean, showStickerAdjustHint: Boolean) -> Unit,
) {
    val density = LocalDensity.current

    val drawProgress = remember { Animatable(if (hasRight) 1f else 0f) }
    /**
     * 贴纸整体透明度：0 = 隐藏，1 = 完全显示。
     */
    val stickerOpacity = remember { Animatable(if (hasRight) 1f else 0f) }
    // The MutableState objects are kept, not just delegated, so playFinalSequence can write the
    // flags while it runs.
    val stickerOnTopState = remember { mutableStateOf(hasRight) }
    var stickerOnTop by stickerOnTopState
    val tapeSettledState = remember { mutableStateOf(hasRight) }
    var tapeSettled by tapeSettledState
    val adjustRevealedState = remember { mutableStateOf(hasRight) }
    var adjustRevealed by adjustRevealedState

    var stickerMounted by remember { mutableStateOf(hasRight) }
    var hasInitialized by remember { mutableStateOf(false) }
    // The first run only snaps every value to hasRight, so the initial composition shows the final
    // state without animating. Later changes of hasRight or animationsEnabled cancel the running
    // sequence and start a new one.
    LaunchedEffect(hasRight, animationsEnabled) {
        if (!hasInitialized) {
            hasInitialized = true
            drawProgress.snapTo(if (hasRight) 1f else 0f)
            stickerOpacity.snapTo(if (hasRight) 1f else 0f)
            stickerOnTop = hasRight
            tapeSettled = hasRight
            adjustRevealed = hasRight
            stickerMounted = hasRight
            return@LaunchedEffect
        }
        if (hasRight) {
            // With animations off, all three flags are set at once, and only progress and opacity
            // go through playRevealSequence, starting from 0.
            if (!animationsEnabled) {
                drawProgress.snapTo(0f)
                stickerOpacity.snapTo(0f)
                stickerOnTop = true
                tapeSettled = true
                adjustRevealed = true
                stickerMounted = true
                // Waiting one frame lets the sticker compose with opacity 0 before the reveal
                // starts.
                withFrameNanos { }
                coroutineScope {
                    playRevealSequence(
                        drawProgress = drawProgress,
                        stickerOpacity = stickerOpacity,
                    )
                }
                return@LaunchedEffect
            }
            drawProgress.snapTo(0f)
            stickerOnTop = false
            tapeSettled = false
            adjustRevealed = false
            // 此处 snapTo 1 解除上一轮的隐藏状态
            stickerOpacity.snapTo(1f)
            stickerMounted = true
            // Waiting one frame lets the sticker compose with progress 0 before the sequence
            // starts moving values.
            withFrameNanos { }
            coroutineScope {
                playFinalSequence(
                    drawProgress = drawProgress,
                    tapeSettled = tapeSettledState,
                    adjustRevealed = adjustRevealedState,
                    stickerOnTop = stickerOnTopState,
                )
            }
            return@LaunchedEffect
        }
        // Clearing the flags before hiding puts the sticker under the cover (zIndex 0 < 1) for the
        // whole hide.
        stickerOnTop = false
        tapeSettled = false
        adjustRevealed = false
        // coroutineScope returns only when everything launched inside has finished.
        coroutineScope {
            playHideSequence(
                drawProgress = drawProgress,
                animationsEnabled = animationsEnabled,
                stickerOpacity = stickerOpacity,
            )
        }
        // This runs only after the hide sequence finishes, so the sticker stays composed while it
        // fades. If the effect is cancelled before then, the next run sets stickerMounted again.
        stickerMounted = false
    }

BoxWithConstraints(
    modifier
        .fillMaxWidth()
        .height(stageHeight)
) {
    // The 1px floor keeps the metrics from getting a zero size before layout has a real width.
    val maxWidthPx = density.run { maxWidth.toPx().coerceAtLeast(1f) }
    val stageHeightPx = density.run { stageHeight.toPx().coerceAtLeast(1f) }
    val panelSpacingPx = density.run { 12.dp.toPx() }
    val panelMinWidthPx = density.run { 236.dp.toPx() }
    val cardCornerSpacerPx = density.run { 4.dp.toPx() }
    val cupTabTopInsetPx = density.run { 116.dp.toPx() }
    val cupRevealExtraXPx = density.run { 22.dp.toPx() }
    val edgeExpandOutPx = density.run { (-48).dp.toPx() }
    val cornerBleedOutPx = density.run { 48.dp.toPx() }

    // metrics 以 maxWidth、stageHeight、coverAspectRatio 为 key，尺寸变化（如横屏）时跟随重算。
    val metrics = remember(
        maxWidthPx,
        stageHeightPx,
        coverAspectRatio,
    ) {
        QuickMotionMath.computeQuickVisualStageMetrics(
            maxWidthPx = maxWidthPx,
            stageHeightPx = stageHeightPx,
            panelSpacingPx = panelSpacingPx,
            panelMinWidthPx = panelMinWidthPx,
            cardCornerSpacerPx = cardCornerSpacerPx,
            cupTabTopInsetPx = cupTabTopInsetPx,
            coverAspectRatio = coverAspectRatio,
            cupRevealExtraXPx = cupRevealExtraXPx,
        )
    }

    // Reading the value during composition recomposes the stage on every animation frame.
    val progress = drawProgress.value

    /** Compose Modifier.size 只接受 Dp；下列为宽度 Px → Dp */
    val leftCardWidth =
            with(density) {
                metrics.currentLeftWidth(progress).toDp()
            }
    val leftSplitLineForCupToggle =
            with(density) {
                metrics.leftWidthSplitPx.toDp()
            }
    val rightCardWidth =
            with(density) {
                metrics.rightWidthPx.toDp()
            }
    val leftCardX = metrics.currentLeftX(progress)
    val rightCardX = metrics.currentRightX(progress)

    if (stickerMounted) {
        // 按 drawProgress 计算贴纸的缩放与透明度，并按 metrics 裁剪贴纸左侧。
        val (stickerScale, stickerRevealAlpha) =
                QuickMotionMath.computeCupStickerDrawReveal(progress, animationsEnabled)
        val stickerModifier =
                 Modifier.zIndex(if (stickerOnTop) 2f else 0f)
               .graphicsLayer {
                    translationX = rightCardX
                    alpha = stickerOpacity.value.coerceIn(0f, 1f)
                    clip = false
                }
                .size(rightCardWidth, stageHeight)
                .drawWithContent {
                    // The clip runs inside the outer layer's translation but before the scale
                    // layer, so clipLeft is in unscaled local pixels.
                    val clipLeft = QuickMotionMath.computeCupStickerDrawClipLeftLocalPx(
                        progress,
                        metrics,
                        edgeExpandOutPx,
                    )
                    // Top, right and bottom reach 48dp past the box, so only the left edge
                    // actually clips. Content that spills over those sides is still drawn.
                    val clipTop = -cornerBleedOutPx
                    val clipRight = size.width + cornerBleedOutPx
                    val clipBottom = size.height + cornerBleedOutPx
                    clipRect(
                            left = clipLeft,
                            top = clipTop,
                            right = clipRight,
                            bottom = clipBottom,
                    ) { this@drawWithContent.drawContent() }
                }
                .graphicsLayer {
                    scaleX = stickerScale
                    scaleY = stickerScale
                    alpha = stickerRevealAlpha
                    clip = false
                }

        Box(modifier = stickerModifier, contentAlignment = Alignment.Center) {
            stickerContent(progress, tapeSettled, adjustRevealed)
        }
    }

    Box(
            modifier =
                    Modifier.zIndex(1f)
                            .graphicsLayer {
                                translationX = leftCardX
                                clip = false
                            }
                            .size(leftCardWidth, stageHeight),
            contentAlignment = Alignment.Center
    ) {
        coverContent(leftCardWidth, leftSplitLineForCupToggle)
    }
}
}
