package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.TapeStrip
import com.quaririo.zhengdian.ui.theme.Tapes
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun QuickStickerCard(
    stickerFile: File,
    height: Dp,
    isRefining: Boolean,
    isLoading: Boolean,
    sweepKey: Int,
    progress: Float,
    showTape: Boolean,
    isStandalone: Boolean,
    animationsEnabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    val density = LocalDensity.current

    // Non-standalone cards start already landed, so they never play the landing animation.
    // Standalone cards start at 0 and flip to 1 in the effect below, so the animation sees a real
    // change of target.
    var standaloneLanded by remember { mutableStateOf(!isStandalone) }
    LaunchedEffect(isStandalone, animationsEnabled) {
        if (isStandalone && !standaloneLanded) {
            // The short wait lets the card first compose at landProgress 0 before the target jumps
            // to 1.
            delay(if (animationsEnabled) 60L else 20L)
            standaloneLanded = true
        }
    }

    val landProgress by animateFloatAsState(
        targetValue = if (standaloneLanded) 1f else 0f,
        animationSpec = if (!animationsEnabled) {
            tween(200, easing = QuickMotionTiming.EaseInOutEasing)
        } else {
            spring(dampingRatio = 0.78f, stiffness = 360f)
        },
        label = "standaloneStickerLand",
    )

    val tapeIntro by animateFloatAsState(
        targetValue = if (showTape) 1f else 0f,
        animationSpec = if (!animationsEnabled) {
            tween(
                durationMillis = 180,
                easing = QuickMotionTiming.EaseOutEasing,
            )
        } else {
            tween(
                durationMillis = 300,
                easing = QuickMotionTiming.EaseOutEasing,
            )
        },
        label = "quickStickerTape",
    )
    // Both branches yield a float State. Without the breathing loop, refineGlow stays at 0.
    val refineGlow by if (isRefining && !isLoading && animationsEnabled) {
        rememberInfiniteTransition(label = "quickStickerRefineBreath").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(720, easing = QuickMotionTiming.EaseInOutEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "quickStickerRefineBreathVal",
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }
    // With landProgress or progress going from 0 to 1, scale grows from 0.93 to 1.0. For example,
    // 0.5 gives 0.965.
    val stickerScale = when {
        !animationsEnabled -> 1f
        isStandalone -> 0.93f + 0.07f * landProgress
        else -> 0.93f + 0.07f * progress
    }
    // Rotation swings from -4.5° to +1.2°, so the settled card keeps a slight clockwise tilt.
    val stickerRotation = when {
        !animationsEnabled -> 0f
        isStandalone -> -4.5f + 5.7f * landProgress
        else -> -4.5f + 5.7f * progress
    }
    // Alpha follows landProgress even with animations off, so the 200 ms tween still fades the
    // card in. The spring can overshoot past 1, so the value is clamped.
    val stickerAlpha = if (isStandalone) landProgress.coerceIn(0f, 1f) else 1f
    // The card drops from 6 dp above its place to 0 as it lands.
    val stickerTranslationY = if (isStandalone && animationsEnabled) {
        (1f - landProgress) * with(density) { (-6).dp.toPx() }
    } else {
        0f
    }
    // The tint alpha ranges over 0.015–0.06. With animations off, refineGlow is 0, so the tint
    // holds at 0.015 while refining.
    val refineTint = if (isRefining && !isLoading) 0.015f + refineGlow * 0.045f else 0f
    val sheetShape = RoundedCornerShape(12.dp)
    val imageShape = RoundedCornerShape(8.dp)

    val stickerPath = stickerFile.absolutePath
    val stickerMtime = stickerFile.lastModified()
    // Keyed on path and modification time, so a rewritten file resets the bitmap. The first value
    // is read during composition. The effect below then reads it again off the main thread.
    var cachedStickerBitmap by remember(stickerPath, stickerMtime) {
        mutableStateOf(SubjectLiftBakeCache.getPreview(stickerFile, 640))
    }
    // A null result keeps whatever bitmap is already shown instead of blanking the image.
    LaunchedEffect(stickerFile.absolutePath, stickerFile.lastModified()) {
        val decoded = withContext(Dispatchers.IO) {
            SubjectLiftBakeCache.getPreview(stickerFile, 640)
        } ?: return@LaunchedEffect
        cachedStickerBitmap = decoded
    }

    Box(
        modifier = modifier
            .height(height)
            .graphicsLayer {
                this.scaleX = stickerScale
                this.scaleY = stickerScale
                rotationZ = stickerRotation
                translationY = stickerTranslationY
                alpha = stickerAlpha
                // The layer does not clip, so the tape's negative offset above the top edge stays
                // visible.
                clip = false
            }
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .shadow(
                    elevation = 4.dp,
                    shape = sheetShape,
                    ambientColor = colors.softShadow,
                    spotColor = colors.softShadow,
                )
                .clip(sheetShape)
                .background(colors.border)
                .border(
                    width = if (isRefining && !isLoading) 1.1.dp else 0.8.dp,
                    color = if (isRefining && !isLoading) colors.accent.copy(alpha = 0.18f + refineGlow * 0.27f) else colors.line.copy(alpha = 0.55f),
                    shape = sheetShape,
                )
                .border(
                    width = 0.5.dp,
                    color = Color.White.copy(alpha = if (isDark) 0.12f else 0.62f),
                    shape = RoundedCornerShape(11.5.dp),
                )
                .padding(5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Overlays are sized to the measured image box, so they cover the image but not the 5
            // dp sheet padding.
            var boxSize by remember { mutableStateOf(IntSize.Zero) }
            Box(
                modifier = Modifier
                    .clip(imageShape)
                    .onSizeChanged { boxSize = it },
                contentAlignment = Alignment.Center,
            ) {
                // A recycled bitmap draws nothing rather than being passed to Image.
                Crossfade(
                    targetState = cachedStickerBitmap,
                    animationSpec = tween(300, easing = QuickMotionTiming.EaseInOutEasing),
                    label = "quickStickerImageCrossfade",
                ) { ready ->
                    if (ready != null && !ready.isRecycled) {
                        Image(
                            bitmap = ready.asImageBitmap(),
                            contentDescription = stringResource(R.string.label_sticker_photo),
                            modifier = Modifier.clip(imageShape),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // Before the first layout the size is zero. The overlays are skipped until then.
                if (boxSize.width > 0 && boxSize.height > 0) {
                    val overlayModifier = Modifier
                        .size(
                            width = with(density) { boxSize.width.toDp() },
                            height = with(density) { boxSize.height.toDp() },
                        )
                        .clip(imageShape)
                    if (isLoading) {
                        JournalShimmerOverlay(
                            visible = true,
                            animated = animationsEnabled,
                            modifier = overlayModifier,
                        )
                    }
                    // Accent tint that breathes while the sticker is being refined.
                    if (refineTint > 0f) {
                        Box(
                            modifier = overlayModifier
                                .background(colors.accent.copy(alpha = refineTint)),
                        )
                    }
                    OneShotSweepOverlay(
                        sweepKey = sweepKey,
                        animated = animationsEnabled,
                        stretch = 8.dp,
                        modifier = overlayModifier,
                    )
                }
            }
        }

        // With animations on, the tape fades in, shrinks from 1.05 to 1.0, and slides from -9 dp
        // to -4 dp. With animations off, it appears or disappears at once at the same final -4 dp.
        val tapeAlpha = if (animationsEnabled) tapeIntro else if (showTape) 1f else 0f
        val tapeScale = if (animationsEnabled) 1.05f - 0.05f * tapeIntro else 1f
        val tapeOffsetY = if (animationsEnabled) (-9f + 5f * tapeIntro).dp else (-4).dp
        // A practically invisible tape is not composed at all.
        if (tapeAlpha > 0.005f) {
            TapeStrip(
                color = Tapes.at(0),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = tapeOffsetY)
                    .graphicsLayer {
                        scaleX = tapeScale
                        scaleY = tapeScale
                        alpha = tapeAlpha
                    },
                width = 32.dp,
                rot = -9f,
            )
        }
    }
}
