/*
 * Drives saveNewEntry the way a save from the view model does, always against the same single
 * earlier Beijing entry, and checks two results: the city written onto the committed entity and
 * the post-save toast event that comes back. The save helper builds a draft, attaches one photo
 * and records what the commit callback receives. Each assertion therefore sees the entity as it
 * was committed, not the draft that was passed in.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.map.CityGrouping
import com.quaririo.zhengdian.data.map.OfflineCityCatalog
import com.quaririo.zhengdian.data.map.androidCityNames
import com.quaririo.zhengdian.data.map.cityScripts
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Saving a new entry as the view model does it: city named at save time, then the harvest toast. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SaveCityEntryTest {
    /**
     * City lookups combine the offline catalog, loaded through the Robolectric application
     * context, with androidCityNames; the expected names below come from that pair.
     */
    private val grouping = CityGrouping(OfflineCityCatalog.load(RuntimeEnvironment.getApplication()), androidCityNames)
    private val locale = Locale.SIMPLIFIED_CHINESE

    private fun entry(id: String, lat: Double, lon: Double, store: String?, city: String? = null) =
        EntryEntity(id = id, datetime = 0, createdAt = 0, updatedAt = 0, store = store, city = city, latitude = lat, longitude = lon)

    /**
     * The one prior entry stores its city as 北京市, while the catalog's name is 北京. Every save
     * passes this fixed list, not the earlier saves of the test, so n3 counts as the store's
     * second visit.
     */
    private val previous = listOf(EntryWithPhotos(entry("b1", 39.91, 116.40, "老王面馆", city = "北京市"), emptyList()))

    private fun save(draft: EntryEntity): Pair<EntryEntity?, PostSaveToastEvent> = runBlocking {
        var committed: EntryEntity? = null
        val photo = PhotoEntity(id = "${draft.id}-p", entryId = draft.id, fileName = "${draft.id}.jpg")
        // The commit lambda must receive exactly the one photo built here. If it is never called,
        // committed stays null and the returned pair shows it.
        val event = saveNewEntry(previous, draft, listOf(photo), grouping, locale, cityScripts(locale)) { saved, photos ->
            assertEquals(listOf(photo), photos)
            committed = saved
        }
        committed to event
    }

    @Test
    fun newCityKnownCityAndKnownStore() {
        // Hangzhou has no entries yet: the entry is committed with the catalog's name and the toast says so.
        val (hangzhou, firstInCity) = save(entry("n1", 30.28, 120.16, "知味观"))
        assertEquals("杭州", hangzhou?.city)
        assertEquals("杭州", (firstInCity as PostSaveToastEvent.NewCity).city)
        assertEquals("n1-p", firstInCity.previewPhoto?.id)

        // Beijing is known: a new store only counts the meal.
        val (beijing, newStore) = save(entry("n2", 39.90, 116.41, "护国寺小吃"))
        assertEquals("北京", beijing?.city)
        // One earlier entry plus this one gives 2 meals.
        assertEquals(2, (newStore as PostSaveToastEvent.DefaultEntry).totalMeals)

        val (_, again) = save(entry("n3", 39.90, 116.41, "老王面馆"))
        // The store already appears once in previous, so this save makes 2 visits; the expected
        // event reuses the preview photo that was actually returned and the new entry's id.
        assertEquals(PostSaveToastEvent.RegularStore("老王面馆", 2, again.previewPhoto, "n3"), again)
    }
}
