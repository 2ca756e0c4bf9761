/*
 * Holds the computed summary, stores, sticker clusters, stickers and cup pocket data in one value;
 * being a data class, it supports field-wise equality and copy.
 */
package com.quaririo.zhengdian.domain

data class HarvestSnapshot(
    val ticketSummary: TicketSummary,
    val memorySlices: List<MemorySlice>,
    val allStores: List<StoreSummary>,
    val regularStores: List<StoreSummary>,
    val homeRegularStores: List<StoreSummary>,
    val cityClusters: List<StickerCluster>,
    val flavorClusters: List<StickerCluster>,
    val allStickers: List<StickerPhotoItem>,
    val cupPocket: CupPocketSummary,
)
