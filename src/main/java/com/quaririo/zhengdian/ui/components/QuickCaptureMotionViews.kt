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
    val t = ZhengdianTheme.colors
    val isDark = ZhengdianTheme.isDark
    val density = LocalDensity.current
    val accentArgb = t.accent.toArgb()
    val borderArgb = t.border.toArgb()
    val shadowArgb = t.softShadow.toArgb()
    // The preview is read from the cache synchronously, so a cached preview shows on the first
    // frame. Keying on lastModified makes a file rewritten at the same path produce a fresh
    // lookup.
    var originalBitmap by remember(originalFile?.absolutePath, originalFile?.lastModified()) {
        mutableStateOf<Bitmap?>(originalFile?.let { SubjectLiftBakeCache.getPreview(it) })
    }
    var cutoutBitmap by remember(cutoutFile?.absolutePath, cutoutFile?.lastModified()) {
        mutableStateOf<Bitmap?>(cutoutFile?.let { SubjectLiftBakeCache.getPreview(it) })
    }
    var fallbackBitmap by remember(fallbackFile?.absolutePath, fallbackFile?.lastModified()) {
        mutableStateOf<Bitmap?>(fallbackFile?.let { SubjectLiftBakeCache.getPreview(it) })
    }

    // Previews missing from the cache are loaded off the main thread.
    LaunchedEffect(originalFile?.absolutePath, originalFile?.lastModified()) {
        // This only runs when the synchronous cache lookup found nothing. Its keys match the
        // remember keys above, so each new file gets one background load.
        if (originalFile != null && originalBitmap == null) {
            originalBitmap = withContext(Dispatchers.IO) { SubjectLiftBakeCache.getPreview(originalFile) }
        }
    }
    LaunchedEffect(cutoutFile?.absolutePath, cutoutFile?.lastModified()) {
        if (cutoutFile != null && cutoutBitmap == null) {
            cutoutBitmap = withContext(Dispatchers.IO) { SubjectLiftBakeCache.getPreview(cutoutFile) }
        }
    }
    LaunchedEffect(fallbackFile?.absolutePath, fallbackFile?.lastModified()) {
        if (fallbackFile != null && fallbackBitmap == null) {
            fallbackBitmap = withContext(Dispatchers.IO) { SubjectLiftBakeCache.getPreview(fallbackFile) }
        }
    }

    // The starting values match the resting state for the current showSticker. The first frame is
    // then correct before the effect below runs.
    val origOpacity = remember { Animatable(if (showSticker) 0f else 1f) }
    val origScale = remember { Animatable(if (showSticker) 0.94f else 1f) }
    val liftProgress = remember { Animatable(if (showSticker) 1f else 0f) }
    val glowOpacity = remember { Animatable(0f) }
    val stickerOpacity = remember { Animatable(if (showSticker) 1f else 0f) }
    val cutoutOpacity = remember { Animatable(if (showSticker) 1f else 0f) }
    val sheenProgress = remember { Animatable(0f) }
    val sheenOpacity = remember { Animatable(0f) }

    var subjectVisible by remember { mutableStateOf(showSticker) }
    var hasInitialized by remember { mutableStateOf(false) }

    // The first key becomes true only once the cutout preview has loaded. Its arrival restarts the
    // effect, and because hasInitialized is already set by then, it takes the animated path
    // instead of snapping.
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
            // If the sticker is requested but the cutout is not loaded yet, the original is shown.
            // The later restart lifts the subject out with animation.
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
            // With no cutout bitmap, nothing changes here. The cutoutBitmap key restarts this
            // effect when the cutout loads.
            if (cutoutBitmap == null) return@LaunchedEffect
            if (animationsEnabled && normalizedBounds != null && originalBitmap != null) {
                // Lift the subject out of its position in the original photo.
                liftProgress.snapTo(0f)
                glowOpacity.snapTo(0f)
                stickerOpacity.snapTo(0f)
                cutoutOpacity.snapTo(1f)
                sheenProgress.snapTo(0f)
                sheenOpacity.snapTo(0f)
                subjectVisible = true
                // If the photo has already faded out, it is restored first so the lift visibly
                // starts from the photo. A partly faded value is kept, which lets an interrupted
                // drop-back continue from where it is.
                if (origOpacity.value < 0.1f) {
                    origOpacity.snapTo(1f)
                    origScale.snapTo(1f)
                }
                // This waits one frame so the snapped values and subjectVisible are composed
                // before any animation starts. The cutout is therefore first drawn at its spot
                // inside the photo.
                withFrameNanos { }
                // coroutineScope returns only after every launched child and liftProgress have
                // finished. These animateTo calls use the default spring spec.
                coroutineScope {
                    launch { origOpacity.animateTo(0f) }
                    launch { origScale.animateTo(0.94f) }
                    launch { stickerOpacity.animateTo(1f) }
                    launch {
                        // The glow rises and then falls, one after the other. The sheen below
                        // fades in, sweeps across and fades out, in that order.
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
            // Even with animations disabled, a short 220 ms fade still runs. Only the scale snaps.
            val durationMillis = if (animationsEnabled) 340 else 220
            coroutineScope {
                launch { origOpacity.animateTo(0f, tween(durationMillis)) }
                launch {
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

        if (animationsEnabled && normalizedBounds != null && originalBitmap != null) {
            // Drop the subject back into the original photo.
            coroutineScope {
                launch { stickerOpacity.animateTo(0f) }
                launch { glowOpacity.animateTo(0f) }
                launch { sheenOpacity.animateTo(0f) }
                launch { origOpacity.animateTo(1f) }
                launch { origScale.animateTo(1f) }
                // These two run in sequence: the cutout flies back first and then fades.
                // subjectVisible is cleared only after both have finished.
                liftProgress.animateTo(0f)
                cutoutOpacity.animateTo(0f)
                subjectVisible = false
            }
            return@LaunchedEffect
        }
        val durationMillis = if (animationsEnabled) 300 else 220
        coroutineScope {
            launch { origOpacity.animateTo(1f, tween(durationMillis)) }
            launch { origScale.animateTo(1f, tween(durationMillis)) }
            launch { stickerOpacity.animateTo(0f, tween(durationMillis)) }
            launch { glowOpacity.animateTo(0f, tween(durationMillis)) }
            cutoutOpacity.animateTo(0f, tween(durationMillis))
        }
        // This keeps the cutout composed for 20 ms after its fade completes, then removes it.
        delay(20L)
        subjectVisible = false
    }

    // The original is inset 6 dp less than the sticker, but by at least 4 dp. For example, 16 dp
    // of sticker padding gives 10 dp, and 8 dp gives 4 dp.
    val origPaddingDp = max(4f, stickerPadding.value - 6f).dp
    // Unframed corners are the outer radius minus the original's inset, but at least 8 dp. For
    // example, a 24 dp radius with a 10 dp inset gives 14 dp.
    val stickerCorner = if (framedOriginal) {
        14.dp
    } else {
        (cornerRadius.value - origPaddingDp.value).coerceAtLeast(8f).dp
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The 1 px floor keeps the rect sizes and the scale division below nonzero before layout
        // has a real size.
        val availableWidthPx = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val availableHeightPx = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        val origPaddingPx = with(density) { origPaddingDp.toPx() }
        val stickerPaddingPx = with(density) { stickerPadding.toPx() }
        // The original is fitted inside the stage inset by origPadding, and the sticker inside the
        // stage inset by stickerPadding. For example, a 360 px width with a 30 px inset leaves 300
        // px.
        val stageRect = FloatRect(
            left = origPaddingPx,
            top = origPaddingPx,
            width = (availableWidthPx - origPaddingPx * 2).coerceAtLeast(1f),
            height = (availableHeightPx - origPaddingPx * 2).coerceAtLeast(1f),
        )
        val stickerRect = FloatRect(
            left = stickerPaddingPx,
            top = stickerPaddingPx,
            width = (availableWidthPx - stickerPaddingPx * 2).coerceAtLeast(1f),
            height = (availableHeightPx - stickerPaddingPx * 2).coerceAtLeast(1f),
        )
        // Pixel sizes for the baked sticker outline, shadow and glow layers.
        val strokeWidthPx = with(density) { 2.dp.toPx() }.coerceAtLeast(1f)
        val innerStrokeWidthPx = with(density) { 1.7.dp.toPx() }
        // The blur radius is a whole number of pixels, rounded up, and never below 12.
        val blurRadiusPx = ceil(with(density) { 20.dp.toPx() }).toInt().coerceAtLeast(12)
        val shadowOffsetPx = with(density) { 2.5.dp.toPx() }
        val shadowBlurPx = with(density) { 5.dp.toPx() }
        val glowSpreadPx = with(density) { 6.dp.toPx() }
        val glowRadiusPx = with(density) { 11.dp.toPx() }
        val glowBlurPx = with(density) { 13.dp.toPx() }
        val elevationPx = with(density) { 4.dp.toPx() }

        val cutout = cutoutBitmap
        val fittedCutoutRect = cutout?.let {
            QuickMotionMath.fittedRect(it.width, it.height, stickerRect)
        }
        // A size of 0 means there is no cutout. A zero size prevents both the cache lookup and the
        // bake.
        val cutoutWidthPxInt = fittedCutoutRect?.width?.roundToInt()?.coerceAtLeast(1) ?: 0
        val cutoutHeightPxInt = fittedCutoutRect?.height?.roundToInt()?.coerceAtLeast(1) ?: 0

        // The baked layers embed the theme colours and the fitted pixel size, so any change to
        // these keys needs new assets. The cache is checked synchronously first.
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
            // Baking is skipped when there is no cutout, when the size is zero, or when the cache
            // already supplied the assets.
            if (cutoutFile == null || cutoutWidthPxInt <= 0 || cutoutHeightPxInt <= 0 || prebakedAssets != null) {
                return@LaunchedEffect
            }
            prebakedAssets = withContext(Dispatchers.IO) {
                SubjectLiftBakeCache.bakeAssets(
                    cutoutFile, cutoutWidthPxInt, cutoutHeightPxInt, strokeWidthPx, innerStrokeWidthPx,
                    blurRadiusPx, shadowOffsetPx, shadowBlurPx, glowSpreadPx, glowRadiusPx, glowBlurPx,
                    elevationPx, accentArgb, borderArgb, shadowArgb, isDark,
                )
            }
        }

        val original = originalBitmap
        val fittedOriginalRect = original?.let {
            QuickMotionMath.fittedRect(it.width, it.height, stageRect)
        }

        if (original != null && fittedOriginalRect != null) {
            val originalWidthDp = with(density) { fittedOriginalRect.width.toDp() }
            val originalHeightDp = with(density) { fittedOriginalRect.height.toDp() }
            val stickerShape = RoundedCornerShape(stickerCorner)
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .graphicsLayer {
                        // The box is anchored at the top-left and moved by translation.
                        // graphicsLayer scales around the layer centre by default, so 0.94 shrinks
                        // the photo toward its own middle.
                        translationX = fittedOriginalRect.left
                        translationY = fittedOriginalRect.top
                        scaleX = origScale.value
                        scaleY = origScale.value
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
                Image(
                    bitmap = original.asImageBitmap(),
                    contentDescription = stringResource(R.string.label_cover_photo),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                if (framedOriginal) {
                    JournalShimmerOverlay(
                        active = shimmerActive,
                        animationsEnabled = animationsEnabled,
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

        if (cutout != null &&
            fittedCutoutRect != null &&
            subjectVisible
        ) {
            // This is the rect where the subject starts its lift, resolved from the normalized
            // bounds within the fitted original. It is built from those bounds and both fitted
            // rects.
            val liftAnchorRect = QuickMotionMath.resolvedSubjectStartRect(
                normalizedBounds,
                fittedOriginalRect,
                fittedCutoutRect,
            )
            // Interpolate from the subject's spot in the photo to the sticker rect.
            val liftProgressValue = liftProgress.value
            // For example, an anchor 120 px wide with a cutout 300 px wide gives a start scale of
            // 0.4. At progress 0.5 the scale is 0.4 + 0.6 × 0.5 = 0.7, and at progress 1 it is 1.
            val scaleFromX = liftAnchorRect.width / fittedCutoutRect.width.coerceAtLeast(1f)
            val scaleFromY = liftAnchorRect.height / fittedCutoutRect.height.coerceAtLeast(1f)
            val liftScaleX = scaleFromX + (1f - scaleFromX) * liftProgressValue
            val liftScaleY = scaleFromY + (1f - scaleFromY) * liftProgressValue
            val liftCenterX = liftAnchorRect.midX +
                (fittedCutoutRect.midX - liftAnchorRect.midX) * liftProgressValue
            val liftCenterY = liftAnchorRect.midY +
                (fittedCutoutRect.midY - liftAnchorRect.midY) * liftProgressValue
            val cutoutWidthDp = with(density) { fittedCutoutRect.width.toDp() }
            val cutoutHeightDp = with(density) { fittedCutoutRect.height.toDp() }
            // The box always has the full cutout size and is centred on the interpolated centre.
            // Because scaling happens around that centre, the drawn rect matches the interpolated
            // one.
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
                        // Clipping is off so that the glow and sticker layers can spill past the
                        // box by their bleed.
                        clip = false
                    }
                    .size(width = cutoutWidthDp, height = cutoutHeightDp),
                contentAlignment = Alignment.Center,
            ) {
                val glowOpacityValue = glowOpacity.value.coerceIn(0f, 1f)
                // Nearly invisible glow is not drawn. A recycled bitmap is skipped because drawing
                // one throws.
                if (glowOpacityValue > 0.005f &&
                    prebakedStage != null &&
                    !prebakedStage.glowBitmap.isRecycled
                ) {
                    // requiredSize ignores the box's constraints, so the layer extends by the
                    // bleed on every side and stays centred by contentAlignment. For example, a
                    // 200 dp cutout with 8 dp of bleed is drawn at 216 dp.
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
                val sheenOpacityValue = sheenOpacity.value.coerceIn(0f, 1f)
                // The drawing order is glow behind the cutout, the cutout with its sheen, and then
                // the baked sticker layer on top.
                Box(modifier = Modifier.fillMaxSize()) {
                    Image(
                        bitmap = cutout.asImageBitmap(),
                        contentDescription = stringResource(R.string.label_cover_photo),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                    if (sheenOpacityValue > 0.005f) {
                        // The cutout bitmap serves as the sheen's mask, so the sweep is limited to
                        // the cutout itself.
                        SubjectLiftSheenOverlay(
                            progress = sheenProgress.value,
                            mask = cutout,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer { alpha = sheenOpacityValue },
                        )
                    }
                }
                val stickerOpacityValue = stickerOpacity.value.coerceIn(0f, 1f)
                if (stickerOpacityValue > 0.005f &&
                    prebakedStage != null &&
                    !prebakedStage.stickerBitmap.isRecycled
                ) {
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

        val fallback = fallbackBitmap
        // The fallback is drawn only when neither the original nor the cutout preview is
        // available.
        if (original == null && cutout == null && fallback != null) {
            val fallbackRect = QuickMotionMath.fittedRect(fallback.width, fallback.height, stageRect)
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
                        active = shimmerActive,
                        animationsEnabled = animationsEnabled,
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
