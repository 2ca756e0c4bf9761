package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap

/**
 * Private, so only this file can create these states or branch on them.
 */
private sealed interface MapSnapshotUiState {
    data object Loading : MapSnapshotUiState
    data class Ready(val bitmap: Bitmap) : MapSnapshotUiState
    data object OfflineFallback : MapSnapshotUiState
}
