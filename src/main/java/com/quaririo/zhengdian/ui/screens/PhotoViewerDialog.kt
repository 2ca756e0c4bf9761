/*
 * Shows one full-screen overlay at a time: a swipeable photo gallery, a single zoomable sticker,
 * or a photo crop sheet, all driven by a shared FullscreenViewerController. FullscreenViewerHost
 * reads the controller's isShowing and activePayload. It keeps the last payload so the fade-out
 * can still draw it, switches the system bar icons to light while open, swallows stray touches,
 * and picks the overlay from the payload's type. PhotoViewerDialog draws nothing itself: while it
 * is in composition it hands its photos to the controller. The gallery gives each page a
 * ZoomablePhotoPage, which reports its zoom and edge state upward so the pager can turn swiping on
 * or off.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Static local: replacing the provided controller recomposes the whole subtree under the provider,
 * not just the readers. PhotoViewerDialog and the host only work together when both see the same
 * controller instance.
 */
val LocalFullscreenViewerController = staticCompositionLocalOf { FullscreenViewerController() }

/**
 * Must sit above the app content, since it fills the screen and draws over it. Call order for the
 * other overlays: the controller's show call sets activePayload and isShowing, and dismiss clears
 * them; this host only reacts to that state.
 */
@Composable
fun FullscreenViewerHost(
    controller: FullscreenViewerController,
    modifier: Modifier = Modifier,
) {
    // This one flag gates the back handler, the system bar effect and the AnimatedVisibility, so
    // all three switch together.
    val isShowing = controller.isShowing
    val isDark = ZhengdianTheme.isDark
    val view = LocalView.current
    val context = LocalContext.current

    // 在打开与退出动画中都保留最后一次内容，避免动画瞬间空白。
    val renderedPayload = remember { mutableStateOf<FullscreenViewerPayload?>(null) }
    // Runs during composition. A new payload replaces the stored one, but a null one (after
    // dismiss) leaves the old payload in place so the exit fade still has content to draw.
    controller.activePayload?.let { renderedPayload.value = it }

    // 预览打开时，状态栏与导航栏统一浅色字体（白色图标），避免系统栏在纯黑背景上看不清。
    if (isShowing) {
        // Back is intercepted only while the viewer is showing; otherwise it goes to whatever
        // handler sits below.
        BackHandler(enabled = true) { controller.dismiss() }

        // Keyed on isDark as well, so a theme change while open disposes and restarts the effect:
        // the restore writes the new theme's values, then light icons are applied again.
        DisposableEffect(view, context, isDark) {
            // The view's own context is tried first, with LocalContext as a fallback; either may
            // be a ContextWrapper, which findActivity unwraps.
            val activity = view.context.findActivity() ?: context.findActivity()
            val window = activity?.window
            val controllerCompat = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
            // The posted runnable can run after onDispose has restored the theme icons; this flag
            // makes it a no-op then, so it cannot undo the restore.
            var disposed = false
            fun applyLightIconsOnBlack() {
                if (disposed) return
                controllerCompat?.let {
                    it.isAppearanceLightStatusBars = false
                    it.isAppearanceLightNavigationBars = false
                }
            }
            applyLightIconsOnBlack()
            // Applies the light icons again on a later pass of the UI thread, so the black overlay
            // keeps light icons even if other code changes the bar appearance during the same
            // pass.
            window?.decorView?.post { applyLightIconsOnBlack() }
            onDispose {
                disposed = true
                controllerCompat?.let {
                    // Restore follows the theme: light theme (isDark false) sets light-appearance
                    // bars, meaning dark icons; dark theme keeps light icons.
                    it.isAppearanceLightStatusBars = !isDark
                    it.isAppearanceLightNavigationBars = !isDark
                }
            }
        }
    }

    // Fade in over 180 ms and out over 160 ms. While fading out, the content below still reads
    // renderedPayload, not activePayload.
    AnimatedVisibility(
        visible = isShowing,
        modifier = modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(durationMillis = 180)),
        exit = fadeOut(animationSpec = tween(durationMillis = 160)),
    ) {
        // This effect is disposed only when the exit animation finishes and the content leaves
        // composition. The stored payload is cleared then, unless the controller was shown again,
        // so stale content is not kept.
        DisposableEffect(Unit) {
            onDispose {
                if (!controller.isShowing) {
                    renderedPayload.value = null
                }
            }
        }
        // Nothing is drawn until a payload has been recorded at least once.
        val payload = renderedPayload.value ?: return@AnimatedVisibility
        // The crop sheet gets its own backdrop color; the gallery and the sticker viewer use plain
        // black.
        val selectionCropBackdrop = payload is FullscreenViewerPayload.PhotoCrop
        val overlayBackground = if (selectionCropBackdrop) PhotoCropBackdropColor else Color.Black
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(overlayBackground)
                // 预览态吞掉所有指针事件，避免手势穿透到底层页面。
                // 在 Final 阶段消费，不影响预览内部子组件的手势处理。
                .pointerInput(Unit) {
                    // Loops until every pointer is lifted, consuming each change so no part of a
                    // gesture reaches the screen below.
                    awaitEachGesture {
                        do {
                            val event = awaitPointerEvent(pass = PointerEventPass.Final)
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // A new payload object resets all remembered state inside the overlay, such as pager
            // position and zoom, instead of reusing the previous viewer's state.
            key(payload) {
                // The when covers the three payload types. The sticker and crop callbacks dismiss
                // first and only then call the payload's own handler, so that handler runs after
                // the viewer has started closing.
                when (payload) {
                    is FullscreenViewerPayload.Gallery -> PhotoViewerOverlay(
                        photoFiles = payload.photoFiles,
                        initialIndex = payload.initialIndex,
                        captions = payload.captions,
                        onDismiss = controller::dismiss,
                    )

                    is FullscreenViewerPayload.Sticker -> StickerFullscreenViewerOverlay(
                        stickerFile = payload.stickerFile,
                        canRecrop = payload.canRecrop,
                        onRecrop = {
                            controller.dismiss()
                            payload.onRecrop()
                        },
                        onDismiss = controller::dismiss,
                    )

                    is FullscreenViewerPayload.PhotoCrop -> PhotoCropperSheet(
                        sourceFile = payload.sourceFile,
                        onDismiss = controller::dismiss,
                        onApplied = { bytes ->
                            controller.dismiss()
                            payload.onApplied(bytes)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Drives the shared host from a plain composable call: the viewer stays open while this call is in
 * composition, and leaving composition closes it if its payload is still the active one.
 */
@Composable
fun PhotoViewerDialog(
    photoFiles: List<File>,
    initialIndex: Int = 0,
    captions: List<String> = emptyList(),
    onDismiss: () -> Unit,
) {
    val controller = LocalFullscreenViewerController.current
    // If any key changes, the old effect is disposed first, dismissing its own payload. Then the
    // new photos are shown, so the viewer is re-registered rather than stacked.
    DisposableEffect(controller, photoFiles, initialIndex, captions, onDismiss) {
        // showPhotos returns the payload it made active, and it is kept here for the identity
        // check on dispose.
        val token = controller.showPhotos(
            photoFiles = photoFiles,
            initialIndex = initialIndex,
            captions = captions,
            onDismiss = onDismiss,
        )
        onDispose {
            // Reference identity: if another caller has since shown a different payload, this
            // dispose leaves it open instead of closing someone else's viewer.
            if (controller.activePayload === token) {
                controller.dismiss()
            }
        }
    }
}

/**
 * The gallery body: a horizontal pager of zoomable pages, a row of page dots and a close button.
 * Empty input shows a placeholder that dismisses on tap.
 */
@Composable
fun PhotoViewerOverlay(
    photoFiles: List<File>,
    initialIndex: Int = 0,
    captions: List<String> = emptyList(),
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamps the start page into range, e.g. 5 files with initialIndex 9 gives 4, and -1 gives 0.
    // The empty check is needed because coerceIn(0, -1) would throw for an empty list.
    val safeInitial = if (photoFiles.isEmpty()) 0 else initialIndex.coerceIn(0, photoFiles.lastIndex)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Empty list: any tap on the placeholder dismisses, since there is nothing to page or
        // zoom.
        if (photoFiles.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Photo,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.White.copy(alpha = 0.45f),
                )
            }
        } else {
            // pageCount is a lambda, so the pager always reads the size of the current list.
            val pagerState = rememberPagerState(
                initialPage = safeInitial,
                pageCount = { photoFiles.size },
            )
            // Holds the zoom and edge state of the current page only; the pager's swipe toggle is
            // computed from these two values.
            val currentPageScale = remember { mutableFloatStateOf(1f) }
            val currentPageEdgeUnlocked = remember { mutableStateOf(false) }
            // On a page change both values go back to defaults, matching the new page, which
            // starts unzoomed because ZoomablePhotoPage resets any page that is not current.
            LaunchedEffect(pagerState.currentPage) {
                currentPageScale.floatValue = 1f
                currentPageEdgeUnlocked.value = false
            }
            // Recomputed on every recomposition from the two states above, so a pinch on the
            // current page can lock or unlock swiping right away.
            val shouldEnablePagerScroll = PhotoViewerZoomMath.shouldEnablePagerScroll(
                currentScale = currentPageScale.floatValue,
                edgeUnlocked = currentPageEdgeUnlocked.value,
            )

            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                pageSpacing = 16.dp,
                userScrollEnabled = shouldEnablePagerScroll,
            ) { page ->
                val isCurrentPage = page == pagerState.currentPage
                // The caption is the given text for that page; a missing or blank entry uses a
                // formatted index string with 1-based numbering, e.g. page 0 passes 1.
                ZoomablePhotoPage(
                    file = photoFiles[page],
                    caption = captions.getOrNull(page)?.takeIf { it.isNotBlank() } ?: stringResource(R.string.photo_index_fmt, page + 1),
                    isCurrentPage = isCurrentPage,
                    onScaleChanged = { scale ->
                        if (page == pagerState.currentPage) {
                            // The pager also composes neighboring pages. Without this check, a
                            // neighbor reporting its own scale could overwrite the current page's
                            // value and wrongly lock or unlock swiping.
                            currentPageScale.floatValue = scale
                        }
                    },
                    onEdgeUnlockChanged = { unlocked ->
                        if (page == pagerState.currentPage) {
                            currentPageEdgeUnlocked.value = unlocked
                        }
                    },
                    onSingleTapAt1x = onDismiss,
                )
            }

            // Dots are drawn only when there is more than one photo.
            if (photoFiles.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One dot per file: the current page is solid white and the others are white
                    // at 35% alpha.
                    photoFiles.indices.forEach { index ->
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(
                                    if (index == pagerState.currentPage) {
                                        Color.White
                                    } else {
                                        Color.White.copy(alpha = 0.35f)
                                    },
                                ),
                        )
                    }
                }
            }
        }

        // Declared after the pager, so it draws above the photos and gets taps before the pages
        // under it.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f)),
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
                tint = Color.White,
            )
        }
    }
}

