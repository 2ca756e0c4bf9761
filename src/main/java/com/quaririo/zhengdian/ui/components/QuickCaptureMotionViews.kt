/*
 * Shows quick-capture photos and stickers with layered motion. CutoutLiftStage takes preview
 * bitmaps and prebaked glow and sticker layers from SubjectLiftBakeCache, decoding or baking on
 * the IO dispatcher when the first lookup returns null. It then moves the cutout from a start rect
 * inside the photo to its own fitted rect by interpolating one liftProgress value.
 * QuickVisualStage places a cover card and a sticker panel from metrics that QuickMotionMath
 * computes for a drawProgress value, and QuickStickerCard adds landing, tape, breathing tint,
 * shimmer and a one-shot sweep to a sticker sheet. Stage effects snap to the resting state on
 * their first run and animate only on later key changes.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.cutout.NormalizedCropBounds
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.withFrameNanos
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.IntSize
import kotlin.math.hypot
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.zIndex
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.layout.onSizeChanged
import com.quaririo.zhengdian.ui.theme.TapeStrip
import com.quaririo.zhengdian.ui.theme.Tapes

// Shows the original photo and lifts the cutout subject out of it as a sticker,
// with glow, sheen and outline layers; falls back to a plain photo when neither
// the original nor the cutout preview is available.
@Composable
internal fun CutoutLiftStage(
    originalFile: File?,
    cutoutFile: File?,
    fallbackFile: File?,
    normalizedBounds: NormalizedCropBounds?,
    showSticker: Boolean,
    stickerPadding: Dp,
    cornerRadius: Dp,
    animationsEnabled: Boolean,
    framedOriginal: Boolean = false,
    shimmerActive: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Theme colors are read once per composition; the ARGB Int copies below act as remember and
    // effect keys, so a theme change rebakes the sticker layers.
    val t = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    val density = LocalDensity.current
    val accentArgb = t.accent.toArgb()
    val borderArgb = t.border.toArgb()
    val shadowArgb = t.softShadow.toArgb()
    // Keyed on path and lastModified, so a file rewritten in place gets a new mtime and is read
    // again. The initial value comes from SubjectLiftBakeCache.getPreview on the composing thread
    // and may be null.
    var originalBitmap by remember(originalFile?.absolutePath, originalFile?.lastModified()) {
        mutableStateOf<Bitmap?>(originalFile?.let { SubjectLiftBakeCache.getPreview(it) })
    }
    var cutoutBitmap by remember(cutoutFile?.absolutePath, cutoutFile?.lastModified()) {
        mutableStateOf<Bitmap?>(cutoutFile?.let { SubjectLiftBakeCache.getPreview(it) })
    }
    // The fallback preview follows the same rule as the other two: a synchronous cache call first,
    // then a background decode if that call gave null.
    var fallbackBitmap by remember(fallbackFile?.absolutePath, fallbackFile?.lastModified()) {
        mutableStateOf<Bitmap?>(fallbackFile?.let { SubjectLiftBakeCache.getPreview(it) })
    }

    // Previews missing from the cache are loaded off the main thread.
    LaunchedEffect(originalFile?.absolutePath, originalFile?.lastModified()) {
        // Decodes only when the synchronous lookup gave null; the effect restarts with the same
        // keys as the remember above, so the state it writes belongs to the current file.
        if (originalFile != null && originalBitmap == null) {
            originalBitmap = withContext(Dispatchers.IO) { SubjectLiftBakeCache.decodePreviewOrGet(originalFile) }
        }
    }
    LaunchedEffect(cutoutFile?.absolutePath, cutoutFile?.lastModified()) {
        if (cutoutFile != null && cutoutBitmap == null) {
            cutoutBitmap = withContext(Dispatchers.IO) { SubjectLiftBakeCache.decodePreviewOrGet(cutoutFile) }
        }
    }
    LaunchedEffect(fallbackFile?.absolutePath, fallbackFile?.lastModified()) {
        if (fallbackFile != null && fallbackBitmap == null) {
            fallbackBitmap = withContext(Dispatchers.IO) { SubjectLiftBakeCache.decodePreviewOrGet(fallbackFile) }
        }
    }

    // Initial values already match the resting state for showSticker, so the first frame is right
    // before the effect's first run snaps them again.
    val origOpacity = remember { Animatable(if (showSticker) 0f else 1f) }
    val origScale = remember { Animatable(if (showSticker) 0.94f else 1f) }
    // liftProgress 0 puts the cutout at its start rect inside the photo; 1 puts it at the fitted
    // sticker rect.
    val liftProgress = remember { Animatable(if (showSticker) 1f else 0f) }
    // Glow and sheen rest at 0. Only the lift branch raises them, and only for the length of that
    // animation.
    val glowOpacity = remember { Animatable(0f) }
    val stickerOpacity = remember { Animatable(if (showSticker) 1f else 0f) }
    val cutoutOpacity = remember { Animatable(if (showSticker) 1f else 0f) }
    val sheenProgress = remember { Animatable(0f) }
    val sheenOpacity = remember { Animatable(0f) }

    // Controls whether the cutout Box is composed at all. It stays true until the drop-back or
    // fade-out has finished, so the cutout stays visible while it animates away.
    var subjectVisible by remember { mutableStateOf(showSticker) }
    // Separates the first effect run, which only snaps, from later runs, which animate.
    var hasInitialized by remember { mutableStateOf(false) }

    // The combined boolean restarts the effect when the cutout bitmap arrives while showSticker is
    // already true. The originalBitmap key restarts it once the original decodes. A restart
    // cancels the previous run's animations mid-way.
    LaunchedEffect(
        showSticker && cutoutFile != null && cutoutBitmap != null,
        showSticker,
        animationsEnabled,
        normalizedBounds,
        originalBitmap != null,
    ) {
        if (!hasInitialized) {
            // First run: jump straight to the resting state without animating.
            hasInitialized = true
            // On the first run the sticker counts as shown only if its bitmap is already present;
            // otherwise the original is shown at full opacity and scale.
            val ready = showSticker && cutoutBitmap != null
            origOpacity.snapTo(if (ready) 0f else 1f)
            origScale.snapTo(if (ready) 0.94f else 1f)
            liftProgress.snapTo(if (ready) 1f else 0f)
            glowOpacity.snapTo(0f)
            stickerOpacity.snapTo(if (ready) 1f else 0f)
            cutoutOpacity.snapTo(if (ready) 1f else 0f)
            sheenProgress.snapTo(0f)
            sheenOpacity.snapTo(0f)
            subjectVisible = ready
            return@LaunchedEffect
        }

        if (showSticker) {
            // While the cutout is still decoding nothing changes; the first key turns true once
            // cutoutBitmap is set, and that restarts this effect.
            if (cutoutBitmap == null) return@LaunchedEffect
            // A lift needs the crop bounds and the original bitmap, because both feed the start
            // rect the cutout animates from.
            if (animationsEnabled && normalizedBounds != null && originalBitmap != null) {
                // Lift the subject out of its position in the original photo.
                liftProgress.snapTo(0f)
                glowOpacity.snapTo(0f)
                stickerOpacity.snapTo(0f)
                cutoutOpacity.snapTo(1f)
                sheenProgress.snapTo(0f)
                sheenOpacity.snapTo(0f)
                subjectVisible = true
                // If an earlier lift left the original nearly invisible, it is restored first so
                // that it can fade out again alongside the lift.
                if (origOpacity.value < 0.1f) {
                    origOpacity.snapTo(1f)
                    origScale.snapTo(1f)
                }
                // Waits one frame so the reset state, with the subject composed at its start rect,
                // is drawn before any value moves.
                withFrameNanos { }
                // coroutineScope returns only after every launched child ends. liftProgress runs
                // on the parent coroutine. These animateTo calls pass no spec and use the
                // Animatable default.
                coroutineScope {
                    launch { origOpacity.animateTo(0f) }
                    launch { origScale.animateTo(0.94f) }
                    launch { stickerOpacity.animateTo(1f) }
                    // Glow rises and then falls in sequence. The sheen fades in, sweeps from 0 to
                    // 1 and fades out, all during the lift.
                    launch {
                        glowOpacity.animateTo(1f)
                        glowOpacity.animateTo(0f)
                    }
                    launch {
                        sheenOpacity.animateTo(1f)
                        sheenProgress.animateTo(1f)
                        sheenOpacity.animateTo(0f)
                    }
                    liftProgress.animateTo(1f)
                }
                return@LaunchedEffect
            }
            // No lift possible: cross-fade the original into the sticker.
            liftProgress.snapTo(1f)
            glowOpacity.snapTo(0f)
            sheenOpacity.snapTo(0f)
            stickerOpacity.snapTo(0f)
            cutoutOpacity.snapTo(0f)
            subjectVisible = true
            withFrameNanos { }
            // 340 ms with animations and 220 ms without, so even the reduced mode fades rather
            // than jumps.
            val durationMillis = if (animationsEnabled) 340 else 220
            coroutineScope {
                launch { origOpacity.animateTo(0f, tween(durationMillis)) }
                launch {
                    // With animations off the scale jumps to 0.94 while the opacities still fade.
                    if (animationsEnabled) {
                        origScale.animateTo(0.94f, tween(durationMillis))
                    } else {
                        origScale.snapTo(0.94f)
                    }
                }
                launch { stickerOpacity.animateTo(1f, tween(durationMillis)) }
                cutoutOpacity.animateTo(1f, tween(durationMillis))
            }
            return@LaunchedEffect
        }

        // Drop-back is the reverse of the lift and again needs bounds and the original. Opacity
        // and scale run in child coroutines while liftProgress and then cutoutOpacity run in order
        // on the parent.
        if (animationsEnabled && normalizedBounds != null && originalBitmap != null) {
            // Drop the subject back into the original photo.
            coroutineScope {
                launch { stickerOpacity.animateTo(0f) }
                launch { glowOpacity.animateTo(0f) }
                launch { sheenOpacity.animateTo(0f) }
                launch { origOpacity.animateTo(1f) }
                launch { origScale.animateTo(1f) }
                liftProgress.animateTo(0f)
                cutoutOpacity.animateTo(0f)
                // Runs after the cutout has faded to 0 on the parent coroutine, which unmounts the
                // cutout Box. The scope still waits for any child animations that are left.
                subjectVisible = false
            }
            return@LaunchedEffect
        }
        // Plain fade back to the original: 300 ms with animations and 220 ms without. After a
        // further 20 ms pause the cutout is unmounted.
        val durationMillis = if (animationsEnabled) 300 else 220
        coroutineScope {
            launch { origOpacity.animateTo(1f, tween(durationMillis)) }
            launch { origScale.animateTo(1f, tween(durationMillis)) }
            launch { stickerOpacity.animateTo(0f, tween(durationMillis)) }
            launch { glowOpacity.animateTo(0f, tween(durationMillis)) }
            cutoutOpacity.animateTo(0f, tween(durationMillis))
        }
        delay(20L)
        subjectVisible = false
    }

    // The original's inset is 6dp less than the sticker padding, but at least 4dp. For example,
    // 16dp gives 10dp and 8dp gives 4dp.
    val origPaddingDp = max(4f, stickerPadding.value - 6f).dp
    // The framed original uses a fixed 14dp corner. Otherwise the corner is cornerRadius minus the
    // inset, at least 8dp; for example, 24dp with a 10dp inset gives 14dp.
    val stickerCorner = if (framedOriginal) {
        14.dp
    } else {
        (cornerRadius.value - origPaddingDp.value).coerceAtLeast(8f).dp
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Coercing to at least 1px keeps the rects and the divisions below from degenerating when
        // constraints are zero.
        val availableWidthPx = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val availableHeightPx = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        val origPaddingPx = with(density) { origPaddingDp.toPx() }
        val stickerPaddingPx = with(density) { stickerPadding.toPx() }
        // The photo area is the box inset by origPadding on every side. For example, 360px wide
        // with 30px padding gives a 300px-wide rect at left 30.
        val stageRect = FloatRect(
            left = origPaddingPx,
            top = origPaddingPx,
            width = (availableWidthPx - origPaddingPx * 2).coerceAtLeast(1f),
            height = (availableHeightPx - origPaddingPx * 2).coerceAtLeast(1f),
        )
        // The sticker area uses its own padding, so the cutout's fitted rect can differ in size
        // from the photo's.
        val stickerRect = FloatRect(
            left = stickerPaddingPx,
            top = stickerPaddingPx,
            width = (availableWidthPx - stickerPaddingPx * 2).coerceAtLeast(1f),
            height = (availableHeightPx - stickerPaddingPx * 2).coerceAtLeast(1f),
        )
        // Pixel sizes for the baked sticker outline, shadow and glow layers.
        val strokeWidthPx = with(density) { 2.dp.toPx() }.coerceAtLeast(1f)
        val innerStrokeWidthPx = with(density) { 1.7.dp.toPx() }
        // The blur radius is rounded up to whole pixels with a floor of 12; at density 2, 20dp
        // gives 40.
        val blurRadiusPx = ceil(with(density) { 20.dp.toPx() }).toInt().coerceAtLeast(12)
        val shadowOffsetPx = with(density) { 2.5.dp.toPx() }
        val shadowBlurPx = with(density) { 5.dp.toPx() }
        val glowSpreadPx = with(density) { 6.dp.toPx() }
        val glowRadiusPx = with(density) { 11.dp.toPx() }
        val glowBlurPx = with(density) { 13.dp.toPx() }
        val elevationPx = with(density) { 4.dp.toPx() }

        val cutout = cutoutBitmap
        // The cutout is fitted to stickerRect using the bitmap's pixel size; it is null until the
        // cutout bitmap exists.
        val fittedCutoutRect = cutout?.let {
            QuickMotionMath.fittedRect(it.width.toFloat(), it.height.toFloat(), stickerRect)
        }
        // Integer bake sizes are at least 1 when a cutout exists and 0 otherwise. Zero blocks both
        // the cache lookup and the bake below.
        val cutoutWidthPxInt = fittedCutoutRect?.width?.roundToInt()?.coerceAtLeast(1) ?: 0
        val cutoutHeightPxInt = fittedCutoutRect?.height?.roundToInt()?.coerceAtLeast(1) ?: 0

        // Keyed on the file, the baked size and the theme colors, so any of these changing drops
        // the old layers. The initial value is a synchronous cache call that may be null.
        var prebakedAssets by remember(
            cutoutFile?.absolutePath,
            cutoutFile?.lastModified(),
            cutoutWidthPxInt,
            cutoutHeightPxInt,
            isDark,
            accentArgb,
            borderArgb,
            shadowArgb,
        ) {
            mutableStateOf<PrebakedLiftAssets?>(
                if (cutoutFile != null && cutoutWidthPxInt > 0 && cutoutHeightPxInt > 0) {
                    SubjectLiftBakeCache.getPrebakedAssets(
                        cutoutFile, cutoutWidthPxInt, cutoutHeightPxInt, strokeWidthPx, innerStrokeWidthPx,
                        blurRadiusPx, shadowOffsetPx, shadowBlurPx, accentArgb, borderArgb, shadowArgb, isDark,
                    )
                } else {
                    null
                }
            )
        }
        // Bake the sticker layers in the background when they are not cached yet.
        LaunchedEffect(
            cutoutFile?.absolutePath,
            cutoutFile?.lastModified(),
            cutoutWidthPxInt,
            cutoutHeightPxInt,
            isDark,
            accentArgb,
            borderArgb,
            shadowArgb,
        ) {
            // Nothing to bake without a file or a size, and nothing to do when the synchronous
            // lookup already produced assets.
            if (cutoutFile == null || cutoutWidthPxInt <= 0 || cutoutHeightPxInt <= 0 || prebakedAssets != null) {
                return@LaunchedEffect
            }
            // Bakes on the IO dispatcher with the glow and elevation sizes too. The result
            // replaces the state and recomposes the layers below.
            prebakedAssets = withContext(Dispatchers.IO) {
                SubjectLiftBakeCache.prebakeOrGet(
                    cutoutFile, cutoutWidthPxInt, cutoutHeightPxInt, strokeWidthPx, innerStrokeWidthPx,
                    blurRadiusPx, shadowOffsetPx, shadowBlurPx, glowSpreadPx, glowRadiusPx, glowBlurPx,
                    elevationPx, accentArgb, borderArgb, shadowArgb, isDark,
                )
            }
        }

        val original = originalBitmap
        // The original is fitted into stageRect the same way the cutout is fitted into
        // stickerRect.
        val fittedOriginalRect = original?.let {
            QuickMotionMath.fittedRect(it.width.toFloat(), it.height.toFloat(), stageRect)
        }

        if (original != null && fittedOriginalRect != null) {
            val originalWidthDp = with(density) { fittedOriginalRect.width.toDp() }
            val originalHeightDp = with(density) { fittedOriginalRect.height.toDp() }
            val stickerShape = RoundedCornerShape(stickerCorner)
            // Aligned to TopStart and moved by layer translation, so position, scale and opacity
            // change per frame without relayout. The layer scales about its center, so 0.94
            // shrinks the photo in place.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .graphicsLayer {
                        translationX = fittedOriginalRect.left
                        translationY = fittedOriginalRect.top
                        scaleX = origScale.value
                        scaleY = origScale.value
                        // Alpha is kept within 0 to 1 whatever value the Animatable holds.
                        alpha = origOpacity.value.coerceIn(0f, 1f)
                    }
                    .size(width = originalWidthDp, height = originalHeightDp)
                    .then(
                        if (framedOriginal) {
                            Modifier.shadow(
                                elevation = 4.dp,
                                shape = stickerShape,
                                ambientColor = t.softShadow,
                                spotColor = t.softShadow,
                            )
                        } else {
                            Modifier
                        }
                    )
                    .clip(stickerShape),
            ) {
                // FillBounds fills the box, which already has the fitted rect's size in dp.
                Image(
                    bitmap = original.asImageBitmap(),
                    contentDescription = stringResource(R.string.label_cover_photo),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                // The framed variant draws a shimmer and a hairline border on top of the photo,
                // inside the same clip.
                if (framedOriginal) {
                    JournalShimmerOverlay(
                        visible = shimmerActive,
                        sweep = animationsEnabled,
                        modifier = Modifier.fillMaxSize(),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .border(0.5.dp, t.line.copy(alpha = 0.45f), stickerShape),
                    )
                }
            }
        }

        // The cutout stack is composed only while subjectVisible, which the animation effect sets.
        if (cutout != null &&
            fittedCutoutRect != null &&
            subjectVisible
        ) {
            // The start rect comes from QuickMotionMath using the crop bounds and the original's
            // fitted rect; either may be null here.
            val liftAnchorRect = QuickMotionMath.resolvedSubjectStartRect(
                normalizedBounds,
                fittedOriginalRect,
                fittedCutoutRect,
            )
            // Interpolate from the subject's spot in the photo to the sticker rect.
            val liftProgressValue = liftProgress.value
            // The start scale is the anchor size over the fitted cutout size, interpolated to 1 by
            // liftProgress. For example, a 120px anchor over a 300px cutout gives 0.4, and at
            // progress 0.5 this becomes 0.7.
            val scaleFromX = liftAnchorRect.width / fittedCutoutRect.width.coerceAtLeast(1f)
            val scaleFromY = liftAnchorRect.height / fittedCutoutRect.height.coerceAtLeast(1f)
            val liftScaleX = scaleFromX + (1f - scaleFromX) * liftProgressValue
            val liftScaleY = scaleFromY + (1f - scaleFromY) * liftProgressValue
            // The center moves linearly from the anchor to the fitted rect. For example, midX 100
            // to 200 at progress 0.25 gives 125.
            val liftCenterX = liftAnchorRect.midX +
                (fittedCutoutRect.midX - liftAnchorRect.midX) * liftProgressValue
            val liftCenterY = liftAnchorRect.midY +
                (fittedCutoutRect.midY - liftAnchorRect.midY) * liftProgressValue
            val cutoutWidthDp = with(density) { fittedCutoutRect.width.toDp() }
            val cutoutHeightDp = with(density) { fittedCutoutRect.height.toDp() }
            // The unscaled box is positioned so its center sits on the lift center; the layer
            // scales about that center, so the shrunken cutout stays centered there too.
            val liftBoxLeft = liftCenterX - fittedCutoutRect.width * 0.5f
            val liftBoxTop = liftCenterY - fittedCutoutRect.height * 0.5f
            val prebakedStage = prebakedAssets
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .graphicsLayer {
                        translationX = liftBoxLeft
                        translationY = liftBoxTop
                        scaleX = liftScaleX
                        scaleY = liftScaleY
                        alpha = cutoutOpacity.value.coerceIn(0f, 1f)
                        // clip false lets the glow and sticker images, which are larger than this
                        // box, draw past its edges.
                        clip = false
                    }
                    .size(width = cutoutWidthDp, height = cutoutHeightDp),
                contentAlignment = Alignment.Center,
            ) {
                // Glow is composed first, so it sits behind the cutout. Layers are skipped when
                // almost transparent, when no assets are baked yet, or when the bitmap has been
                // recycled.
                val glowOpacityValue = glowOpacity.value.coerceIn(0f, 1f)
                if (glowOpacityValue > 0.005f &&
                    prebakedStage != null &&
                    !prebakedStage.glowBitmap.isRecycled
                ) {
                    // requiredSize ignores the parent's constraints, so the glow can exceed the
                    // box by its bleed on each side while contentAlignment keeps it centered.
                    val glowBleedDp = with(density) { prebakedStage.glowBleedPx.toDp() }
                    Image(
                        bitmap = prebakedStage.glowBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .requiredSize(
                                width = cutoutWidthDp + glowBleedDp * 2,
                                height = cutoutHeightDp + glowBleedDp * 2,
                            )
                            .graphicsLayer { alpha = glowOpacityValue },
                        contentScale = ContentScale.FillBounds,
                    )
                }
                // The sheen overlay is composed only while its opacity is visible; it sits above
                // the cutout image inside the same full-size box.
                val sheenOpacityValue = sheenOpacity.value.coerceIn(0f, 1f)
                Box(modifier = Modifier.fillMaxSize()) {
                    Image(
                        bitmap = cutout.asImageBitmap(),
                        contentDescription = stringResource(R.string.label_cover_photo),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                    if (sheenOpacityValue > 0.005f) {
                        SubjectLiftSheenOverlay(
                            progress = sheenProgress.value,
                            subject = cutout,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer { alpha = sheenOpacityValue },
                        )
                    }
                }
                // The baked sticker layer comes last, on top of the bare cutout, and fades in over
                // it as stickerOpacity rises.
                val stickerOpacityValue = stickerOpacity.value.coerceIn(0f, 1f)
                if (stickerOpacityValue > 0.005f &&
                    prebakedStage != null &&
                    !prebakedStage.stickerBitmap.isRecycled
                ) {
                    // Like the glow, the sticker bitmap is larger than the cutout by its bleed on
                    // each side and is centered over it.
                    val stickerBleedDp = with(density) { prebakedStage.stickerBleedPx.toDp() }
                    Image(
                        bitmap = prebakedStage.stickerBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .requiredSize(
                                width = cutoutWidthDp + stickerBleedDp * 2,
                                height = cutoutHeightDp + stickerBleedDp * 2,
                            )
                            .graphicsLayer { alpha = stickerOpacityValue },
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        }

        // The fallback is used only when neither the original nor the cutout decoded. It gets the
        // same framing, shimmer and border as the original.
        val fallback = fallbackBitmap
        if (original == null && cutout == null && fallback != null) {
            val fallbackRect = QuickMotionMath.fittedRect(fallback.width.toFloat(), fallback.height.toFloat(), stageRect)
            val fallbackWidthDp = with(density) { fallbackRect.width.toDp() }
            val fallbackHeightDp = with(density) { fallbackRect.height.toDp() }
            val stickerShape = RoundedCornerShape(stickerCorner)
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .graphicsLayer {
                        translationX = fallbackRect.left
                        translationY = fallbackRect.top
                    }
                    .size(width = fallbackWidthDp, height = fallbackHeightDp)
                    .then(
                        if (framedOriginal) {
                            Modifier.shadow(
                                elevation = 4.dp,
                                shape = stickerShape,
                                ambientColor = t.softShadow,
                                spotColor = t.softShadow,
                            )
                        } else {
                            Modifier
                        }
                    )
                    .clip(stickerShape),
            ) {
                Image(
                    bitmap = fallback.asImageBitmap(),
                    contentDescription = stringResource(R.string.label_cover_photo),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                if (framedOriginal) {
                    JournalShimmerOverlay(
                        visible = shimmerActive,
                        sweep = animationsEnabled,
                        modifier = Modifier.fillMaxSize(),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .border(0.5.dp, t.line.copy(alpha = 0.45f), stickerShape),
                    )
                }
            }
        }
    }
}

// A tilted light stripe sweeping across the lifted subject as progress goes from 0 to 1.
@Composable
private fun SubjectLiftSheenOverlay(
    progress: Float,
    subject: Bitmap,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    // The ImageBitmap wrapper is remembered per subject bitmap, so sheen frames do not wrap it
    // again.
    val subjectBitmap = remember(subject) { subject.asImageBitmap() }
    Canvas(
        modifier = modifier.graphicsLayer {
            // Offscreen compositing makes the DstIn draw below blend only with the stripe in this
            // layer, not with the cutout drawn beneath it.
            compositingStrategy = CompositingStrategy.Offscreen
        },
    ) {
        val width = max(size.width, 1f)
        val height = max(size.height, 1f)
        // The stripe is 48% of the width but at least 42dp. Its height is 1.4 times the diagonal,
        // so after rotation it still spans the whole area.
        val stripeWidth = max(width * 0.48f, 42.dp.toPx())
        val stripeHeight = hypot(width, height) * 1.4f
        // startX runs from -travel to +travel around the centered position. For example, width 200
        // and stripe 96 give travel 236, so progress 0 puts the stripe at -184, progress 0.5 at 52
        // and progress 1 at 288, past the right edge.
        val travel = width * 0.7f + stripeWidth
        val startX = (-travel + travel * 2f * progress) + (width - stripeWidth) * 0.5f
        // Lighter stops on the light theme and a stronger accent on the dark one keep the stripe
        // visible against each background.
        val brushColor = if (isDark) colors.border.copy(alpha = 0.24f) else colors.card.copy(alpha = 0.42f)
        val accentColor = if (isDark) colors.accent.copy(alpha = 0.20f) else colors.accent.copy(alpha = 0.14f)
        clipRect {
            // The stripe is rotated 22 degrees about the center, so its slant stays fixed while it
            // slides.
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
    // progress drives the band's position and outlineAlpha the edge glow. visible decides whether
    // the Canvas is composed at all.
    val progress = remember { Animatable(0f) }
    val outlineAlpha = remember { Animatable(0f) }
    var visible by remember { mutableStateOf(false) }
    // Each new trigger value restarts the sweep. A trigger of 0 or less, or disabled animations,
    // hides the overlay and does nothing else.
    LaunchedEffect(trigger, animationsEnabled) {
        if (trigger <= 0 || !animationsEnabled) {
            visible = false
            return@LaunchedEffect
        }
        // Resetting first lets a new trigger restart the sweep from the left even if the previous
        // one was cut off mid-way.
        progress.snapTo(0f)
        outlineAlpha.snapTo(0.85f)
        visible = true
        // Wait one frame so the overlay is drawn before the animation starts.
        withFrameNanos {}
        // Both animations last 460 ms and run at once. visible turns false only after both finish,
        // which removes the Canvas.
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
    // Returning before the Canvas means nothing is composed or drawn between sweeps.
    if (!visible) return
    Canvas(modifier = modifier) {
        val width = size.width.coerceAtLeast(1f)
        val height = size.height.coerceAtLeast(1f)
        // The band is 52% of the width but at least 68dp; its height is 1.45 times the diagonal so
        // the rotated band covers every corner.
        val bandWidth = (width * 0.52f).coerceAtLeast(68.dp.toPx())
        val bandHeight = hypot(width, height) * 1.45f
        // Travel is mirrored around the center. For example, at 300 by 200 with a 156px band the
        // distance is 195+156+44=395, so bandLeft runs from -323 to 467.
        val traveledDistance = width * 0.65f + bandWidth + height * 0.22f
        val travelX = -traveledDistance + progress.value * traveledDistance * 2f
        // The stop colors are chosen by theme: card and border on light, border and ink on dark,
        // with the accent in the middle.
        val leftFade = (if (isDark) colors.border else colors.card).copy(alpha = if (isDark) 0.14f else 0.34f)
        val rightFade = (if (isDark) colors.ink else colors.border).copy(alpha = if (isDark) 0.28f else 0.56f)
        val center = colors.accent.copy(alpha = if (isDark) 0.24f else 0.18f)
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
            // The edge glow starts at 0.85 times 0.45, about 0.38 alpha, fades with outlineAlpha
            // and stops drawing below 0.01.
            val currentOutlineAlpha = outlineAlpha.value.coerceIn(0f, 1f)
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

// Fades the content in; while preparing it also slides up from a 4dp offset.
@Composable
fun QuickStickerAdjustReveal(
    isAdjusting: Boolean,
    isPreparing: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The target is 0 only while preparing and not adjusting. The duration is 240 ms while
    // preparing and 160 ms otherwise, so hiding for preparation is slower than revealing.
    val revealProgress = animateFloatAsState(
        targetValue = if (isAdjusting || !isPreparing) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (isPreparing) 240 else 160,
            easing = QuickMotionTiming.easeOutEasing,
        ),
        label = "quickStickerAdjustReveal",
    )
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The lambda reads revealProgress.value inside the layer block, so animation frames update
    // only the layer and do not recompose the content.
    val graphicsLayer = remember<GraphicsLayerScope.() -> Unit>(revealProgress, isPreparing, density) {
        {
            alpha = revealProgress.value
            // While preparing, the content sits 4dp lower at progress 0 and rises as it fades in;
            // otherwise there is no offset.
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

    // Starts at 1 when the sticker is already shown; its value is fed to the metrics functions
    // below for every width and x position.
    val drawProgress = remember { Animatable(if (hasRight) 1f else 0f) }
    /**
     * 贴纸整体透明度：0 = 隐藏，1 = 完全显示。
     */
    val stickerOpacity = remember { Animatable(if (hasRight) 1f else 0f) }
    // The State objects are kept alongside their delegates so the same states can be handed to
    // runVisualStageSequence, which receives them as parameters.
    val stickerOnTopState = remember { mutableStateOf(hasRight) }
    var stickerOnTop by stickerOnTopState
    val tapeSettledState = remember { mutableStateOf(hasRight) }
    var tapeSettled by tapeSettledState
    val adjustRevealedState = remember { mutableStateOf(hasRight) }
    var adjustRevealed by adjustRevealedState

    // Decides whether the sticker Box is composed at all. It is set before any show animation and
    // cleared only after the hide animation has returned.
    var stickerMounted by remember { mutableStateOf(hasRight) }
    var hasInitialized by remember { mutableStateOf(false) }
    // The first run snaps every value to match hasRight without animating; later changes of
    // hasRight or animationsEnabled take the branches below.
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
            if (!animationsEnabled) {
                // With animations off all flags switch on at once. drawProgress and opacity
                // restart from 0 and are handed to launchQuickVisualStage after one frame.
                drawProgress.snapTo(0f)
                stickerOpacity.snapTo(0f)
                stickerOnTop = true
                tapeSettled = true
                adjustRevealed = true
                stickerMounted = true
                withFrameNanos { }
                coroutineScope {
                    launchQuickVisualStage(
                        drawProgress = drawProgress,
                        stickerOpacity = stickerOpacity,
                    )
                }
                return@LaunchedEffect
            }
            // With animations on, the layer order, tape and adjust flags start off, and the
            // sequence receives their states together with drawProgress.
            drawProgress.snapTo(0f)
            stickerOnTop = false
            tapeSettled = false
            adjustRevealed = false
            // 此处 snapTo 1 解除上一轮的隐藏状态
            stickerOpacity.snapTo(1f)
            stickerMounted = true
            // The frame wait lets the mounted sticker draw at progress 0 before the sequence
            // starts.
            withFrameNanos { }
            coroutineScope {
                runVisualStageSequence(
                    drawProgress = drawProgress,
                    tapeSettled = tapeSettledState,
                    adjustRevealed = adjustRevealedState,
                    stickerOnTop = stickerOnTopState,
                )
            }
            return@LaunchedEffect
        }
        // The flags are cleared before hiding starts. coroutineScope waits for hideStage's work,
        // so the sticker unmounts only after it has finished.
        stickerOnTop = false
        tapeSettled = false
        adjustRevealed = false
        coroutineScope {
            hideStage(
                drawProgress = drawProgress,
                animationsEnabled = animationsEnabled,
                stickerOpacity = stickerOpacity,
            )
        }
        stickerMounted = false
    }

