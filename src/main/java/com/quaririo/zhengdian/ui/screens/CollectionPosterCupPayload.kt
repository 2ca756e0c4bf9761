/*
 * Holds poster inputs together: entries, an optional brand filter, cup-wall stats, and an id-keyed
 * map of entries.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterLogic

data class CollectionPosterCupPayload(
    val entries: List<EntryWithPhotos>,
    val brandFilter: String?,
    val stats: CollectionPosterLogic.CupWallStats,
    val entriesById: Map<String, EntryWithPhotos>,
)
