/*
 * Shows a full-screen sheet for cropping a sticker from a bitmap. It has a top bar with cancel,
 * rotate and auto-align actions, an optional source picker, the image under a draggable
 * four-corner crop overlay with a corner magnifier, a curve slider and a confirm button. The
 * caller passes in every piece of state as State or MutableState holders, so this class only reads
 * and writes them, and recomposition follows those writes. Rotate, auto-align and confirm each
 * return early while loading, processing or detecting is set: rotate and confirm set processing,
 * and auto-align sets detecting. Drags, the slider, auto-detect and rotation all write alignment,
 * and confirm passes the bitmap, alignment and neural-unwarp flag to onUnwarp before handing the
 * bytes to onCropped.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.Toast
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.RotateRight
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own. Every mutable field is a holder shared with the caller, so a write
 * here, for example to workingBitmap or selectedFileName, is seen wherever else that holder is
 * read. The latest* parameters are read-only views that the gesture handler reads at drag time
 * instead of values captured when the handler was built.
 */
internal class CupStickerCropperSheetBoxContent(
    private val isFallbackFlattenedOnly: Boolean,
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val sourceOptions: List<CropSourceOption>,
    private val activeOption: CropSourceOption,
    private val selectedFileName: MutableState<String>,
    private val triggerHaptic: () -> Unit,
    private val density: Density,
    private val isDark: Boolean,
    private val workingBitmap: MutableState<Bitmap?>,
    private val detecting: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val alignment: MutableState<StickerAlignment>,
    private val useNeuralUnwarp: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onUnwarp: suspend (Bitmap, StickerAlignment, Boolean) -> ByteArray?,
    private val app: ZhengdianApplication,
    private val onCropped: (String, ByteArray) -> Unit,
    private val onDismiss: () -> Unit,
    private val processing: MutableState<Boolean>,
    private val baseBitmap: MutableState<Bitmap?>,
    private val userInteracted: MutableState<Boolean>,
    private val autoAligned: MutableState<Boolean>,
    private val rotationQuarterTurns: MutableIntState,
    private val onAutoDetect: suspend (Bitmap) -> StickerAlignment?,
    private val flattenErrorVisible: MutableState<Boolean>,
    private val canvasSize: MutableState<IntSize>,
    private val latestProcessing: State<Boolean>,
    private val latestLoading: State<Boolean>,
    private val latestAlignment: State<StickerAlignment>,
    private val activeHandle: MutableState<CropDragHandle?>,
) {
    // Rotates workingBitmap a quarter turn on Dispatchers.Default. The bitmap is read before the
    // coroutine starts, so the rotation works on the bitmap that was shown when the user tapped.
    // The guard repeats the button's enabled condition so that a tap handled after the state has
    // changed still does nothing.
    private fun rotateClockwise90() {
        if (loading.value || processing.value || detecting.value) return

        val current = workingBitmap.value ?: return
        triggerHaptic()
        // Set before launching so a second tap, auto-align or source switch is rejected while the
        // rotation runs.
        processing.value = true

        scope.launch {
            // runCatching catches any Throwable, including a failed allocation for the new bitmap,
            // and turns it into null. Passing true for the filter flag smooths the pixels, and a
            // 90-degree turn swaps width and height.
            val rotated = withContext(Dispatchers.Default) {
                runCatching {
                    val matrix = Matrix().apply { postRotate(90f) }
                    Bitmap.createBitmap(current, 0, 0, current.width, current.height, matrix, true)
                }.getOrNull()
            }

            // Cleared before the result is checked so the controls come back enabled on both
            // success and failure.
            processing.value = false
            // On failure the old bitmap, alignment and flags stay exactly as they were. Only
            // processing has been reset.
            if (rotated == null) return@launch
            // Both holders get the rotated bitmap, so later reads of baseBitmap see the new
            // orientation as well.
            workingBitmap.value = rotated
            baseBitmap.value = rotated
            // The corner points are fractions of the bitmap's width and height, as the magnifier's
            // point.x * width shows. After a turn they would point at different pixels, so the
            // quad goes back to the default and the auto-align and interaction flags are cleared
            // with it.
            alignment.value = StickerAlignment.defaultCentered()
            userInteracted.value = false
            flattenErrorVisible.value = false
            autoAligned.value = false
            // Counts quarter turns modulo 4. For example, a count of 3 followed by one more tap
            // gives (3 + 1) % 4 = 0.
            rotationQuarterTurns.intValue = (rotationQuarterTurns.intValue + 1) % 4
        }
    }

    // Runs onAutoDetect on the current bitmap with detecting set, so the button tint and the
    // status label show progress. A thrown exception and a null result are handled the same way:
    // alignment is left as it was, and only autoAligned is cleared.
    private fun autoAlignCropBox() {
        if (loading.value || processing.value || detecting.value) return

        val current = workingBitmap.value ?: return
        triggerHaptic()
        detecting.value = true

        scope.launch {
            // onAutoDetect is a suspend call made from the scope's own dispatcher. Any move to a
            // background thread is up to the supplied function.
            val detected = runCatching { onAutoDetect(current) }.getOrNull()
            detecting.value = false

            // A successful detection replaces the whole alignment, clears any flatten error and
            // turns on the neural unwarp. A later slider move turns that flag off again.
            if (detected != null) {
                alignment.value = detected
                userInteracted.value = false
                flattenErrorVisible.value = false
                useNeuralUnwarp.value = true
                autoAligned.value = true
            } else {
                autoAligned.value = false
            }
        }
    }

    // Flattens the current crop and hands the bytes to onCropped under activeOption.fileName. An
    // exception and an empty result both count as failure: the inline error is shown with a toast,
    // and onCropped is not called.
    private fun confirmCrop() {
        // Uses the same three-flag guard as the confirm button's enabled condition.
        if (loading.value || processing.value || detecting.value) return

        val current = workingBitmap.value ?: return

        triggerHaptic()
        processing.value = true
        // Hides the error from a previous attempt at once, so it only reappears if this attempt
        // also fails.
        flattenErrorVisible.value = false

        scope.launch {
            // alignment and useNeuralUnwarp are read when the coroutine body starts, not when the
            // tap happened. A zero-length array is mapped to null here, so the failure branch
            // below handles it like an exception.
            val finalBytes = runCatching { onUnwarp(current, alignment.value, useNeuralUnwarp.value) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }

            // Cleared before branching, so the confirm button and drags come back on both success
            // and failure.
            processing.value = false
            if (finalBytes == null) {
                flattenErrorVisible.value = true
                Toast.makeText(app, R.string.msg_flatten_failed_retry, Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Uses activeOption's file name, which is the option the caller supplied. It is not
            // read from selectedFileName.
            onCropped(activeOption.fileName, finalBytes)
        }
    }

    // Builds the whole sheet as one Column. Every read of a .value below subscribes this
    // composable to that holder, so any write from the actions, drags or slider recomposes it.
    @Composable
    public fun BoxScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Cancel stays enabled during loading and detection and is disabled only while
                // processing runs.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterStart),
                    enabled = !processing.value,
                ) {
                    Text("取消", color = colors.inkDim, style = typography.body)
                }
                Text(
                    text = stringResource(R.string.title_adjust_sticker),
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.ink,
                    style = typography.sectionTitle,
                )
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Rotation needs a bitmap and no work in flight. The icon tint uses the same
                    // condition, so a disabled button looks dimmed.
                    IconButton(
                        onClick = { rotateClockwise90() },
                        enabled = !loading.value && !processing.value && !detecting.value &&
                            workingBitmap.value != null,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.RotateRight,
                            contentDescription = stringResource(R.string.label_rotate_image),
                            tint = if (!loading.value && !processing.value && !detecting.value &&
                                workingBitmap.value != null
                            ) colors.ink else colors.inkDim,
                        )
                    }
                    // Has the same enabled condition as rotate, but its tint only shows whether
                    // detection is running. It turns accent while detecting and is otherwise ink.
                    IconButton(
                        onClick = { autoAlignCropBox() },
                        enabled = !loading.value && !processing.value && !detecting.value &&
                            workingBitmap.value != null,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.RadioButtonChecked,
                            contentDescription = stringResource(R.string.label_auto_align_scope),
                            tint = if (detecting.value) colors.accent else colors.ink,
                        )
                    }
                }
            }

            // A caption shown only when the caller marks the source as the flattened-only
            // fallback.
            if (isFallbackFlattenedOnly) {
                Text(
                    text = stringResource(R.string.msg_recrop_from_current_sticker),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.inkDim,
                    style = typography.caption,
                    textAlign = TextAlign.Center,
                )
            }

            // --- Source selector row ---
            if (sourceOptions.size >= 2) {
                // Only appears when there are at least two sources, so a single source never shows
                // a one-item picker.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed and matched by fileName. Two options with the same fileName
                    // would collide as keys and would both show as selected.
                    items(sourceOptions, key = { it.fileName }) { option ->
                        val selected = option.fileName == selectedFileName.value
                        // A click only writes selectedFileName, and it is ignored while
                        // processing. The selected option gets a faint accent background, and the
                        // others are transparent.
                        Button(
                            onClick = {
                                if (!processing.value) {
                                    triggerHaptic()
                                    selectedFileName.value = option.fileName
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) colors.accent.copy(alpha = 0.18f) else Color.Transparent,
                                contentColor = colors.ink,
                            ),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(option.fileName)
                        }
                    }
                }
            }

            val displayBitmap = workingBitmap.value
            // Keyed on the Bitmap instance, so the ImageBitmap wrapper is rebuilt only when
            // workingBitmap is replaced, for example after a rotation.
            val imageBitmap = remember(displayBitmap) { displayBitmap?.asImageBitmap() }

            // 30 dp in pixels at the current density. It is passed to hitTestCrop when a drag
            // starts.
            val cornerPx = with(density) { 30.dp.toPx() }
            // Passed to computeCropFittedRect and also used as one of its remember keys. Its 12 dp
            // matches the Image's padding and the mask's corner radius.
            val borderRadiusPx = with(density) { 12.dp.toPx() }

            // The mask is a light paper tint in dark mode and a dark ink tint in light mode, so
            // the area outside the crop contrasts with the image either way.
            val fillColor =
                if (isDark) colors.paper.copy(alpha = 0.48f) else colors.ink.copy(alpha = 0.36f)

            // The corner being dragged drives the magnifier. Its x fraction picks the side for the
            // hint: for example, x = 0.3 is below 0.5, so the hint is aligned to TopEnd, on the
            // half away from the corner. With no drag, x falls back to 0.0 and the hint stays
            // hidden.
            val activeHandleValue = activeHandle.value
            val activeCorner = activeHandleValue?.toStickerCorner()
            val activeCornerPoint = activeCorner
                ?.let { corner -> alignment.value.cornerPoint(corner) }
            val cornerAtStart = (activeCornerPoint?.x ?: 0.0) < 0.5
            val showCornerHint = activeCorner != null

            // --- Image canvas ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.cell.copy(alpha = 0.55f))
                    .onSizeChanged { canvasSize.value = it },
                contentAlignment = Alignment.Center,
            ) {
                // While loading, only a spinner is shown. The image, the overlay and the gesture
                // handling are left out entirely.
                if (loading.value) {
                    CircularProgressIndicator(color = colors.accent)
                } else if (displayBitmap != null && imageBitmap != null) {
                    // Recomputed when the canvas size or the bitmap's dimensions change. A
                    // rotation of a non-square bitmap swaps width and height and so produces a new
                    // rect.
                    val imageRect = remember(
                        canvasSize.value,
                        displayBitmap.width,
                        displayBitmap.height,
                        borderRadiusPx,
                    ) {
                        computeCropFittedRect(
                            canvasSize.value.width.toFloat(),
                            canvasSize.value.height.toFloat(),
                            borderRadiusPx,
                            displayBitmap.width.toFloat(),
                            displayBitmap.height.toFloat(),
                        )
                    }

                    // Drawn with Fit inside a 12 dp inset. The overlay maps its normalized corners
                    // through imageRect, not through this Image's layout.
                    Image(
                        bitmap = imageBitmap,
                        contentDescription = stringResource(R.string.label_sticker_photo),
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                    )

                    // pointerInput is keyed on imageRect, so the gesture coroutine restarts with
                    // the new rect after a resize or rotation. A drag is claimed only if it starts
                    // while nothing is processing or loading and hitTestCrop finds a handle near
                    // the touch. Otherwise activeHandle stays null and onDrag ignores the
                    // movement. Each move consumes the change and writes a new alignment built
                    // from the latest alignment and the drag delta. Both the end and the cancel of
                    // a drag clear the handle.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(imageRect) {
                                detectDragGestures(
                                    onDragStart = { start ->
                                        if (latestProcessing.value || latestLoading.value) return@detectDragGestures
                                        val dragging = hitTestCrop(start, imageRect, latestAlignment.value, cornerPx)
                                            ?: return@detectDragGestures
                                        triggerHaptic()
                                        activeHandle.value = dragging
                                        userInteracted.value = true
                                        autoAligned.value = false
                                        flattenErrorVisible.value = false
                                    },
                                    onDrag = { change, dragAmount ->
                                        val dragging =
                                            activeHandle.value ?: return@detectDragGestures
                                        change.consume()
                                        alignment.value = updateAlignmentFromDrag(
                                            latestAlignment.value,
                                            dragging,
                                            dragAmount,
                                            imageRect,
                                        )
                                    },
                                    onDragEnd = { activeHandle.value = null },
                                    onDragCancel = { activeHandle.value = null },
                                )
                            },
                    ) {
                        // Skips drawing while the fitted rect is at most 1 px on a side.
                        if (imageRect.width <= 1f || imageRect.height <= 1f) return@Canvas

                        // The outline path is built once and reused for the mask, the tint and
                        // both strokes.
                        val outerPath = buildOuterQuadPath(alignment.value, imageRect)
                        // Dim everything inside the image frame except the crop quad.
                        val maskPath = Path().apply {
                            // With the even-odd rule, a point inside both the rounded frame and
                            // the quad is crossed twice and left unfilled. Only the frame area
                            // outside the quad gets the dim color.
                            fillType = PathFillType.EvenOdd
                            addRoundRect(RoundRect(imageRect, CornerRadius(12.dp.toPx(), 12.dp.toPx())))
                            addPath(outerPath)
                        }
                        drawPath(maskPath, fillColor)
                        // A faint accent wash over the inside of the quad.
                        drawPath(outerPath, colors.accent.copy(alpha = 0.08f))

                        // The dashes are 10 px on and 10 px off, in raw pixels rather than dp.
                        val guideEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                        val guideColor = colors.border.copy(alpha = 0.82f)
                        val guideStroke = Stroke(width = 1.1.dp.toPx(), pathEffect = guideEffect)
                        // Four dashed guide curves at fixed v fractions. Each is sampled at 28
                        // points across u through alignment.pointAt, so the guides bend with the
                        // curve setting.
                        for (v in doubleArrayOf(0.22, 0.42, 0.62, 0.88)) {
                            drawPath(
                                buildSampledCurvePath(28) { u ->
                                    normToView(alignment.value.pointAt(u, v), imageRect)
                                },
                                guideColor,
                                style = guideStroke,
                            )
                        }
                        // Two guide curves at fixed u fractions, each sampled at 28 points down v.
                        for (u in doubleArrayOf(0.06, 0.62)) {
                            drawPath(
                                buildSampledCurvePath(28) { v ->
                                    normToView(alignment.value.pointAt(u, v), imageRect)
                                },
                                guideColor,
                                style = guideStroke,
                            )
                        }

                        // A wide solid border-color stroke drawn first. The narrower dashed accent
                        // stroke above it then shows a border-color edge on each side of every
                        // dash.
                        drawPath(
                            outerPath,
                            colors.border,
                            style = Stroke(
                                width = 2.6.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                        // Dashes of 16 px on and 10 px off in accent, drawn on top of the border
                        // stroke.
                        drawPath(
                            outerPath,
                            colors.accent,
                            style = Stroke(
                                width = 1.8.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 10f)),
                            ),
                        )

                        // One marker per corner, each drawn as a border-color disc with a smaller
                        // accent disc on top.
                        for ((handle, handleCenter) in listOf(
                            CropDragHandle.TOP_LEFT to normToView(alignment.value.topLeft, imageRect),
                            CropDragHandle.TOP_RIGHT to normToView(alignment.value.topRight, imageRect),
                            CropDragHandle.BOTTOM_RIGHT to normToView(alignment.value.bottomRight, imageRect),
                            CropDragHandle.BOTTOM_LEFT to normToView(alignment.value.bottomLeft, imageRect),
                        )) {
                            // The handle being dragged grows from 12/6 dp to 15/8 dp.
                            val active = activeHandle.value == handle
                            val outerRadius = (if (active) 15.dp else 12.dp).toPx()
                            val innerRadius = (if (active) 8.dp else 6.dp).toPx()
                            drawCircle(colors.border, radius = outerRadius, center = handleCenter)
                            drawCircle(colors.accent, radius = innerRadius, center = handleCenter)
                        }
                    }

                    // Shown only during a corner drag on a usable rect, with a 120 ms fade in and
                    // out. The alignment flips horizontally with cornerAtStart.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = showCornerHint && imageRect.width > 1f && imageRect.height > 1f,
                        enter = fadeIn(animationSpec = tween(120)),
                        exit = fadeOut(animationSpec = tween(120)),
                        modifier = Modifier
                            .padding(12.dp)
                            .align(if (cornerAtStart) Alignment.TopEnd else Alignment.TopStart),
                    ) {
                        // Magnified view of the image around the dragged corner.
                        Canvas(
                            modifier = Modifier
                                .size(88.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.cell),
                        ) {
                            // Samples a square of side one sixth of the bitmap's shorter edge
                            // around the corner, clamped inside the bitmap. For example, on a
                            // 1200×900 bitmap the side is 150; a corner at x = 0.95 gives srcX =
                            // 1140 − 75 = 1065, which is clamped to 1200 − 150 = 1050. The square
                            // is then stretched to fill the 88 dp box.
                            val point = activeCornerPoint ?: return@Canvas
                            val srcSide = (minOf(imageBitmap.width, imageBitmap.height) / 6).coerceAtLeast(1)
                            val srcX = (point.x * imageBitmap.width).toInt() - srcSide / 2
                            val srcY = (point.y * imageBitmap.height).toInt() - srcSide / 2
                            drawImage(
                                image = imageBitmap,
                                srcOffset = IntOffset(
                                    srcX.coerceIn(0, imageBitmap.width - srcSide),
                                    srcY.coerceIn(0, imageBitmap.height - srcSide),
                                ),
                                srcSize = IntSize(srcSide, srcSide),
                                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                            )
                            // A small accent dot marks the box center, which is the corner's
                            // position unless clamping moved the sample square.
                            drawCircle(colors.accent, radius = 3.dp.toPx(), center = center)
                        }
                    }

                    // This spinner is drawn over the image while processing, covering both
                    // rotation and confirm.
                    if (processing.value) {
                        CircularProgressIndicator(color = colors.accent)
                    }
                } else {
                    // Reached when nothing is loading and there is no bitmap to show.
                    Text(
                        text = stringResource(R.string.import_failed),
                        color = colors.inkDim,
                        style = typography.body,
                    )
                }
            }

            // --- Curve slider ---
            val clampedCurveSag = alignment.value.clampedAverageCurveSag()
            // The slider edits the average curve sag of the alignment, after
            // clampedAverageCurveSag has limited the value.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.label_cup_curve),
                        color = colors.inkDim,
                        style = typography.caption,
                    )
                    // Detection takes priority over the auto-aligned message, and the percent from
                    // curveDisplayPercent shows only when neither applies. Both messages are drawn
                    // in accent.
                    val statusLabel = when {
                        detecting.value -> stringResource(R.string.msg_cup_detecting)
                        autoAligned.value -> stringResource(R.string.msg_cup_auto_aligned)
                        else -> "${StickerAlignment.curveDisplayPercent(clampedCurveSag)}%"
                    }
                    Text(
                        statusLabel,
                        color = if (detecting.value || autoAligned.value) colors.accent else colors.inkDim,
                        style = typography.caption,
                    )
                }
                // Any move marks the crop as a manual edit. This clears autoAligned, turns the
                // neural unwarp off, hides the flatten error and rewrites the alignment through
                // withAverageCurveSag. The range is −0.06 to 0.24, and unlike the buttons, the
                // enabled condition does not check detecting.
                Slider(
                    value = clampedCurveSag,
                    onValueChange = { value ->
                        userInteracted.value = true
                        autoAligned.value = false
                        useNeuralUnwarp.value = false
                        flattenErrorVisible.value = false
                        alignment.value = alignment.value.withAverageCurveSag(value)
                    },
                    valueRange = -0.06f..0.24f,
                    enabled = !loading.value && !processing.value && workingBitmap.value != null,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SliderDefaults.colors(
                        thumbColor = colors.accent,
                        activeTrackColor = colors.accent,
                        inactiveTrackColor = colors.line,
                    ),
                )
            }

            // Set by confirmCrop on failure and cleared by a new attempt, a drag, the slider, a
            // rotation or a successful auto-detect.
            if (flattenErrorVisible.value) {
                Text(
                    text = stringResource(R.string.msg_flatten_failed_retry),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.accent,
                    style = typography.caption,
                    textAlign = TextAlign.Center,
                )
            }

            // --- Confirm crop button ---
            Button(
                onClick = { confirmCrop() },
                enabled = !loading.value && !processing.value && !detecting.value &&
                    workingBitmap.value != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.onAccent,
                ),
                shape = RoundedCornerShape(14.dp),
            ) {
                // While processing, the label gives way to a small spinner in the onAccent color.
                // This happens during a rotation as well as during confirm.
                if (processing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = colors.onAccent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(stringResource(R.string.msg_cup_confirm), style = typography.body)
                }
            }
        }
    }
}
