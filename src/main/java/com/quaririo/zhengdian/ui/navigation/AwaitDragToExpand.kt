/*
 * Starts drag-to-expand tracking for every gesture in a pointer input block, passing the same
 * session to each one.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.ui.AddEntrySession

/**
 * 对每次手势执行 [trackDragToExpand]，阈值为 32dp。
 */
internal suspend fun PointerInputScope.awaitDragToExpand(
    session: AddEntrySession
) {
    // The threshold is converted to pixels with the current density, so it matches the pixel
    // positions that trackDragToExpand compares.
    val threshold = 32.dp.toPx()
    awaitEachGesture { trackDragToExpand(threshold, session) }
}
