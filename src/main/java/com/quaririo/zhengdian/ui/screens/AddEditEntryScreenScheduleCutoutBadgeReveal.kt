/*
 * After a fixed 460 ms pause, marks a draft's cutout badge as settled by adding its id once; an id
 * already present is not added again.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

internal suspend fun scheduleCutoutBadgeReveal(
    settledCutoutBadgeDraftIds: SnapshotStateList<String>,
    draftId: String
) {
    delay(460L)
    if (!settledCutoutBadgeDraftIds.contains(draftId)) {
        settledCutoutBadgeDraftIds.add(draftId)
    }
}
