package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Sends the captured idx to onRemove on each tap, and suspends while the pointer input runs.
 */
suspend fun PointerInputScope.detectTapToRemove(
    idx: Int,
    onRemove: (Int) -> Unit,
) {
    detectTapGestures(onTap = { onRemove(idx) })
}
