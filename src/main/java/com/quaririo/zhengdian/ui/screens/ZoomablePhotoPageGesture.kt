/*
 * Handles one touch sequence on a zoomable photo. It waits for the first finger, cancels any
 * running animation, and reads pointer events until every finger lifts. A pinch rescales the image
 * around the finger centroid through PhotoViewerZoomMath. While zoomed, a one-finger drag pans
 * within the clamped range, or, when it pushes past a horizontal edge, reports an unlock and
 * leaves the events unconsumed so the pager can take them. Scale and offsets are the caller's
 * state objects, written directly here. On release, a scale near 1 snaps back to exactly 1.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job
import kotlin.math.abs

/**
 * 单张图片上的缩放、平移手势。
 */
internal suspend fun AwaitPointerEventScope.zoomablePhotoPageGesture(
    onEdgeUnlockChanged: (Boolean) -> Unit,
    onScaleChanged: (Float) -> Unit,
    activeAnimationJob: MutableState<Job?>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    containerSize: MutableState<IntSize>,
) {
    // Starts even if another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    // Stops any animation job held by the caller before this gesture changes the scale and
    // offsets.
    activeAnimationJob.value?.cancel()
    // Once set, later one-finger frames neither pan nor consume events for the rest of the
    // gesture, unless a pinch resets it.
    var edgeUnlocked = false

    do {
        val event = awaitPointerEvent()
        val pointerCount = event.changes.count { it.pressed }
        if (pointerCount == 0) break

        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        // useCurrent = false takes the centroid from the previous positions, so the anchor is
        // where the fingers were before this frame, while their movement arrives separately as
        // pan.
        val centroid = event.calculateCentroid(useCurrent = false)

        when {
            // A zoom change beyond 0.002 counts as a pinch even with one pressed pointer; a pinch
            // always locks the pager again.
            pointerCount >= 2 || abs(zoom - 1f) > 0.002f -> {
                onEdgeUnlockChanged(false)
                val oldScale = scale.floatValue
                val newScale = PhotoViewerZoomMath.clampScale(oldScale * zoom)
                val (ox, oy) = PhotoViewerZoomMath.computePinchOffset(
                    offsetX.floatValue,
                    offsetY.floatValue,
                    oldScale,
                    newScale,
                    centroid.x,
                    centroid.y,
                    pan.x,
                    pan.y,
                    containerSize.value.width.toFloat(),
                    containerSize.value.height.toFloat(),
                )
                scale.floatValue = newScale
                offsetX.floatValue = ox
                offsetY.floatValue = oy
                onScaleChanged(newScale)
                // Marks the moved changes consumed, so parent handlers such as a pager see the
                // pinch as taken.
                event.changes.forEach { change ->
                    if (change.positionChanged()) change.consume()
                }
                edgeUnlocked = false
            }

            // Runs only when zoomed past 1.02 and not yet unlocked; at near-1 scales no branch
            // matches, so the drag stays unconsumed.
            scale.floatValue > PhotoViewerZoomMath.PAGER_UNLOCK_THRESHOLD && !edgeUnlocked -> {
                val maxXNow = PhotoViewerZoomMath.maxPanX(
                    scale.floatValue,
                    containerSize.value.width.toFloat(),
                )
                if (PhotoViewerZoomMath.isPushingPastHorizontalEdge(
                        offsetX.floatValue,
                        maxXNow,
                        pan.x,
                        pan.y,
                    )
                ) {
                    // The events are not consumed here, so the drag passes on to the pager.
                    onEdgeUnlockChanged(true)
                    edgeUnlocked = true
                } else if (pan != Offset.Zero) {
                    val (ox, oy) = PhotoViewerZoomMath.clampOffset(
                        offsetX.floatValue + pan.x,
                        offsetY.floatValue + pan.y,
                        scale.floatValue,
                        containerSize.value.width.toFloat(),
                        containerSize.value.height.toFloat(),
                    )
                    offsetX.floatValue = ox
                    offsetY.floatValue = oy
                    event.changes.forEach { change ->
                        if (change.positionChanged()) change.consume()
                    }
                }
            }
        }

        if (event.changes.any { it.pressed }) {
            continue
        } else {
            break
        }
    } while (true)

    // A scale of at most 1.02 snaps back to 1 with zero offset, so a tiny leftover zoom cannot
    // keep the pager locked.
    if (scale.floatValue <= PhotoViewerZoomMath.PAGER_UNLOCK_THRESHOLD) {
        scale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
        onScaleChanged(1f)
        onEdgeUnlockChanged(false)
    } else {
        val maxX = PhotoViewerZoomMath.maxPanX(
            scale.floatValue,
            containerSize.value.width.toFloat(),
        )
        // After release, the pager stays unlocked only if the image rests at a horizontal edge,
        // using the same test as isAtEdge.
        onEdgeUnlockChanged(
            maxX <= 0f || abs(offsetX.floatValue) >= maxX - PhotoViewerZoomMath.EDGE_EPSILON_PX,
        )
    }
}
