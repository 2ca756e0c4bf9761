package com.quaririo.zhengdian.ui.screens

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event in the final pass so nothing reaches the content beneath.
suspend fun PointerInputScope.consumeAllPointerEvents() {
    awaitPointerEventScope {
        // Never returns; the loop ends only when the enclosing pointer input coroutine is
        // cancelled.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            event.changes.forEach { change ->
                change.consume()
            }
        }
    }
}
