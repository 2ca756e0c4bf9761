package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The me-tab's memory queue and the monthly recap. */
class MemorySlicesTest {
    private val zone = ZoneOffset.UTC

    private fun item(id: String, at: String, store: String? = null) = EntryWithPhotos(
        EntryEntity(
            id = id,
            datetime = LocalDateTime.parse(at).toInstant(zone).toEpochMilli(),
            createdAt = 0,
            updatedAt = 0,
            store = store,
        ),
        listOf(PhotoEntity(id = "$id-p", entryId = id, fileName = "$id.jpg")),
    )

    private val entries = listOf(
        item("a", "2023-03-15T10:00", "甲"),
        item("b", "2024-03-15T09:00", "甲"),
        item("c", "2024-03-15T20:00"),
        item("d", "2025-02-15T12:00", "乙"),
        item("e", "2025-02-03T12:00", "甲"),
        item("f", "2025-02-20T12:00", "乙"),
        item("g", "2025-02-21T12:00", " 甲"),
        item("h", "2025-03-15T08:00", "丙"),
    )

    @Test
    fun queueOfMemoriesForADay() {
        val today = LocalDate.parse("2025-03-15")
        val slices = HarvestEngine.memorySlices(entries, today, zone)
        val byId = entries.associateBy { it.entry.id }
        // On this day: the nearest year, and the later meal of that day.
        assertEquals(MemorySlice.OnThisDay(byId.getValue("c"), 1), slices[0])
        assertEquals(MemorySlice.LastMonthToday(byId.getValue("d")), slices[1])
        assertEquals("monthly_recap:2025-02", slices[2].id)
        assertEquals(MemorySlice.FirstMeal(byId.getValue("a")), slices[3])
        // The throwback is a week-old meal that no other slice shows, and stays put for the day.
        val throwback = slices[4] as MemorySlice.RandomThrowback
        assertTrue(throwback.entry.entry.id in setOf("b", "e", "f", "g"))
        assertEquals(slices, HarvestEngine.memorySlices(entries.reversed(), today, zone))
        assertEquals(5, slices.size)

        // March has a 31st, February has not: no “last month today”, and no memory at all on the first day.
        val endOfMonth = HarvestEngine.memorySlices(entries + item("x", "2025-02-28T12:00"), LocalDate.parse("2025-03-31"), zone)
        assertTrue(endOfMonth.none { it is MemorySlice.LastMonthToday })
        assertEquals(emptyList<MemorySlice>(), HarvestEngine.memorySlices(listOf(item("h", "2025-03-15T08:00")), today, zone))
    }

    @Test
    fun monthlyRecapCountsStoresAndBreaksTies() {
        val recap = HarvestEngine.monthlyRecap(entries, YearMonth.of(2025, 2), zone)!!
        assertEquals(4, recap.mealCount)
        assertEquals(2, recap.storeCount)
        // 甲 and 乙 both have two visits; 甲 was visited last.
        assertEquals("甲", recap.topStoreName)
        assertEquals(2, recap.topStoreVisits)
        assertEquals(listOf("g", "f", "d", "e"), recap.entries.map { it.entry.id })
        assertEquals(listOf("g-p", "f-p", "d-p", "e-p"), recap.previewPhotos.map { it.id })
        assertEquals(null, HarvestEngine.monthlyRecap(entries, YearMonth.of(2025, 1), zone))
    }
}
