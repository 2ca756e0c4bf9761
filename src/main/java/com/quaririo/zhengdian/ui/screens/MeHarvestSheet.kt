/*
 * Closed set of sheet states: three variants carry the store, memory slice or sticker cluster to
 * show, and three objects stand for full lists.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.MemorySlice
import com.quaririo.zhengdian.domain.StickerCluster
import com.quaririo.zhengdian.domain.StoreSummary

sealed interface MeHarvestSheet {
    data class StoreHistory(val store: StoreSummary) : MeHarvestSheet
    data class MemoryStory(val slice: MemorySlice) : MeHarvestSheet
    data class ClusterSpread(val cluster: StickerCluster) : MeHarvestSheet
    /**
     * Data objects carry no payload, so each is one instance that compares equal to itself.
     */
    data object AllStores : MeHarvestSheet
    data object AllCities : MeHarvestSheet
    data object AllStickers : MeHarvestSheet
}
