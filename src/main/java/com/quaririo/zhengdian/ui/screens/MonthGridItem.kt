/*
 * Renders one month's grid as a composable lazy-list item: the constructor fixes the month and the
 * shared lookups, and each call inside a LazyItemScope draws MonthGrid with exactly those values.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * One instance per month, each holding its own month while today, the weekday order, the entry map
 * and the callbacks can be shared across instances.
 */
internal class MonthGridItem(
    private val month: YearMonth,
    private val today: LocalDate,
    private val orderedDaysOfWeek: List<DayOfWeek>,
    private val entriesByDate: Map<LocalDate, List<EntryWithPhotos>>,
    private val resolvePhoto: (String) -> File,
    private val onOpenDay: (LocalDate) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(p1: LazyItemScope) {
        // The item scope only becomes the implicit receiver; none of its members are read here.
        with(p1) {
            MonthGrid(
                month = month,
                today = today,
                orderedDaysOfWeek = orderedDaysOfWeek,
                entriesByDate = entriesByDate,
                resolvePhoto = resolvePhoto,
                onOpenDay = onOpenDay,
            )
        }
    }
}
