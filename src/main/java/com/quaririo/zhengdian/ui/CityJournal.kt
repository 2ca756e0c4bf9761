package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityGroupingSnapshot

/**
 * A read of the entries layer: entries with their photos resolved, plus the city grouping snapshot.
 */
data class CityJournal(
    val entries: List<EntryWithPhotos>,
    val grouping: CityGroupingSnapshot,
)
