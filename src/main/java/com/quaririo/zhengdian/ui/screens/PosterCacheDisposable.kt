/*
 * Empties three decoded-image caches and the map of rendered posters when the owning
 * DisposableEffect is disposed. The caller passes in the map instances, so its own maps are
 * cleared, not replaced.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.ConcurrentHashMap

class PosterCacheDisposable(
    private val decodedDishByEntry: ConcurrentHashMap<*, *>,
    private val decodedDishByPhoto: ConcurrentHashMap<*, *>,
    private val decodedCupStickers: ConcurrentHashMap<*, *>,
    private val renderedPosters: SnapshotStateMap<*, *>,
) : DisposableEffectResult {
    override fun dispose() {
        // 面板离开组合时释放解码缓存与已渲染的海报。
        decodedDishByEntry.clear()
        decodedDishByPhoto.clear()
        decodedCupStickers.clear()
        // renderedPosters is a snapshot map, so clearing it also notifies any composables that
        // read it.
        renderedPosters.clear()
    }
}
