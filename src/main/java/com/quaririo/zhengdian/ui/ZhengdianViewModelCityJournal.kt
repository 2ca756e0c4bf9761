/*
 * Pairs the entries, unfiltered, with a city grouping snapshot taken over each entry's city point
 * in list order.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.cityPoint

suspend fun ZhengdianViewModel.buildCityJournal(
    entries: List<EntryWithPhotos>,
): CityJournal {
    val eligibleEntries = entries
    val grouping = cityGrouping.snapshot(entries.map { it.entry.cityPoint() })
    return CityJournal(eligibleEntries, grouping)
}
