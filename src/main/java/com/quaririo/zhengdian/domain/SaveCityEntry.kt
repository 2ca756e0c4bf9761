/*
 * Saves a new entry and chooses the toast to show afterwards. The city grouping runs on
 * Dispatchers.Default: it takes snapshots of the earlier entries' city points without and with the
 * draft's prepared point, and it names a city only when firstCity finds a group for that point.
 * The draft is then copied with the prepared city and passed to the caller's commit. Afterwards
 * HarvestEngine.evaluatePostSaveToast receives the earlier entries, the saved entry and that
 * label.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.map.CityGrouping
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.map.cityPoint

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNewEntry(
    previous: List<EntryWithPhotos>,
    draft: EntryEntity,
    photos: List<PhotoEntity>,
    grouping: CityGrouping,
    locale: Locale,
    localeScripts: Set<Character.UnicodeScript>,
    commit: suspend (EntryEntity, List<PhotoEntity>) -> Unit,
): PostSaveToastEvent {
    // Resolve the draft's city and the label of a newly reached city off the main thread
    val (prepared, city) = withContext(Dispatchers.Default) {
        val cityPoints = previous.map { entryWithPhotos -> entryWithPhotos.entry.cityPoint() }
        val beforeSnapshot = grouping.snapshot(cityPoints)
        val preparedPoint = grouping.prepareNewPoint(cityPoints, draft.cityPoint())
        val afterSnapshot = grouping.snapshot(cityPoints + preparedPoint)
        // When firstCity returns null, no CityPresentation is built and city stays null.
        val groupId = grouping.firstCity(beforeSnapshot, afterSnapshot, preparedPoint.id)
        val city = groupId?.let { CityPresentation(afterSnapshot, locale, localeScripts).localLabel(it) }
        draft.copy(city = preparedPoint.city) to city
    }
    // Commit happens before evaluation, and it saves prepared, not the original draft.
    commit(prepared, photos)
    return HarvestEngine.evaluatePostSaveToast(previous, EntryWithPhotos(prepared, photos), city)
}
