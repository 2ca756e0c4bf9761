/*
 * Waits 410 ms, then sets stickerOnTop to true; cancellation during the wait leaves it unchanged.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showStickerOnTop(
    stickerOnTop: MutableState<Boolean>,
) {
    delay(410)
    stickerOnTop.value = true
}
