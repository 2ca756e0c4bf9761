/*
 * Carries one store's name, optional city label, entries, top dishes and optional note, and
 * derives visit figures from the entries.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

data class CollectionPosterStorePayload(
    val storeName: String,
    val cityLabel: String?,
    val entries: List<EntryWithPhotos>,
    val topDishes: List<StoreDishDigest>,
    val representativeNote: String?,
) {
    val visitCount: Int get() = entries.size
    /**
     * These come from the first and last list items, so they are the earliest and latest only if
     * entries are sorted by datetime ascending; both are null when entries is empty.
     */
    val firstMillis: Long? get() = entries.firstOrNull()?.entry?.datetime
    val latestMillis: Long? get() = entries.lastOrNull()?.entry?.datetime
}
