/*
 * After 240 ms, marks the adjust control as revealed; if cancelled during the wait, the flag stays
 * unchanged.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun revealAdjust(
    adjustRevealed: MutableState<Boolean>,
) {
    delay(240)
    adjustRevealed.value = true
}
