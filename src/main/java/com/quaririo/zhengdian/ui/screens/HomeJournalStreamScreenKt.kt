/*
 * Animates the list to a position while raising a shared flag that marks the scroll as
 * programmatic; StreamFocusCollector reads that flag and ignores such scrolls.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState

/** Scrolls to the top, flagging the scroll as programmatic until it ends. */
internal suspend fun scrollToTopProgrammatically(
    listState: androidx.compose.foundation.lazy.LazyListState,
    programmaticScrolling: MutableState<Boolean>,
) {
    programmaticScrolling.value = true
    try {
        listState.animateScrollToItem(0)
    } finally {
        // The finally block clears the flag even when the animation is cancelled or throws, so
        // later user scrolls are not ignored.
        programmaticScrolling.value = false
    }
}

internal suspend fun scrollToItemProgrammatically(
    listState: androidx.compose.foundation.lazy.LazyListState,
    targetIdx: Int,
    programmaticScrolling: MutableState<Boolean>,
) {
    programmaticScrolling.value = true
    try {
        listState.animateScrollToItem(targetIdx)
    } finally {
        programmaticScrolling.value = false
    }
}
