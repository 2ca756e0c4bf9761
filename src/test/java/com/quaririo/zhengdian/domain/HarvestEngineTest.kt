package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import org.junit.Assert.assertEquals
import org.junit.Test

/** The harvest toast's rules below the new city: lit cup numbers and store visits. */
class HarvestEngineTest {
    private fun item(id: String, store: String? = null, code: String? = null, brand: String? = null) = EntryWithPhotos(
        EntryEntity(id = id, datetime = 0, createdAt = 0, updatedAt = 0, store = store, pickupCode = code, pickupBrand = brand),
        listOf(
            PhotoEntity(id = "$id-b", entryId = id, fileName = "$id-b.jpg", order = 1),
            PhotoEntity(id = "$id-a", entryId = id, fileName = "$id-a.jpg", order = 0),
        ),
    )

    private val previous = listOf(item("e1", store = "老王面馆", code = "012"), item("e2", store = " 老王面馆 "), item("e3", code = "A7"))

    @Test
    fun withoutANewCityTheCupCodeThenTheStoreThenTheMealCount() {
        // A window number not lit before lights one more.
        assertEquals(
            PostSaveToastEvent.NewCupCode("#99", 2, PickupBrand.HEYTEA, item("n").coverPhoto, "n"),
            HarvestEngine.evaluatePostSaveToast(previous, item("n", store = "老王面馆", code = "99", brand = "heytea"), null),
        )
        // Code 12 is lit already and the store was visited twice, trimmed alike: third visit.
        assertEquals(
            PostSaveToastEvent.RegularStore("老王面馆", 3, item("n").coverPhoto, "n"),
            HarvestEngine.evaluatePostSaveToast(previous, item("n", store = "老王面馆  ", code = "12"), null),
        )
        // A new store and a code that isn't a window number: just the meal count.
        assertEquals(
            PostSaveToastEvent.DefaultEntry(4, item("n").coverPhoto, "n"),
            HarvestEngine.evaluatePostSaveToast(previous, item("n", store = "新开的店", code = "A7"), null),
        )
    }
}
