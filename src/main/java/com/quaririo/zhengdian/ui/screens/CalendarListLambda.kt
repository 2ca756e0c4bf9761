/*
 * Turns the calendar list's state into a reusable function object: the constructor holds every
 * value, and each call replays them into calendarListContent on whichever LazyListScope it
 * receives. Because the class implements (LazyListScope) -> Unit, an instance can be passed
 * wherever a lazy list's content lambda is expected.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/** 捕获日历列表所需参数，并在给定的 [LazyListScope] 上转调 [calendarListContent]。*/
class CalendarListLambda(
    private val daysOfWeek: List<DayOfWeek>,
    private val entriesByDate: Map<LocalDate, List<EntryWithPhotos>>,
    private val locale: Locale,
    private val onOpenMonthRecap: (YearMonth) -> Unit,
    private val today: LocalDate,
    private val months: List<YearMonth>,
    private val countsByMonth: Map<YearMonth, Int>,
    private val resolvePhoto: (String) -> File,
    private val onOpenDay: (LocalDate) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(p1: LazyListScope) {
        with(p1) {
            // Named arguments bind each held value to its matching parameter, so reordering the
            // constructor's parameters cannot shift values between them.
            calendarListContent(
                daysOfWeek = daysOfWeek,
                entriesByDate = entriesByDate,
                locale = locale,
                onOpenMonthRecap = onOpenMonthRecap,
                today = today,
                months = months,
                countsByMonth = countsByMonth,
                resolvePhoto = resolvePhoto,
                onOpenDay = onOpenDay,
            )
        }
    }
}