BoxWithConstraints(
    modifier
        .fillMaxWidth()
        .height(stageHeight)
) {
    val maxWidthPx = density.run { maxWidth.toPx().coerceAtLeast(1f) }
    val stageHeightPx = density.run { stageHeight.toPx().coerceAtLeast(1f) }
    // Fixed dp spacings are converted to px once per composition and passed to the metrics
    // function under its own parameter names.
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
        // The metrics object supplies left width, left x and right x as functions of progress,
        // plus the split width and the right width used below.
        QuickMotionMath.computeQuickVisualStageMetrics(
            totalWidthPx = maxWidthPx,
            stageHeightPx = stageHeightPx,
            spacingPx = panelSpacingPx,
            maxCenteredLeftWidthPx = panelMinWidthPx,
            origPaddingPx = cardCornerSpacerPx,
            defaultCoverWidthPx = cupTabTopInsetPx,
            coverAspectRatio = coverAspectRatio,
            coverTuckOffsetCapPx = cupRevealExtraXPx,
        )
    }

    // Reading drawProgress.value here recomposes the stage every animation frame, so widths and
    // offsets follow the animation.
    val progress = drawProgress.value

    /** Compose Modifier.size 只接受 Dp；下列为宽度 Px → Dp */
    val leftCardWidth =
            with(density) {
                metrics.currentLeftWidth(progress).toDp()
            }
    // The split width is passed to coverContent as its second argument.
    val leftSplitLineForCupToggle =
            with(density) {
                metrics.leftWidthSplitPx.toDp()
            }
    val rightCardWidth =
            with(density) {
                metrics.rightWidthPx.toDp()
            }
    // The x values become layer translations, so cards slide without relayout while their sizes
    // still come from the Dp widths.
    val leftCardX = metrics.currentLeftX(progress)
    val rightCardX = metrics.currentRightX(progress)

    if (stickerMounted) {
        // 按 drawProgress 计算贴纸的缩放与透明度，并按 metrics 裁剪贴纸左侧。
        val (stickerScale, stickerRevealAlpha) =
                QuickMotionMath.computeCupStickerDrawReveal(progress, animationsEnabled)
        // zIndex 2 lifts the sticker above the cover (zIndex 1) once stickerOnTop is set; at 0 it
        // stays beneath the cover.
        val stickerModifier =
                 Modifier.zIndex(if (stickerOnTop) 2f else 0f)
               .graphicsLayer {
                    // The outer layer carries translation and stickerOpacity. The clip in
                    // drawWithContent uses the unscaled box coordinates, and the inner layer then
                    // applies the reveal scale and alpha.
                    translationX = rightCardX
                    alpha = stickerOpacity.value.coerceIn(0f, 1f)
                    clip = false
                }
                .size(rightCardWidth, stageHeight)
                .drawWithContent {
                    // The left clip edge comes from QuickMotionMath for the current progress; the
                    // other three edges extend 48dp past the box, so content that bleeds out is
                    // kept.
                    val clipLeft = QuickMotionMath.computeCupStickerDrawClipLeftLocalPx(
                        progress,
                        metrics,
                        edgeExpandOutPx,
                    )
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
            // progress, tapeSettled and adjustRevealed are passed in that order as the three
            // lambda parameters.
            stickerContent(progress, tapeSettled, adjustRevealed)
        }
    }

    // The cover always composes at zIndex 1, between the sticker's two layer positions.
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

    // Non-standalone cards start landed, so their landProgress is 1 and only progress drives their
    // motion.
    var standaloneLanded by remember { mutableStateOf(!isStandalone) }
    // The short delay lets the card compose unlanded first, so flipping the flag animates the
    // landing; 60 ms with animations and 20 ms without.
    LaunchedEffect(isStandalone, animationsEnabled) {
        if (isStandalone && !standaloneLanded) {
            delay(if (animationsEnabled) 60L else 20L)
            standaloneLanded = true
        }
    }

    // With animations the landing is a spring with damping 0.78; without them it is a 200 ms
    // tween.
    val landProgress by animateFloatAsState(
        targetValue = if (standaloneLanded) 1f else 0f,
        animationSpec = if (!animationsEnabled) {
            tween(200, easing = QuickMotionTiming.easeInOutEasing)
        } else {
            spring(dampingRatio = 0.78f, stiffness = 360f)
        },
        label = "standaloneStickerLand",
    )

    // The tape intro eases over 300 ms with animations and 180 ms without.
    val tapeIntro by animateFloatAsState(
        targetValue = if (showTape) 1f else 0f,
        animationSpec = if (!animationsEnabled) {
            tween(
                durationMillis = 180,
                easing = QuickMotionTiming.easeOutEasing,
            )
        } else {
            tween(
                durationMillis = 300,
                easing = QuickMotionTiming.easeOutEasing,
            )
        },
        label = "quickStickerTape",
    )
    // The breathing transition exists only while refining, not loading, and with animations on; in
    // every other case a constant 0 state stands in, so the tint has its lowest value.
    val refineGlow by if (isRefining && !isLoading && animationsEnabled) {
        rememberInfiniteTransition(label = "quickStickerRefineBreath").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(720, easing = QuickMotionTiming.easeInOutEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "quickStickerRefineBreathVal",
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }
    // Scale goes from 0.93 to 1 and rotation from -4.5 to 1.2 degrees. For example, progress 0.5
    // gives scale 0.965 and rotation -1.65.
    val stickerScale = when {
        !animationsEnabled -> 1f
        isStandalone -> 0.93f + 0.07f * landProgress
        else -> 0.93f + 0.07f * progress
    }
    val stickerRotation = when {
        !animationsEnabled -> 0f
        isStandalone -> -4.5f + 5.7f * landProgress
        else -> -4.5f + 5.7f * progress
    }
    // Only a standalone card fades and drops in; it starts 6dp above its place and settles as
    // landProgress reaches 1.
    val stickerAlpha = if (isStandalone) landProgress.coerceIn(0f, 1f) else 1f
    val stickerTranslationY = if (isStandalone && animationsEnabled) {
        (1f - landProgress) * with(density) { (-6).dp.toPx() }
    } else {
        0f
    }
    // While refining and not loading, the tint alpha breathes between 0.015 and 0.06.
    val refineTint = if (isRefining && !isLoading) 0.015f + refineGlow * 0.045f else 0f
    val sheetShape = RoundedCornerShape(12.dp)
    val imageShape = RoundedCornerShape(8.dp)

    val stickerPath = stickerFile.absolutePath
    val stickerMtime = stickerFile.lastModified()
    // Keyed on path and mtime; the first value is the cache result for size argument 640 and may
    // be null.
    var cachedStickerBitmap by remember(stickerPath, stickerMtime) {
        mutableStateOf(SubjectLiftBakeCache.getPreview(stickerFile, 640))
    }
    // The same call runs again on the IO dispatcher. A null result leaves the current bitmap in
    // place instead of clearing it.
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
                clip = false
            }
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The sheet layers its shadow, clip and background with an outer border that pulses from
        // 0.18 to 0.45 accent alpha while refining, and adds an inner white hairline and 5dp
        // padding.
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
            // The image box's measured pixel size lets the overlays match the image area exactly
            // instead of the whole sheet.
            var boxSize by remember { mutableStateOf(IntSize.Zero) }
            Box(
                modifier = Modifier
                    .clip(imageShape)
                    .onSizeChanged { boxSize = it },
                contentAlignment = Alignment.Center,
            ) {
                // The crossfade runs whenever the cached bitmap changes; a null or recycled bitmap
                // shows an empty frame.
                Crossfade(
                    targetState = cachedStickerBitmap,
                    animationSpec = tween(300, easing = QuickMotionTiming.easeInOutEasing),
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
                // Overlays are composed only after the first measurement gives a non-zero size.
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
                            sweep = animationsEnabled,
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
                    // The sweep overlay is always composed but draws nothing until sweepKey moves
                    // to a positive value.
                    OneShotSweepOverlay(
                        trigger = sweepKey,
                        animationsEnabled = animationsEnabled,
                        cornerRadius = 8.dp,
                        modifier = overlayModifier,
                    )
                }
            }
        }

        // With animations the tape fades with tapeIntro, shrinks from 1.05 to 1 and drops from
        // -9dp to -4dp. For example, at 0.5 it has alpha 0.5, scale 1.025 and offset -6.5dp;
        // without animations it appears or vanishes at once at -4dp.
        val tapeAlpha = if (animationsEnabled) tapeIntro else if (showTape) 1f else 0f
        val tapeScale = if (animationsEnabled) 1.05f - 0.05f * tapeIntro else 1f
        val tapeOffsetY = if (animationsEnabled) (-9f + 5f * tapeIntro).dp else (-4).dp
        // The tape is skipped entirely once it is nearly transparent.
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
                angleDegrees = -9f,
            )
        }
    }
}
