/*
 * When its effect leaves composition, it empties both the decoded photo cache and the rendered
 * card map, so neither keeps holding bitmaps.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

class ShareCardDisposer(
    private val decodedPhotoCache: MutableMap<String, Bitmap?>,
    private val renderedCards: SnapshotStateMap<String, ImageBitmap>,
) : DisposableEffectResult {
    /**
     * Clears the caller's maps in place, so any references the caller holds stay valid but empty.
     */
    override fun dispose() {
        decodedPhotoCache.clear()
        renderedCards.clear()
    }
}
