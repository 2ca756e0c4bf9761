/*
 * Tests the two poster sorters and checks that the public comparator chains reproduce their
 * orders. The month helper turns a day count into epoch milliseconds, and the bento helper
 * defaults to a square 1000×1000 photo that is not a drink.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.domain.CollectionPosterLogic.BentoCandidate
import com.quaririo.zhengdian.domain.CollectionPosterLogic.MonthlySnapshot
import org.junit.Assert.assertEquals
import org.junit.Test

/** The poster sorters: the month's pick and the magazine bento order. */
class CollectionPosterLogicTest {
    /**
     * Day 1 is 86,400,000 ms after the epoch, so a larger day is a later meal.
     */
    private fun month(id: String, day: Long, cutout: Boolean = false, photos: Int = 1, note: Boolean = false) =
        MonthlySnapshot(id, day * 86_400_000L, cutout, photos, note, hasCupSticker = false)

    @Test
    fun monthlySelectionPicksByScoreAndShowsChronologically() {
        val items = listOf(
            month("a", 1),
            month("b", 2, cutout = true),
            month("c", 3, photos = 3),
            month("d", 4, note = true),
            month("e", 5),
        )
        // Best three: b (3), c (2), then d (1); shown oldest first.
        assertEquals(listOf("b", "c", "d"), CollectionPosterLogic.defaultMonthlySelectionIDs(items, limit = 3))
        // Equal scores: the newer wins the last place.
        assertEquals(listOf("b", "e"), CollectionPosterLogic.defaultMonthlySelectionIDs(items.filter { it.id != "c" && it.id != "d" }, limit = 2))
        // A limit of 0 selects nothing, even though items are present.
        assertEquals(emptyList<String>(), CollectionPosterLogic.defaultMonthlySelectionIDs(items, limit = 0))
    }

    @Test
    fun monthlySelectionComparatorsMatchTheSelection() {
        val items = listOf(month("x", 2, note = true), month("y", 1, cutout = true), month("z", 3, note = true))
        // Order is score descending, then datetime descending, then id. y's cutout puts it first.
        // z and x tie on their note, and z (day 3) is newer than x (day 2).
        val order = MonthlySelectionThenByIdComparator(
            MonthlySelectionThenByDatetimeDescendingComparator(MonthlySelectionScoreDescendingComparator<MonthlySnapshot>()),
        )
        assertEquals(listOf("y", "z", "x"), items.sortedWith(order).map { it.id })
    }

    @Test
    fun bentoPutsTheTwoHeroesFirst() {
        fun c(id: String, day: Long, photo: Boolean = true, drink: Boolean = false, w: Int = 1000, h: Int = 1000) =
            BentoCandidate(id, day, photo, isCutout = false, isDrink = drink, imageWidth = w, imageHeight = h)
        val items = listOf(
            c("tall-drink", 1, drink = true, w = 600, h = 1000),
            c("no-photo", 2, photo = false),
            c("wide-meal", 3, w = 1600, h = 900),
            c("square-meal", 4),
        )
        // hero1: newest of the two photo meals that count as wide; hero2: the tall drink.
        assertEquals(listOf("square-meal", "tall-drink", "no-photo", "wide-meal"), CollectionPosterLogic.orderMagazineBentoIDs(items))
        // Hero1's score ties square-meal with wide-meal, and the datetime step puts square-meal
        // (day 4) ahead of wide-meal (day 3).
        val hero1 = MagazineBentoThenByIdComparator(
            MagazineBentoThenByDatetimeDescendingComparator(MagazineBentoHero1ScoreDescendingComparator<BentoCandidate>()),
        )
        assertEquals("square-meal", items.sortedWith(hero1).first().id)
        // The hero2 comparator on its own already ranks the tall drink first.
        assertEquals("tall-drink", items.sortedWith(MagazineBentoHero2ScoreDescendingComparator()).first().id)
    }
}
