/*
 * Builds a full-screen crop editor that shows a preview of an image file and lets the user rotate
 * it in quarter turns, pick an aspect preset and drag a crop frame, then exports the result as
 * JPEG bytes. `baseBitmap` holds the upright, unrotated preview and `workingBitmap` holds that
 * preview rotated by `quarterTurns`. `cropRect` is stored as fractions of the working image, so it
 * does not depend on screen size. On each drag, `hitTestCropTarget` picks a corner, an edge or the
 * whole box, and `PhotoCropMath` turns the pixel delta into a new rect. The Canvas maps the rect
 * back to view pixels through `normRectToView` and `computeCropFittedRect`. Apply passes the
 * source file, the turn count and the normalized rect to `PhotoCropExporter`.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.RotateLeft
import androidx.compose.material.icons.automirrored.rounded.RotateRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.media.NormalizedCropRect
import com.quaririo.zhengdian.data.media.PhotoCropAspect
import com.quaririo.zhengdian.data.media.PhotoCropExporter
import com.quaririo.zhengdian.data.media.PhotoCropHandle
import com.quaririo.zhengdian.data.media.PhotoCropMath
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * `onDismiss` runs on Cancel, on Back when no export is running, and on Apply when nothing has
 * changed. `onApplied` receives the exported bytes only after a successful export, and the sheet
 * does not close itself afterwards.
 */
