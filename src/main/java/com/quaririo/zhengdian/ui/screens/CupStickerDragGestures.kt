/*
 * Turns drag gestures over a displayed image into edits of a four-corner sticker alignment kept in
 * normalized image coordinates. On drag start it picks either the nearest corner within the hit
 * radius or, when the touch lands inside the box, the whole box. It stores that choice in
 * activeHandle, which onDrag reads back to rewrite alignment, and drag end or cancel clear it.
 * Current values are read from latestAlignment and results are written to alignment. Both
 * callbacks do nothing while processing or loading is true.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quaririo.zhengdian.data.cutout.NormPoint
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import kotlin.math.hypot

/**
 * The State parameters are read inside the callbacks at event time, so each gesture sees their
 * values at that moment rather than when detection began.
 */
internal suspend fun PointerInputScope.detectCupStickerDrag(
    imageRect: Rect,
    handleHitRadiusPx: Float,
    triggerHaptic: () -> Unit,
    latestProcessing: State<Boolean>,
    latestLoading: State<Boolean>,
    latestAlignment: State<StickerAlignment>,
    userInteracted: MutableState<Boolean>,
    autoAligned: MutableState<Boolean>,
    flattenErrorVisible: MutableState<Boolean>,
    activeHandle: MutableState<CropDragHandle?>,
    alignment: MutableState<StickerAlignment>
) {
    // Returns without installing any detector when the image is one pixel or less in either
    // dimension, which keeps the later divisions by width and height away from zero.
    if (imageRect.width <= 1f || imageRect.height <= 1f) {
        return
    }

    detectDragGestures(
        onDragStart = { offset ->
            if (latestProcessing.value || latestLoading.value) return@detectDragGestures

            val current = latestAlignment.value
            val handles = listOf(
                CropDragHandle.TOP_LEFT to normToView(current.topLeft, imageRect),
                CropDragHandle.TOP_RIGHT to normToView(current.topRight, imageRect),
                CropDragHandle.BOTTOM_RIGHT to normToView(current.bottomRight, imageRect),
                CropDragHandle.BOTTOM_LEFT to normToView(current.bottomLeft, imageRect)
            )

            // Grab the nearest corner if it is within the hit radius, otherwise move the whole box
            // when the touch lands inside it.
            val nearest = handles.minByOrNull { (_, point) ->
                hypot(offset.x - point.x, offset.y - point.y)
            }
            val localPoint = NormPoint(
                x = (offset.x - imageRect.left) / imageRect.width,
                y = (offset.y - imageRect.top) / imageRect.height
            )

            val selected = when {
                // Corners take priority over a box move: with a 48 px radius, a touch 30 px from a
                // corner grabs that corner even if it is also inside the box.
                nearest != null && hypot(
                    offset.x - nearest.second.x,
                    offset.y - nearest.second.y
                ) <= handleHitRadiusPx -> {
                    // Either grab marks the alignment as user-edited, clears the auto-aligned flag
                    // and hides the flatten error before the drag proceeds.
                    triggerHaptic()
                    userInteracted.value = true
                    autoAligned.value = false
                    flattenErrorVisible.value = false
                    nearest.first
                }

                // For example, a touch at x 150 on a rect with left 100 and width 200 gives a
                // localPoint x of 0.25.
                current.containsPoint(localPoint) -> {
                    triggerHaptic()
                    userInteracted.value = true
                    autoAligned.value = false
                    flattenErrorVisible.value = false
                    CropDragHandle.MOVE_BOX
                }

                else -> null
            }

            activeHandle.value = selected
        },
        onDragEnd = { activeHandle.value = null },
        onDragCancel = { activeHandle.value = null },
        onDrag = { change, dragAmount ->
            if (latestProcessing.value || latestLoading.value) return@detectDragGestures

            val handle = activeHandle.value ?: return@detectDragGestures
            change.consume()

            val current = latestAlignment.value
            val corner = handle.toStickerCorner()
            if (corner != null) {
                // A corner follows the finger's absolute position, converted to normalized
                // coordinates, rather than summing deltas.
                val point = NormPoint(
                    x = (change.position.x - imageRect.left) / imageRect.width,
                    y = (change.position.y - imageRect.top) / imageRect.height
                )
                alignment.value = current.movingCorner(corner, point)
            } else if (handle == CropDragHandle.MOVE_BOX) {
                // A box move scales each event's delta by the image size, so 20 px on a 400
                // px-wide image gives an x shift of 0.05.
                alignment.value = current.translated(
                    dragAmount.x / imageRect.width,
                    dragAmount.y / imageRect.height
                )
            }
        }
    )
}