/**
 * Shows a single sticker with tap, double-tap and pinch zoom handled in place, plus an optional
 * manual-crop button shown when canRecrop is true.
 */
@Composable
fun StickerFullscreenViewerOverlay(
    stickerFile: File,
    canRecrop: Boolean,
    onRecrop: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val typography = ZhengdianTheme.typography
    // Measured size of the overlay; the zoom math takes it as the container width and height.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on stickerFile, so showing another file starts at 1x with no offset.
    var scale by remember(stickerFile) { mutableFloatStateOf(1f) }
    var offsetX by remember(stickerFile) { mutableFloatStateOf(0f) }
    var offsetY by remember(stickerFile) { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { containerSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(stickerFile) {
                    // Tap dismisses only at about 1x (scale at most 1.02), so a tap on a zoomed
                    // sticker does not close it. Double-tap sets the computed target at once,
                    // without the animation the gallery pages use.
                    detectTapGestures(
                        onTap = {
                            if (scale <= 1.02f) {
                                onDismiss()
                            }
                        },
                        onDoubleTap = { tapOffset ->
                            val (targetScale, targetOffsetX, targetOffsetY) = PhotoViewerZoomMath.computeDoubleTapTarget(
                                currentScale = scale,
                                tapX = tapOffset.x,
                                tapY = tapOffset.y,
                                containerWidth = containerSize.width.toFloat(),
                                containerHeight = containerSize.height.toFloat(),
                            )
                            scale = targetScale
                            offsetX = targetOffsetX
                            offsetY = targetOffsetY
                        },
                    )
                }
                .pointerInput(stickerFile) {
                    // Rotation is ignored; each event applies zoom and pan together from the
                    // centroid.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val newScale = PhotoViewerZoomMath.clampScale(scale * zoom)
                        // The new offset depends on the old scale, the clamped new scale and the
                        // pinch centroid, so scale must be clamped before this call.
                        val (pannedOffsetX, pannedOffsetY) = PhotoViewerZoomMath.computePinchOffset(
                            oldOffsetX = offsetX,
                            oldOffsetY = offsetY,
                            oldScale = scale,
                            newScale = newScale,
                            centroidX = centroid.x,
                            centroidY = centroid.y,
                            panX = pan.x,
                            panY = pan.y,
                            containerWidth = containerSize.width.toFloat(),
                            containerHeight = containerSize.height.toFloat(),
                        )
                        scale = newScale
                        offsetX = pannedOffsetX
                        offsetY = pannedOffsetY
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Padded 16 dp sideways and 48 dp vertically, then fitted. graphicsLayer scales around
            // the layer's center by default and then translates by the offsets.
            AsyncImage(
                model = stickerFile,
                contentDescription = stringResource(R.string.label_sticker_photo),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 48.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offsetX
                        translationY = offsetY
                    },
                contentScale = ContentScale.Fit,
            )
        }

        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f)),
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
                tint = Color.White,
            )
        }

        // The crop pill is shown only when recropping is allowed; its click calls onRecrop, which
        // the host wraps to dismiss first.
        if (canRecrop) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.58f))
                    .border(
                        width = 0.8.dp,
                        color = Color.White.copy(alpha = 0.22f),
                        shape = CircleShape,
                    )
                    .clickable(onClick = onRecrop)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Crop,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
                Text(
                    text = stringResource(R.string.action_manual_crop),
                    color = Color.White,
                    style = typography.body.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/**
 * One gallery page. It owns its zoom and offset, animates double-tap zoom, and handles pinch and
 * pan in a custom pointer loop. It reports scale and whether the drag reached an edge, so the
 * pager knows when to take over.
 */
@Composable
private fun ZoomablePhotoPage(
    file: File?,
    caption: String,
    isCurrentPage: Boolean,
    onScaleChanged: (Float) -> Unit,
    onEdgeUnlockChanged: (Boolean) -> Unit,
    onSingleTapAt1x: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // The zoom math takes this as the page's container size; it stays zero until the first layout.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Kept so that a new gesture, a page change or another double-tap can cancel a running zoom
    // animation before changing scale.
    var activeAnimationJob by remember { mutableStateOf<Job?>(null) }

    // Runs again each time isCurrentPage changes. A page that stops being current cancels its
    // animation and returns to 1x, so it is unzoomed when swiped back to.
    LaunchedEffect(isCurrentPage) {
        if (!isCurrentPage) {
            activeAnimationJob?.cancel()
            scale = 1f
            offsetX = 0f
            offsetY = 0f
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { containerSize = it }
            .pointerInput(Unit) {
                // Tap dismisses only at about 1x (scale at most 1.02). Double-tap tells the parent
                // that edge unlock is off, saves the start values, then animates toward the
                // computed target.
                detectTapGestures(
                    onTap = {
                        if (scale <= 1.02f) onSingleTapAt1x()
                    },
                    onDoubleTap = { tapOffset ->
                        val (targetScale, targetOffsetX, targetOffsetY) = PhotoViewerZoomMath.computeDoubleTapTarget(
                            currentScale = scale,
                            tapX = tapOffset.x,
                            tapY = tapOffset.y,
                            containerWidth = containerSize.width.toFloat(),
                            containerHeight = containerSize.height.toFloat(),
                        )
                        activeAnimationJob?.cancel()
                        onEdgeUnlockChanged(false)
                        val startScale = scale
                        val startOffsetX = offsetX
                        val startOffsetY = offsetY
                        activeAnimationJob = coroutineScope.launch {
                            // Animates a 0 to 1 progress with animate's default spring. Each frame
                            // blends start and target linearly, e.g. start scale 1, target 3,
                            // progress 0.5 gives scale 2.
                            animate(
                                initialValue = 0f,
                                targetValue = 1f,
                            ) { progress, _ ->
                                scale = startScale + (targetScale - startScale) * progress
                                offsetX = startOffsetX + (targetOffsetX - startOffsetX) * progress
                                offsetY = startOffsetY + (targetOffsetY - startOffsetY) * progress
                                onScaleChanged(scale)
                            }
                            // Reached only when the animation finishes without cancellation. It
                            // snaps to the exact targets and reports them, so the parent ends up
                            // with the final scale.
                            scale = targetScale
                            offsetX = targetOffsetX
                            offsetY = targetOffsetY
                            onScaleChanged(scale)
                            onEdgeUnlockChanged(false)
                        }
                    },
                )
            }
            .pointerInput(Unit) {
                // Custom loop instead of detectTransformGestures, so it can choose per event
                // whether to consume moves or leave them for the pager.
                awaitEachGesture {
                    // requireUnconsumed is false, so a down already consumed by the tap detector
                    // above still starts this gesture.
                    awaitFirstDown(requireUnconsumed = false)
                    // Reset for each gesture: once the drag reaches an edge, the rest of the
                    // gesture stays unlocked.
                    var edgeUnlocked = false
                    do {
                        val event = awaitPointerEvent()
                        val pressedCount = event.changes.count { it.pressed }
                        // Handled when two or more fingers are down, or one finger while zoomed
                        // past 1.02. A one-finger drag at 1x is left for the pager.
                        val isTwoFingerGesture = pressedCount >= 2 || scale > 1.02f
                        // In a do-while, continue jumps to the condition, so the loop still ends
                        // when all pointers lift.
                        if (!isTwoFingerGesture) continue

                        // A pinch stops any running double-tap animation, which would otherwise
                        // overwrite scale on its next frame.
                        activeAnimationJob?.cancel()
                        val beforeScale = scale
                        // Scales by this event's zoom ratio, e.g. scale 2 with fingers spreading
                        // by 1.5 gives 3 before clamping.
                        val nextScale = PhotoViewerZoomMath.clampScale(beforeScale * event.calculateZoom())
                        val centroid = event.calculateCentroid()
                        val pan = event.calculatePan()
                        val (pannedOffsetX, pannedOffsetY) = PhotoViewerZoomMath.computePinchOffset(
                            oldOffsetX = offsetX,
                            oldOffsetY = offsetY,
                            oldScale = beforeScale,
                            newScale = nextScale,
                            centroidX = centroid.x,
                            centroidY = centroid.y,
                            panX = pan.x,
                            panY = pan.y,
                            containerWidth = containerSize.width.toFloat(),
                            containerHeight = containerSize.height.toFloat(),
                        )

                        scale = nextScale
                        offsetX = pannedOffsetX
                        offsetY = pannedOffsetY
                        onScaleChanged(scale)

                        // Back at about 1x: the unlock is cleared and moves are not consumed, so a
                        // one-finger drag can page again.
                        if (scale <= 1.02f) {
                            edgeUnlocked = false
                            onEdgeUnlockChanged(false)
                            continue
                        }

                        // The edge test is skipped once unlocked, so a small move back inside the
                        // bounds does not lock the pager again mid-gesture.
                        if (!edgeUnlocked) {
                            edgeUnlocked = PhotoViewerZoomMath.isAtEdge(
                                offsetX = offsetX,
                                containerWidth = containerSize.width.toFloat(),
                                scale = scale,
                            )
                            // Reported on each test, so the parent's swipe toggle follows the
                            // result.
                            onEdgeUnlockChanged(edgeUnlocked)
                        }

                        // When unlocked, the events are left unconsumed so the pager can take the
                        // drag and turn the page.
                        if (edgeUnlocked) continue

                        // Only changes that moved are consumed. This keeps the pager from
                        // scrolling while panning a zoomed photo; changes that did not move are
                        // left alone.
                        event.changes.forEach { change ->
                            if (change.position != change.previousPosition) {
                                change.consume()
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // A null or missing file shows a placeholder icon, and the caption is still given as its
        // content description.
        if (file != null && file.exists()) {
            AsyncImage(
                model = file,
                contentDescription = caption,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offsetX
                        translationY = offsetY
                    },
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.Photo,
                contentDescription = caption,
                modifier = Modifier.size(48.dp),
                tint = Color.White.copy(alpha = 0.45f),
            )
        }
    }
}

/**
 * Walks the ContextWrapper chain to the first Activity; returns null if the chain ends without
 * one. tailrec turns the recursion into a loop.
 */
private tailrec fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