@Composable
fun PhotoCropperSheet(
    sourceFile: File,
    onDismiss: () -> Unit,
    onApplied: (ByteArray) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val triggerHaptic = rememberShikeHaptic()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Each state keyed on `sourceFile` starts fresh when a different file is passed. Rotation
    // always renders from this base bitmap with the absolute turn count, not from the previous
    // rotated preview.
    var baseBitmap by remember(sourceFile) { mutableStateOf<Bitmap?>(null) }
    var workingBitmap by remember(sourceFile) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(sourceFile) { mutableStateOf(true) }
    var rotating by remember(sourceFile) { mutableStateOf(false) }
    var exporting by remember(sourceFile) { mutableStateOf(false) }
    var failed by remember(sourceFile) { mutableStateOf(false) }
    // Stored as returned by `PhotoCropMath.normalizeQuarterTurns`, so repeated taps in one
    // direction do not grow the count without limit.
    var quarterTurns by remember(sourceFile) { mutableIntStateOf(0) }
    // Fractions of the current working (rotated) bitmap, not of the source file's pixels.
    var cropRect by remember(sourceFile) { mutableStateOf(NormalizedCropRect.FULL) }
    var selectedAspect by remember(sourceFile) { mutableStateOf(PhotoCropAspect.FREE) }
    // Not keyed on the file, because the container's pixel size comes from layout, not from the
    // image; it feeds the fitted image rect.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Not keyed either, but the load effect clears it whenever a new file arrives.
    var activeTarget by remember { mutableStateOf<PhotoCropDragTarget?>(null) }

    // One flag gates every edit: rotation, aspect chips, reset, apply and crop drags.
    val busy = loading || rotating || exporting
    val bitmap = workingBitmap
    // Decides both whether Reset is enabled and whether Apply exports or just dismisses.
    val hasChanges = remember(quarterTurns, cropRect) { PhotoCropMath.hasChanges(quarterTurns, cropRect) }
    // Width over height of the working bitmap, e.g. 4000×3000 gives 1.333. It falls back to 1f
    // when there is no bitmap or the height is zero, which avoids dividing by zero.
    val imageAspect = remember(bitmap) {
        if (bitmap != null && bitmap.height > 0) bitmap.width.toFloat() / bitmap.height else 1f
    }
    val bitmapImage = remember(bitmap) { bitmap?.asImageBitmap() }
    // The `pointerInput` block restarts only when `imageRect` changes, so its gesture lambdas
    // would otherwise keep the values from when they started. These wrappers give them the latest
    // busy flag, rect, preset and image aspect on every event.
    val latestBusy by rememberUpdatedState(busy)
    val latestCropRect by rememberUpdatedState(cropRect)
    val latestAspect by rememberUpdatedState(selectedAspect)
    val latestImageAspect by rememberUpdatedState(imageAspect)

    // Back is always intercepted, so it never falls through to the host. During an export it is
    // swallowed, so the sheet cannot close mid-export.
    BackHandler(enabled = true) {
        if (!exporting) {
            onDismiss()
        }
    }

    // Runs on first composition and again for each new file. It clears every editing state,
    // including the unkeyed drag target, then decodes. If the decode yields null, loading ends
    // with no bitmap and the editor area shows the failure text.
    LaunchedEffect(sourceFile) {
        loading = true
        rotating = false
        exporting = false
        failed = false
        quarterTurns = 0
        cropRect = NormalizedCropRect.FULL
        selectedAspect = PhotoCropAspect.FREE
        activeTarget = null
        baseBitmap = null
        workingBitmap = null
        val bmp = PhotoCropExporter.decodeUprightPreviewBitmap(sourceFile)
        baseBitmap = bmp
        workingBitmap = bmp
        loading = false
    }

    // The thirds grid brightens while a corner, edge or the box is held and fades back on release,
    // over 150 ms.
    val gridAlpha by animateFloatAsState(
        targetValue = if (activeTarget != null) 0.78f else 0.28f,
        animationSpec = tween(durationMillis = 150),
        label = "cropGridAlpha"
    )

    // `delta` is -1 for left and +1 for right. The new turn count is computed before launching,
    // and state changes only if the rotated preview comes back non-null; on null everything stays
    // as it was and only the spinner stops.
    fun rotateBy(delta: Int) {
        val base = baseBitmap ?: return
        if (busy) return
        triggerHaptic()
        failed = false
        val nextTurns = PhotoCropMath.normalizeQuarterTurns(quarterTurns + delta)
        rotating = true
        scope.launch {
            val rotated = PhotoCropExporter.rotatePreviewBitmap(base, nextTurns)
            if (rotated != null) {
                quarterTurns = nextTurns
                workingBitmap = rotated
                // The crop rect is rotated in the same direction as the image, so the framed area
                // follows the picture instead of staying at the same fractions.
                cropRect = if (delta > 0) {
                    PhotoCropMath.rotateClockwise(cropRect)
                } else {
                    PhotoCropMath.rotateCounterClockwise(cropRect)
                }
                // A quarter turn swaps the frame's width and height, so a 4:3 frame becomes 3:4
                // and the preset would no longer describe it. SQUARE and ORIGINAL are kept as they
                // are.
                if (selectedAspect == PhotoCropAspect.FOUR_THREE) {
                    selectedAspect = PhotoCropAspect.FREE
                }
            }
            rotating = false
        }
    }

    // When `targetRatio` returns null, only the selected chip changes and the rect stays as it is.
    // Otherwise `fitAspect` reshapes the current rect to the ratio, measured against the working
    // image's aspect.
    fun selectAspect(aspect: PhotoCropAspect) {
        if (busy || workingBitmap == null) return
        triggerHaptic()
        failed = false
        selectedAspect = aspect
        val target = aspect.targetRatio(imageAspect)
        if (target != null) {
            cropRect = PhotoCropMath.fitAspect(cropRect, target, imageAspect)
        }
    }

    // Synchronous, because the unrotated base preview is already in memory and nothing needs to be
    // decoded or rotated again.
    fun resetAll() {
        val base = baseBitmap ?: return
        if (busy || !hasChanges) return
        triggerHaptic()
        failed = false
        quarterTurns = 0
        workingBitmap = base
        cropRect = NormalizedCropRect.FULL
        selectedAspect = PhotoCropAspect.FREE
    }

    // The turn count and rect are snapshotted before launching, and the export reads `sourceFile`
    // itself rather than the preview bitmap. The normalized rect therefore applies at the file's
    // own resolution.
    fun apply() {
        if (busy || workingBitmap == null) return
        triggerHaptic()
        if (!hasChanges) {
            onDismiss()
            return
        }
        failed = false
        exporting = true
        val targetTurns = quarterTurns
        val targetRect = cropRect
        scope.launch {
            val output = PhotoCropExporter.exportCroppedJpegBytes(
                sourceFile = sourceFile,
                quarterTurns = targetTurns,
                cropRect = targetRect
            )
            // Cleared before the callback, so the sheet is no longer busy when `onApplied` runs or
            // when the failure caption appears.
            exporting = false
            if (output != null) {
                onApplied(output)
            } else {
                failed = true
            }
        }
    }

    // Top to bottom: the header bar, the editor area taking all leftover height, a hairline
    // divider and the toolbar with aspect chips and actions.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PhotoCropBackdropColor)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // Disabled only while exporting, which matches the Back handler; cancelling during a
            // rotation or load is still allowed.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterStart),
                enabled = !exporting
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = CropIvoryMuted
                    )
                    Text(
                        text = stringResource(R.string.action_cancel),
                        style = typography.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
                        color = CropIvoryColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }

            Text(
                text = stringResource(R.string.title_photo_crop),
                style = typography.sectionTitle,
                color = CropIvoryColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center)
            )

            // While exporting, the label is replaced by a small spinner, so the button keeps its
            // place but shows progress.
            Button(
                onClick = { apply() },
                enabled = !busy && bitmap != null,
                shape = CircleShape,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .height(34.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 7.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.onAccent,
                    disabledContainerColor = colors.accent.copy(alpha = 0.42f),
                    disabledContentColor = colors.onAccent.copy(alpha = 0.65f)
                )
            ) {
                if (exporting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(15.dp),
                        strokeWidth = 2.dp,
                        color = colors.onAccent
                    )
                } else {
                    Text(
                        text = stringResource(R.string.action_apply_crop),
                        style = typography.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }
        }

        // Records the measured pixel size, which the fitted image rect needs in order to line the
        // Canvas up with the Image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { containerSize = it },
            contentAlignment = Alignment.Center
        ) {
            // Three cases: still decoding shows a spinner, a decoded bitmap shows the editor, and
            // a finished load with no bitmap shows the failure text.
            when {
                loading -> {
                    CircularProgressIndicator(color = colors.accent)
                }

                bitmap != null && bitmapImage != null -> {
                    // The same padding feeds both the Image modifier and `computeCropFittedRect`.
                    // Both fit the bitmap the same way inside the padded area, so the Canvas
                    // overlay lands exactly on the drawn pixels. Changing one without the other
                    // misaligns the frame.
                    val basePadding = 22.dp
                    val basePaddingPx = with(density) { basePadding.toPx() }
                    // The corner grab radius is slightly larger than the edge tolerance, so near a
                    // corner the corner wins.
                    val cornerHitRadiusPx = with(density) { 24.dp.toPx() }
                    val edgeHitTolerancePx = with(density) { 22.dp.toPx() }
                    // Recomputed when a rotation swaps the bitmap's width and height or the
                    // container resizes.
                    val imageRect = remember(containerSize, bitmap.width, bitmap.height, basePaddingPx) {
                        computeCropFittedRect(
                            containerW = containerSize.width.toFloat(),
                            containerH = containerSize.height.toFloat(),
                            padding = basePaddingPx,
                            imgW = bitmap.width.toFloat(),
                            imgH = bitmap.height.toFloat()
                        )
                    }

                    Image(
                        bitmap = bitmapImage,
                        contentDescription = stringResource(R.string.title_photo_crop),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(basePadding),
                        contentScale = ContentScale.Fit
                    )

                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(imageRect) {
                                // Before layout the container is zero and the fitted rect is
                                // `Rect.Zero`, so no gesture detector is installed until there is
                                // a real image area.
                                if (imageRect.width <= 1f || imageRect.height <= 1f) return@pointerInput
                                // `onDragStart` stores a target even when it is null, so a drag
                                // that starts on nothing leaves `onDrag` ignoring every later
                                // move.
                                detectDragGestures(
                                    onDragStart = { start: Offset ->
                                        if (latestBusy) return@detectDragGestures
                                        val viewRect = normRectToView(latestCropRect, imageRect)
                                        val target = hitTestCropTarget(
                                            point = start,
                                            cropViewRect = viewRect,
                                            cornerHitRadiusPx = cornerHitRadiusPx,
                                            edgeHitTolerancePx = edgeHitTolerancePx
                                        )
                                        if (target != null) {
                                            // Haptics and error clearing happen only when
                                            // something was actually grabbed.
                                            triggerHaptic()
                                            failed = false
                                        }
                                        activeTarget = target
                                    },
                                    onDragEnd = {
                                        activeTarget = null
                                    },
                                    onDragCancel = {
                                        activeTarget = null
                                    },
                                    onDrag = { change, dragAmount ->
                                        if (latestBusy) return@detectDragGestures
                                        val target = activeTarget ?: return@detectDragGestures
                                        change.consume()
                                        val dxNorm = dragAmount.x / imageRect.width
                                        val dyNorm = dragAmount.y / imageRect.height
                                        cropRect = when (target) {
                                            is PhotoCropDragTarget.Handle -> {
                                                // The lock comes from the current preset each event,
                                                // so the resize follows the ratio of whichever
                                                // preset is selected, measured against the working
                                                // image's aspect.
                                                PhotoCropMath.resizeByHandle(
                                                    rect = latestCropRect,
                                                    handle = target.handle,
                                                    dxNorm = dxNorm,
                                                    dyNorm = dyNorm,
                                                    lockedRatio = latestAspect.targetRatio(latestImageAspect),
                                                    imageAspect = latestImageAspect
                                                )
                                            }

                                            PhotoCropDragTarget.MoveBox -> {
                                                PhotoCropMath.moveRect(
                                                    rect = latestCropRect,
                                                    dxNorm = dxNorm,
                                                    dyNorm = dyNorm
                                                )
                                            }
                                        }
                                    }
                                )
                            }
                    ) {
                        // Draws nothing until layout gives the image a real area, which matches
                        // the gesture guard above.
                        if (imageRect.width <= 1f || imageRect.height <= 1f) return@Canvas
                        val cropViewRect = normRectToView(cropRect, imageRect)

                        // Even-odd fill darkens the image outside the crop rect only.
                        val mask = Path().apply {
                            fillType = PathFillType.EvenOdd
                            addRect(imageRect)
                            addRect(cropViewRect)
                        }
                        // The mask covers only the image rect, so the padding around the image
                        // keeps the plain backdrop.
                        drawPath(path = mask, color = CropMaskColor)

                        val guideStrokeWidth = 0.85.dp.toPx()
                        val guideColor = CropIvoryColor.copy(alpha = gridAlpha)
                        // Two iterations draw the interior thirds lines in each direction. For a
                        // frame left 50, width 300, idx 0 gives x = 150 and idx 1 gives x = 250.
                        repeat(2) { idx ->
                            val x = cropViewRect.left + (cropViewRect.width * ((idx + 1) / 3f))
                            drawLine(guideColor, Offset(x, cropViewRect.top), Offset(x, cropViewRect.bottom), guideStrokeWidth)
                            val y = cropViewRect.top + (cropViewRect.height * ((idx + 1) / 3f))
                            drawLine(guideColor, Offset(cropViewRect.left, y), Offset(cropViewRect.right, y), guideStrokeWidth)
                        }

                        drawRect(
                            color = CropIvoryColor,
                            topLeft = Offset(cropViewRect.left, cropViewRect.top),
                            size = Size(cropViewRect.width, cropViewRect.height),
                            style = Stroke(width = 1.4.dp.toPx())
                        )

                        // Each mark extends this far on each side of the edge midpoint. The length
                        // is capped at 11 dp or 16% of the shorter side, so on a 40 px tall frame
                        // it shrinks to 6.4 px and the marks never swallow the edge.
                        val edgeMarkLen = min(11.dp.toPx(), min(cropViewRect.width, cropViewRect.height) * 0.16f)
                        val edgeMarkStroke = 2.4.dp.toPx()
                        val midX = (cropViewRect.left + cropViewRect.right) * 0.5f
                        val midY = (cropViewRect.top + cropViewRect.bottom) * 0.5f
                        drawLine(CropIvoryColor, Offset(midX - edgeMarkLen, cropViewRect.top), Offset(midX + edgeMarkLen, cropViewRect.top), edgeMarkStroke, cap = StrokeCap.Round)
                        drawLine(CropIvoryColor, Offset(midX - edgeMarkLen, cropViewRect.bottom), Offset(midX + edgeMarkLen, cropViewRect.bottom), edgeMarkStroke, cap = StrokeCap.Round)
                        drawLine(CropIvoryColor, Offset(cropViewRect.left, midY - edgeMarkLen), Offset(cropViewRect.left, midY + edgeMarkLen), edgeMarkStroke, cap = StrokeCap.Round)
                        drawLine(CropIvoryColor, Offset(cropViewRect.right, midY - edgeMarkLen), Offset(cropViewRect.right, midY + edgeMarkLen), edgeMarkStroke, cap = StrokeCap.Round)

                        // The corner brackets follow the same rule with a 22 dp cap or 34% of the
                        // shorter side. Each of the eight pairs below is one arm of one of the
                        // four corners.
                        val markLen = min(22.dp.toPx(), min(cropViewRect.width, cropViewRect.height) * 0.34f)
                        val markStroke = 3.5.dp.toPx()
                        val left = cropViewRect.left
                        val top = cropViewRect.top
                        val right = cropViewRect.right
                        val bottom = cropViewRect.bottom

                        val corners = listOf(
                            Offset(left, top + markLen) to Offset(left, top),
                            Offset(left, top) to Offset(left + markLen, top),
                            Offset(right - markLen, top) to Offset(right, top),
                            Offset(right, top) to Offset(right, top + markLen),
                            Offset(left, bottom - markLen) to Offset(left, bottom),
                            Offset(left, bottom) to Offset(left + markLen, bottom),
                            Offset(right - markLen, bottom) to Offset(right, bottom),
                            Offset(right, bottom) to Offset(right, bottom - markLen)
                        )
                        corners.forEach { (from, to) ->
                            drawLine(CropIvoryColor, from, to, markStroke, cap = StrokeCap.Square)
                        }
                    }

                    // Overlays a small spinner on the image during a rotation or export, on top of
                    // the frame.
                    if (rotating || exporting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(30.dp),
                            strokeWidth = 2.6.dp,
                            color = colors.accent
                        )
                    }
                }

                else -> {
                    // Reached only after loading ends without a bitmap, i.e. the decode returned
                    // null.
                    Text(
                        text = stringResource(R.string.import_failed),
                        style = typography.body,
                        color = CropIvoryMuted
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.White.copy(alpha = 0.08f))
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PhotoCropBackdropColor.copy(alpha = 0.96f))
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only an export failure sets this. Any later rotation, aspect change, reset or
            // successful grab of the frame clears it.
            if (failed) {
                Text(
                    text = stringResource(R.string.import_failed),
                    style = typography.caption,
                    color = colors.accent
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The ratio chips use literal labels, while Free and Original come from string
                // resources.
                val chips = listOf(
                    PhotoCropAspect.FREE to stringResource(R.string.crop_aspect_free),
                    PhotoCropAspect.ORIGINAL to stringResource(R.string.crop_aspect_original),
                    PhotoCropAspect.SQUARE to "1:1",
                    PhotoCropAspect.FOUR_THREE to "4:3"
                )
                chips.forEach { (aspect, label) ->
                    val isActive = selectedAspect == aspect
                    val chipEnabled = !busy && bitmap != null
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (isActive) colors.accent else CropPillBg)
                            .border(
                                width = 0.8.dp,
                                color = if (isActive) colors.accent else CropPillBorder,
                                shape = CircleShape
                            )
                            .clickable(enabled = chipEnabled) { selectAspect(aspect) }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            style = typography.caption.copy(
                                fontSize = 12.sp,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium
                            ),
                            color = if (isActive) colors.onAccent else CropIvoryColor.copy(alpha = 0.88f),
                            maxLines = 1
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reset additionally needs `hasChanges`, so it stays dimmed on an untouched image.
                val actionsEnabled = !busy && bitmap != null

                CropToolbarActionButton(
                    vector = Icons.AutoMirrored.Rounded.RotateLeft,
                    label = stringResource(R.string.action_rotate_left),
                    enabled = actionsEnabled,
                    onClick = { rotateBy(-1) },
                    modifier = Modifier.weight(1f)
                )
                CropToolbarActionButton(
                    vector = Icons.AutoMirrored.Rounded.RotateRight,
                    label = stringResource(R.string.action_rotate_right),
                    enabled = actionsEnabled,
                    onClick = { rotateBy(1) },
                    modifier = Modifier.weight(1f)
                )
                CropToolbarActionButton(
                    vector = Icons.Rounded.RestartAlt,
                    label = stringResource(R.string.action_reset),
                    enabled = actionsEnabled && hasChanges,
                    onClick = { resetAll() },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

val PhotoCropBackdropColor = Color(0xFF17130F)
private val CropIvoryColor = Color(0xFFF6F1E7)
/**
 * Derived from the ivory tone so that muted text shares its hue and differs only in alpha.
 */
private val CropIvoryMuted = CropIvoryColor.copy(alpha = 0.78f)
private val CropMaskColor = Color.Black.copy(alpha = 0.62f)
private val CropPillBg = Color.White.copy(alpha = 0.10f)
private val CropPillBorder = Color.White.copy(alpha = 0.14f)

/**
 * Disabled buttons are dimmed through alpha on the whole row and lose their click handling; the
 * label serves as both the visible text and the icon's content description.
 */
@Composable
private fun CropToolbarActionButton(
    vector: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val typography = ZhengdianTheme.typography
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(CropPillBg)
            .border(width = 0.8.dp, color = CropPillBorder, shape = RoundedCornerShape(14.dp))
            .alpha(if (enabled) 1f else 0.38f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = vector,
            contentDescription = label,
            modifier = Modifier.size(17.dp),
            tint = CropIvoryColor
        )
        Text(
            text = label,
            style = typography.caption.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            ),
            color = CropIvoryColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Reproduces a fit-inside placement within the padded area, centred in the full container.
 * Example: a 1080×1600 container with padding 58 leaves 964×1484; a 4000×3000 image scales by
 * min(0.241, 0.495) = 0.241 to 964×723, placed at left 58, top 438.5.
 */
internal fun computeCropFittedRect(
    containerW: Float,
    containerH: Float,
    padding: Float,
    imgW: Float,
    imgH: Float
): Rect {
    val availW = (containerW - padding * 2f).coerceAtLeast(0f)
    val availH = (containerH - padding * 2f).coerceAtLeast(0f)
    // With no room or an empty image it returns `Rect.Zero`, which the callers treat as "not laid
    // out" and use to skip drawing and gestures.
    if (availW <= 0f || availH <= 0f || imgW <= 0f || imgH <= 0f) return Rect.Zero
    val scale = min(availW / imgW, availH / imgH)
    val drawnW = imgW * scale
    val drawnH = imgH * scale
    val left = (containerW - drawnW) * 0.5f
    val top = (containerH - drawnH) * 0.5f
    return Rect(left, top, left + drawnW, top + drawnH)
}

/**
 * Linear map from fractions to view pixels. With an image rect at left 58, width 964, a crop left
 * of 0.25 lands at 58 + 241 = 299.
 */
private fun normRectToView(rect: NormalizedCropRect, imageRect: Rect): Rect =
    Rect(
        left = imageRect.left + rect.left * imageRect.width,
        top = imageRect.top + rect.top * imageRect.height,
        right = imageRect.left + rect.right * imageRect.width,
        bottom = imageRect.top + rect.bottom * imageRect.height
    )

// Nearest corner within reach wins, then the nearest edge, then moving the whole box.
private fun hitTestCropTarget(
    point: Offset,
    cropViewRect: Rect,
    cornerHitRadiusPx: Float,
    edgeHitTolerancePx: Float
): PhotoCropDragTarget? {
    // Corners are listed in a fixed order, and when two corners are equally near, the earlier one
    // in this list is chosen.
    val cornerCandidates = listOf(
        PhotoCropHandle.TOP_LEFT to Offset(cropViewRect.left, cropViewRect.top),
        PhotoCropHandle.TOP_RIGHT to Offset(cropViewRect.right, cropViewRect.top),
        PhotoCropHandle.BOTTOM_LEFT to Offset(cropViewRect.left, cropViewRect.bottom),
        PhotoCropHandle.BOTTOM_RIGHT to Offset(cropViewRect.right, cropViewRect.bottom)
    )
    // Only the single nearest corner is tested against the radius, and the `return` inside `let`
    // exits the whole function with that handle.
    cornerCandidates
        .minByOrNull { (_, anchor) -> hypot(point.x - anchor.x, point.y - anchor.y) }
        ?.let { (handle, anchor) ->
            if (hypot(point.x - anchor.x, point.y - anchor.y) <= cornerHitRadiusPx) {
                return PhotoCropDragTarget.Handle(handle)
            }
        }

    // The edge bands reach past the frame's ends by the tolerance, so a touch just beyond a
    // corner, outside the corner radius, can still grab an edge.
    val withinVerticalRange =
        point.y in (cropViewRect.top - edgeHitTolerancePx)..(cropViewRect.bottom + edgeHitTolerancePx)
    val withinHorizontalRange =
        point.x in (cropViewRect.left - edgeHitTolerancePx)..(cropViewRect.right + edgeHitTolerancePx)

    // On a frame narrower or shorter than twice the tolerance, both opposite edges can qualify.
    // The smaller distance wins, and ties go to the order LEFT, RIGHT, TOP, BOTTOM.
    val candidates = mutableListOf<Pair<PhotoCropHandle, Float>>()
    if (withinVerticalRange) {
        abs(point.x - cropViewRect.left).let { if (it <= edgeHitTolerancePx) candidates += PhotoCropHandle.LEFT to it }
        abs(point.x - cropViewRect.right).let { if (it <= edgeHitTolerancePx) candidates += PhotoCropHandle.RIGHT to it }
    }
    if (withinHorizontalRange) {
        abs(point.y - cropViewRect.top).let { if (it <= edgeHitTolerancePx) candidates += PhotoCropHandle.TOP to it }
        abs(point.y - cropViewRect.bottom).let { if (it <= edgeHitTolerancePx) candidates += PhotoCropHandle.BOTTOM to it }
    }
    candidates.minByOrNull { it.second }?.let { (handle, _) -> return PhotoCropDragTarget.Handle(handle) }

    // The interior test uses inclusive bounds. A touch outside all bands and outside the frame
    // returns null, and the whole drag is then ignored.
    if (point.x in cropViewRect.left..cropViewRect.right && point.y in cropViewRect.top..cropViewRect.bottom) {
        return PhotoCropDragTarget.MoveBox
    }
    return null
}
