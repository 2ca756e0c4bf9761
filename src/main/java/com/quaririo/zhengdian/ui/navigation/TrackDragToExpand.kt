/*
 * Tracks one pointer from press to release, consuming its vertical moves. When the pointer is
 * released with enough net upward travel, it asks the session to expand the form.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import com.quaririo.zhengdian.ui.AddEntrySession

import kotlin.ranges.coerceAtLeast

/**
 * 跟踪一次按下的手指：累计向上拖动距离，抬起时若达到 [threshold] 则展开录入表单。
 */
internal suspend fun AwaitPointerEventScope.trackDragToExpand(
    threshold: Float,
    session: AddEntrySession
) {
    // Setting requireUnconsumed to false lets a press that a child has already consumed still
    // start tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    var upward = 0f
    while (true) {
        // The Initial pass sees each move before child handlers do, and an event without this
        // pointer ends tracking.
        val pointer = awaitPointerEvent(PointerEventPass.Initial)
            .changes
            .firstOrNull { it.id == down.id } ?: return
        val dy = pointer.position.y - pointer.previousPosition.y
        when {
            upward == 0f && dy > 0f -> return // 一开始就向下移动时不处理这次手势。
            dy != 0f -> {
                // Downward moves subtract from the upward total, which never drops below zero:
                // moving up 20px gives 20, then moving down 30px gives 0.
                upward = (upward - dy).coerceAtLeast(0f)
                pointer.consume()
            }
        }
        if (!pointer.pressed && upward >= threshold) session.expandForm()
        if (!pointer.pressed) return
    }
}
