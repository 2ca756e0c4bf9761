/*
 * Waits 180 ms, then marks the tape as settled; a cancelled wait leaves it unset.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun settleTape(
    tapeSettled: MutableState<Boolean>,
) {
    delay(180)
    tapeSettled.value = true
}
