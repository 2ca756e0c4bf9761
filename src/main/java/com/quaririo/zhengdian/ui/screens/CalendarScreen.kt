/*
 * Renders the calendar screen: a scrolling wall of month grids in which each day cell shows that
 * day's entries as small overlapping stickers, with an optional strip of today's entries on top.
 * MonthStickerWallContent derives its data once per input change: entries grouped by local date,
 * per-month counts, today's list and the ordered weekdays. It passes these read-only maps down to
 * MonthCalendarView, MonthGrid and CalendarDayCell, so nothing else is shared between them.
 * MonthCalendarView builds a bounded range of months, lays each out as a sticky header plus a grid
 * item, and opens scrolled to the current month. Clicks on entries, days and month pills flow
 * upward, and each plays a haptic first.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.components.EntrySticker
import com.quaririo.zhengdian.ui.theme.BrandTitleHeader
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import com.quaririo.zhengdian.ui.theme.shikeAngle

import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Lower bound on how far back the timeline reaches: the month list always starts at least this
 * many months before the current month.
 */
private const val MIN_LOOKBACK_MONTHS = 24L
/**
 * Upper bound on look-back: entries older than this many months before the current month still
 * count in the maps but get no month section of their own.
 */
private const val MAX_LOOKBACK_MONTHS = 60L
/**
 * Months shown after the current month, so the list always ends this many months ahead whatever
 * the entry dates are.
 */
private const val LOOKAHEAD_MONTHS = 12L

/**
 * Full-screen entry point: stacks the branded title over the month wall and turns on the today
 * strip. Every callback is passed through unchanged; the haptic is added one level down.
 */
@Composable
fun CalendarScreen(
    entries: List<EntryWithPhotos>,
    weekStart: WeekStartPreference,
    resolvePhoto: (String) -> File?,
    onDateClick: (LocalDate) -> Unit = {},
    onMonthClick: (YearMonth) -> Unit = {},
    onEntryClick: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        BrandTitleHeader(title = stringResource(R.string.nav_calendar))
        MonthStickerWallContent(
            entries = entries,
            weekStart = weekStart,
            showTodayFeedback = true,
            resolvePhoto = resolvePhoto,
            onDateClick = onDateClick,
            onMonthClick = onMonthClick,
            onEntryClick = onEntryClick,
        )
    }
}

/**
 * Computes the shared derived data and wires the today strip and the month list. showTodayFeedback
 * defaults to false, so callers that omit it get only the calendar. The callbacks given here are
 * wrapped so each click plays the haptic before the caller's handler runs.
 */
@Composable
fun MonthStickerWallContent(
    entries: List<EntryWithPhotos>,
    weekStart: WeekStartPreference,
    showTodayFeedback: Boolean = false,
    resolvePhoto: (String) -> File?,
    onDateClick: (LocalDate) -> Unit = {},
    onMonthClick: (YearMonth) -> Unit = {},
    onEntryClick: (String) -> Unit,
) {
    val haptic = rememberShikeHaptic()
    // Zone and locale are read on every recomposition; because they are keys of the remembers
    // below, a change in either rebuilds the values that depend on it.
    val zoneId = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    // Keyed only on the zone, so today is fixed when first composed and is recomputed only if the
    // zone changes or this composable leaves and re-enters composition.
    val today = remember(zoneId) { LocalDate.now(zoneId) }
    val currentMonth = remember(today) { YearMonth.from(today) }
    // Sorting newest-first before groupBy matters: groupBy keeps encounter order, so each day's
    // list is newest first, and DayStickerCluster draws index 0 on top. Each epoch-millisecond
    // timestamp is converted in the device zone, so an entry near midnight lands on the local day.
    val entriesByDate = remember(entries, zoneId) {
        entries
            .sortedByDescending { it.entry.datetime }
            .groupBy { item -> Instant.ofEpochMilli(item.entry.datetime).atZone(zoneId).toLocalDate() }
    }
    // Sums the per-day list sizes into per-month totals. A month with no entries has no key, and
    // callers read that as 0. Example: two entries on one day and three on another day of the same
    // month give that month 5.
    val monthEntryCounts = remember(entriesByDate) {
        val counts = HashMap<YearMonth, Int>()
        entriesByDate.forEach { (date, dayEntries) ->
            val month = YearMonth.from(date)
            counts[month] = (counts[month] ?: 0) + dayEntries.size
        }
        counts
    }
    // Re-sorted ascending so the today strip reads oldest to newest, the reverse of the per-day
    // order the grid uses. The list is empty when nothing was logged today.
    val todayEntries = remember(entriesByDate, today) {
        entriesByDate[today].orEmpty().sortedBy { it.entry.datetime }
    }
    // The preference is resolved against the locale by resolvedFirstDayOfWeek; only the resulting
    // DayOfWeek is used here.
    val firstDayOfWeek = remember(weekStart, locale) { weekStart.resolvedFirstDayOfWeek(locale) }
    // DayOfWeek.plus wraps modulo seven, so the list is the seven days starting at firstDayOfWeek:
    // SUNDAY gives Sunday, then Monday through Saturday. buildMonthWeeks relies on this order to
    // place the first of each month.
    val daysOfWeek = remember(firstDayOfWeek) {
        List(DayOfWeek.entries.size) { index -> firstDayOfWeek.plus(index.toLong()) }
    }
    // Narrow names are a single letter in many locales. If the locale returns a blank narrow name,
    // the short name is used instead, so every header column has text.
    val weekdayLabels = remember(daysOfWeek, locale) {
        daysOfWeek.map { day ->
            val narrow = day.getDisplayName(TextStyle.NARROW, locale)
            narrow.ifBlank { day.getDisplayName(TextStyle.SHORT, locale) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (showTodayFeedback) {
            TodayFeedbackArea(
                today = today,
                locale = locale,
                zoneId = zoneId,
                entries = todayEntries,
                resolvePhoto = resolvePhoto,
                onEntryClick = { id ->
                    haptic()
                    onEntryClick(id)
                },
            )
        }
        MonthCalendarView(
            currentMonth = currentMonth,
            today = today,
            locale = locale,
            daysOfWeek = daysOfWeek,
            weekdayLabels = weekdayLabels,
            entriesByDate = entriesByDate,
            monthEntryCounts = monthEntryCounts,
            resolvePhoto = resolvePhoto,
            onDateClick = { date ->
                haptic()
                onDateClick(date)
            },
            onMonthClick = { month ->
                haptic()
                onMonthClick(month)
            },
        )
    }
}

/**
 * Today strip: a fixed title and date label on the left, then either a right-aligned empty-state
 * message or a horizontally scrolling row of today's entries in the order given.
 */
@Composable
private fun TodayFeedbackArea(
    today: LocalDate,
    locale: Locale,
    zoneId: ZoneId,
    entries: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // Formatted once per day and locale rather than on every recomposition.
    val dateLabel = remember(today, locale) { formatShortMonthDayWeekday(today, locale) }
    // End padding is zero so the LazyRow can scroll to the screen edge; its own content padding
    // supplies the 16dp end inset instead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 6.dp, end = 0.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = stringResource(R.string.label_today),
                style = typography.sectionTitle.copy(fontSize = 22.sp, lineHeight = 26.sp),
                color = colors.ink,
                maxLines = 1,
            )
            Text(
                text = dateLabel,
                style = typography.caption,
                color = colors.inkDim,
                maxLines = 1,
            )
        }

        // With no entries, the weighted spacer takes up the free width and pushes the message to
        // the right edge.
        if (entries.isEmpty()) {
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(R.string.empty_today),
                modifier = Modifier.padding(end = 16.dp),
                style = typography.body,
                color = colors.inkFaint,
                maxLines = 1,
            )
        } else {
            LazyRow(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Entry ids serve as item keys, so they must be unique within today's list,
                // because a lazy list rejects duplicate keys. TodayFeedbackItem returns an
                // item-content lambda, which is invoked here with the item scope and index.
                items(count = entries.size, key = { entries[it].entry.id }) { index ->
                    TodayFeedbackItem(entries, zoneId, onEntryClick, resolvePhoto)(this, index)
                }
            }
        }
    }
}

/**
 * Shows a fixed weekday header above a lazily scrolled run of months, each emitted as a sticky
 * title plus one grid item, with a fade at the top edge of the list.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MonthCalendarView(
    currentMonth: YearMonth,
    today: LocalDate,
    locale: Locale,
    daysOfWeek: List<DayOfWeek>,
    weekdayLabels: List<String>,
    entriesByDate: Map<LocalDate, List<EntryWithPhotos>>,
    monthEntryCounts: Map<YearMonth, Int>,
    resolvePhoto: (String) -> File?,
    onDateClick: (LocalDate) -> Unit,
    onMonthClick: (YearMonth) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The range depends only on the earliest entry date and the current month. Later entries never
    // extend it past the look-ahead, and months outside the range are not shown even if they hold
    // entries.
    val months = remember(currentMonth, entriesByDate) {
        val earliestRecordMonth = entriesByDate.keys.minOrNull()?.let(YearMonth::from)
        val minLookbackMonth = currentMonth.minusMonths(MIN_LOOKBACK_MONTHS)
        val maxLookbackMonth = currentMonth.minusMonths(MAX_LOOKBACK_MONTHS)
        val start = when {
            // 空库从 2 年前起步；有记录但跨度不足 2 年时向前补到 2 年；超过 60 个月的旧记录不纳入时间轴。
            earliestRecordMonth == null -> minLookbackMonth
            // This check must come before the 24-month one: an earliest month older than 60 months
            // back also satisfies the next condition and would otherwise become the start.
            earliestRecordMonth.isBefore(maxLookbackMonth) -> maxLookbackMonth
            earliestRecordMonth.isBefore(minLookbackMonth) -> earliestRecordMonth
            else -> minLookbackMonth
        }
        val end = currentMonth.plusMonths(LOOKAHEAD_MONTHS)
        // Both ends are counted. With no entries, start is 24 months back and end is 12 ahead;
        // between gives 36, and adding 1 gives 37 months. The longest possible range is 60 + 12 +
        // 1 = 73.
        val monthCount = ChronoUnit.MONTHS.between(start, end).toInt().coerceAtLeast(0) + 1
        List(monthCount) { index -> start.plusMonths(index.toLong()) }
    }
    // The current month always lies inside the range, so this is its offset from start, between 24
    // and 60.
    val initialMonthIndex = remember(months, currentMonth) {
        months.indexOf(currentMonth).coerceAtLeast(0)
    }
    // 每个月占两项（吸顶头 + 网格）
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialMonthIndex * 2)

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Labels follow daysOfWeek order. Each is a weighted column with the same 14dp side
            // padding and 4dp spacing as MonthGrid, so the labels line up over the day cells.
            weekdayLabels.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = typography.caption,
                    color = colors.inkFaint,
                )
            }
        }
        HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.55f))

        // Clipping keeps sticky headers and rotated stickers from drawing outside the list area.
        // The gradient Box declared after the list draws above it.
        Box(Modifier.fillMaxSize().clipToBounds()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 112.dp),
            ) {
                // The scroll index arithmetic above assumes exactly two items per month in this
                // order; adding another item per month would shift every month's index.
                months.forEach { month ->
                    val entryCount = monthEntryCounts[month] ?: 0
                    // Keys built from YearMonth are unique because the month list holds no
                    // duplicates.
                    stickyHeader(key = "header-$month") {
                        MonthStickyHeader(
                            month = month,
                            locale = locale,
                            count = entryCount,
                            onClick = { onMonthClick(month) },
                        )
                    }
                    item(key = "grid-$month") {
                        MonthGrid(
                            month = month,
                            today = today,
                            daysOfWeek = daysOfWeek,
                            entriesByDate = entriesByDate,
                            resolvePhoto = resolvePhoto,
                            onDateClick = onDateClick,
                        )
                    }
                }
            }
            // 顶部浅色渐变，柔化内容滚入顶部边界的过渡。
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(10.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(colors.paper, colors.paper.copy(alpha = 0f)),
                        ),
                    ),
            )
        }
    }
}

/**
 * Month title bar that stays pinned while its grid scrolls. The count pill is the only place that
 * calls onMonthClick, and it appears only when the month has at least one entry.
 */
@Composable
private fun MonthStickyHeader(
    month: YearMonth,
    locale: Locale,
    count: Int,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val hasRecords = count > 0
    val title = remember(month, locale) {
        formatChapterMonthLabel(month, true, locale)
    }

    Column(Modifier.fillMaxWidth()) {
        // The opaque paper background hides grid content that scrolls underneath the pinned
        // header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.paper)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                style = typography.sectionTitle.copy(fontSize = 25.sp, lineHeight = 31.sp),
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (hasRecords) {
                // The shadow comes before the clip and uses clip = false, so it draws outside the
                // circle. The clip comes before clickable, so the press ripple stays inside it.
                Surface(
                    modifier = Modifier
                        .shadow(
                            elevation = 2.dp,
                            shape = CircleShape,
                            clip = false,
                            ambientColor = colors.softShadow.copy(alpha = 0.5f),
                            spotColor = colors.softShadow.copy(alpha = 0.5f),
                        )
                        .border(0.8.dp, colors.line.copy(alpha = 0.8f), CircleShape)
                        .clip(CircleShape)
                        .clickable(onClick = onClick),
                    shape = CircleShape,
                    color = colors.card,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count is passed both as the plural quantity and as the format
                        // argument.
                        Text(
                            pluralStringResource(R.plurals.meals_count, count, count),
                            style = typography.caption.copy(
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                            color = colors.inkDim,
                            maxLines = 1,
                        )
                        Icon(
                            imageVector = Icons.Outlined.Layers,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = colors.inkDim,
                        )
                    }
                }
            }
        }
        // A 4dp fade under the header softens the edge where grid content slides beneath it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(colors.paper, colors.paper.copy(alpha = 0f)),
                    ),
                ),
        )
    }
}

/**
 * Lays out one month as rows of seven equally weighted cells. Leading and trailing blanks from
 * buildMonthWeeks become spacers of the same 74dp height, so every row keeps its full width and
 * alignment.
 */
@Composable
private fun MonthGrid(
    month: YearMonth,
    today: LocalDate,
    daysOfWeek: List<DayOfWeek>,
    entriesByDate: Map<LocalDate, List<EntryWithPhotos>>,
    resolvePhoto: (String) -> File?,
    onDateClick: (LocalDate) -> Unit,
) {
    // Rebuilt only when the month or the week order changes, not when entries change.
    val weeks = remember(month, daysOfWeek) { buildMonthWeeks(month, daysOfWeek) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        weeks.forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                week.forEach { date ->
                    if (date != null) {
                        // Days without entries get an empty list, which makes the cell render as a
                        // plain number.
                        val entries = entriesByDate[date].orEmpty()
                        CalendarDayCell(
                            date = date,
                            isToday = date == today,
                            entries = entries,
                            resolvePhoto = resolvePhoto,
                            onClick = { onDateClick(date) },
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        Spacer(
                            modifier = Modifier
                                .weight(1f)
                                .height(74.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Day cell whose look is chosen by two flags: today wins the number colour, having records wins
 * the background, and a border is drawn only on cells without records.
 */
@Composable
private fun CalendarDayCell(
    date: LocalDate,
    isToday: Boolean,
    entries: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val hasRecords = entries.isNotEmpty()
    val dayNumber = date.dayOfMonth
    val shape = RoundedCornerShape(10.dp)
    // Priority order is today first, then having records, so today's number is accent-coloured
    // even when it has entries.
    val numberColor = when {
        isToday -> colors.accent
        hasRecords -> colors.inkDim
        else -> colors.inkFaint
    }
    // Cells with records are the most opaque; empty cells are more opaque in dark theme than in
    // light.
    val cellBackground = when {
        hasRecords -> colors.card.copy(alpha = 0.85f)
        isDark -> colors.card.copy(alpha = 0.78f)
        else -> colors.card.copy(alpha = 0.45f)
    }

    // The clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape.
    Box(
        modifier = modifier
            .height(74.dp)
            .clip(shape)
            .background(cellBackground)
            .then(
                when {
                    // Today without records gets an accent border; today with records is marked
                    // inside DayStickerCluster instead. The thin dark-theme outline is likewise
                    // limited to empty cells.
                    isToday && !hasRecords ->
                        Modifier.border(1.2.dp, colors.accent.copy(alpha = 0.65f), shape)
                    isDark && !hasRecords ->
                        Modifier.border(0.5.dp, colors.line.copy(alpha = 0.55f), shape)
                    else -> Modifier
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The day number is centred; when records exist, the sticker cluster is drawn after it and
        // sits on top of it.
        Text(
            text = dayNumber.toString(),
            style = typography.caption.copy(
                fontSize = 12.sp,
                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            ),
            color = numberColor,
            maxLines = 1,
        )

        if (hasRecords) {
            DayStickerCluster(
                entries = entries,
                dayOfMonth = dayNumber,
                isToday = isToday,
                resolvePhoto = resolvePhoto,
            )
        }
    }
}

/**
 * Draws up to four of a day's entries as overlapping stickers in a 48×54dp box, picking a layout
 * by how the entries split between cutout stickers and photo-style entries. Entries must not be
 * empty: with none, the all-photo branch would index past the end. CalendarDayCell calls this only
 * when the day has records.
 */
@Composable
private fun DayStickerCluster(
    entries: List<EntryWithPhotos>,
    dayOfMonth: Int,
    isToday: Boolean,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    // partition keeps the newest-first order of the day's list, so index 0 in either half is the
    // newest entry of that kind, and it is drawn last, on top.
    val (stickerEntries, polaroidEntries) = remember(entries) {
        entries.partition { entry -> isStickerMeal(entry) }
    }
    // Mirrors the branches below: a single kind shows at most two entries, and a mixed day shows
    // up to two of each. Example: three photo entries and one sticker give 2 + 1 = 3 of 4, so the
    // overflow dot appears; a single entry gives 1 of 1 and no dot.
    val renderedCount = when {
        polaroidEntries.isEmpty() || stickerEntries.isEmpty() -> minOf(entries.size, 2)
        else -> minOf(polaroidEntries.size, 2) + minOf(stickerEntries.size, 2)
    }
    val hasOverflow = entries.size > renderedCount

    Box(
        modifier = modifier.size(width = 48.dp, height = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // A lone entry is drawn largest, rotated by the angle shikeAngle returns for the day
            // number.
            entries.size == 1 -> {
                val entry = entries[0]
                val angle = shikeAngle(dayOfMonth)
                if (isStickerMeal(entry)) {
                    StickerOnlyItem(
                        photos = entry,
                        stickerSize = 44.dp,
                        angle = angle,
                        isToday = isToday,
                        resolvePhoto = resolvePhoto,
                    )
                } else {
                    PolaroidStickerItem(
                        photos = entry,
                        stickerSize = 44.dp,
                        angle = angle,
                        isToday = isToday,
                        dayOfMonth = dayOfMonth,
                        resolvePhoto = resolvePhoto,
                    )
                }
            }
            // Mixed day: photo entries sit left and behind, and stickers are offset to the lower
            // right on top. The second entry of each kind is smaller, rotated and placed before
            // the first, so it draws underneath.
            polaroidEntries.isNotEmpty() && stickerEntries.isNotEmpty() -> {
                Box(contentAlignment = Alignment.Center) {
                    if (polaroidEntries.size >= 2) {
                        EntrySticker(
                            photos = polaroidEntries[1],
                            resolvePhoto = resolvePhoto,
                            modifier = Modifier
                                .offset(x = (-4).dp, y = 4.dp)
                                .rotate(-8f),
                            sizeDp = 34.dp,
                        )
                        PolaroidStickerItem(
                            photos = polaroidEntries[0],
                            stickerSize = 38.dp,
                            angle = -2f,
                            isToday = isToday,
                            dayOfMonth = dayOfMonth,
                            resolvePhoto = resolvePhoto,
                            modifier = Modifier.offset(x = (-1).dp, y = (-2).dp),
                        )
                    } else {
                        PolaroidStickerItem(
                            photos = polaroidEntries[0],
                            stickerSize = 40.dp,
                            angle = -3f,
                            isToday = isToday,
                            dayOfMonth = dayOfMonth,
                            resolvePhoto = resolvePhoto,
                            modifier = Modifier.offset(x = (-2).dp, y = (-1).dp),
                        )
                    }
                    if (stickerEntries.size >= 2) {
                        EntrySticker(
                            photos = stickerEntries[1],
                            resolvePhoto = resolvePhoto,
                            modifier = Modifier
                                .offset(x = (-10).dp, y = 10.dp)
                                .rotate(-8f),
                            sizeDp = 24.dp,
                        )
                    }
                    EntrySticker(
                        photos = stickerEntries[0],
                        resolvePhoto = resolvePhoto,
                        modifier = Modifier
                            .offset(x = 9.dp, y = 8.dp)
                            .rotate(6f),
                        sizeDp = if (stickerEntries.size >= 2) 28.dp else 30.dp,
                    )
                }
            }
            // Reached only with two or more entries that are all photo-style, so
            // polaroidEntries[1] exists. The front entry's angle is half the single-entry angle
            // plus 2 degrees.
            stickerEntries.isEmpty() -> {
                Box(contentAlignment = Alignment.Center) {
                    EntrySticker(
                        photos = polaroidEntries[1],
                        resolvePhoto = resolvePhoto,
                        modifier = Modifier
                            .offset(x = (-4).dp, y = 4.dp)
                            .rotate(-7f),
                        sizeDp = 37.dp,
                    )
                    PolaroidStickerItem(
                        photos = polaroidEntries[0],
                        stickerSize = 39.dp,
                        angle = shikeAngle(dayOfMonth) * 0.5f + 2f,
                        isToday = isToday,
                        dayOfMonth = dayOfMonth,
                        resolvePhoto = resolvePhoto,
                        modifier = Modifier.offset(x = 3.dp, y = (-3).dp),
                    )
                }
            }
            else -> {
                // Remaining case: at least two entries, all stickers, so stickerEntries[1] exists.
                // The second entry is drawn first, underneath.
                Box(contentAlignment = Alignment.Center) {
                    EntrySticker(
                        photos = stickerEntries[1],
                        resolvePhoto = resolvePhoto,
                        modifier = Modifier
                            .offset(x = (-5).dp, y = 4.dp)
                            .rotate(-8f),
                        sizeDp = 34.dp,
                    )
                    EntrySticker(
                        photos = stickerEntries[0],
                        resolvePhoto = resolvePhoto,
                        modifier = Modifier
                            .offset(x = 4.dp, y = (-3).dp)
                            .rotate(5f),
                        sizeDp = 36.dp,
                    )
                    // Stickers carry no border to mark today, so a short accent bar under the pair
                    // marks it, as in StickerOnlyItem.
                    if (isToday) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .offset(y = 4.dp)
                                .width(18.dp)
                                .height(2.5.dp)
                                .clip(CircleShape)
                                .background(colors.accent),
                        )
                    }
                }
            }
        }

        // A small accent dot in the bottom-end corner signals that the day has more entries than
        // are drawn.
        if (hasOverflow) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 1.dp, y = 2.dp)
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(colors.accent),
            )
        }
    }
}

/**
 * Single cutout sticker rotated by angle, with an accent bar beneath it when the day is today.
 */
@Composable
private fun StickerOnlyItem(
    photos: EntryWithPhotos,
    stickerSize: Dp,
    angle: Float,
    isToday: Boolean,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        EntrySticker(
            photos = photos,
            resolvePhoto = resolvePhoto,
            modifier = Modifier.rotate(angle),
            sizeDp = stickerSize,
        )
        if (isToday) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 4.dp)
                    .width(18.dp)
                    .height(2.5.dp)
                    .clip(CircleShape)
                    .background(colors.accent),
            )
        }
    }
}

/**
 * Photo-style sticker rotated by angle; today is marked with an accent border rather than a bar.
 */
@Composable
private fun PolaroidStickerItem(
    photos: EntryWithPhotos,
    stickerSize: Dp,
    angle: Float,
    isToday: Boolean,
    @Suppress("UNUSED_PARAMETER") dayOfMonth: Int,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    // The corner radius scales with size: 22% of 44dp is about 9.7dp.
    val shape = RoundedCornerShape(stickerSize * 0.22f)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Rotation is applied before the border modifier, so the today border turns with the
        // sticker.
        EntrySticker(
            photos = photos,
            resolvePhoto = resolvePhoto,
            modifier = Modifier
                .rotate(angle)
                .then(
                    if (isToday) Modifier.border(2.dp, colors.accent, shape) else Modifier,
                ),
            sizeDp = stickerSize,
        )
    }
}

/**
 * Classifies an entry as a cutout sticker or a photo-style entry by its resolved display style.
 * COVER needs a cover photo marked as a cutout; a missing cover counts as not a sticker.
 */
fun isStickerMeal(item: EntryWithPhotos): Boolean = when (item.resolvedDisplayStyle) {
    EntryDisplayStyle.COVER -> item.coverPhoto?.isCutout == true
    EntryDisplayStyle.STACK -> {
        // The isNotEmpty check is needed because all on an empty list is true; without it, a stack
        // with no visible photos would count as a sticker.
        val visiblePhotos = item.visiblePhotos
        visiblePhotos.isNotEmpty() && visiblePhotos.all { photo -> photo.isCutout }
    }
    // The when has no else branch, so adding a display style breaks compilation here until the new
    // style is classified.
    EntryDisplayStyle.GRID -> false
}

/**
 * Turns a month into week rows of seven, padding with nulls before the first day and after the
 * last so each row is complete. Example: a 30-day month starting on a Wednesday, in a Monday-first
 * order, has 2 leading nulls, 30 days and 3 trailing nulls, giving 5 rows. Results range from 4
 * rows to 6.
 */
fun buildMonthWeeks(
    month: YearMonth,
    orderedDaysOfWeek: List<DayOfWeek>,
): List<List<LocalDate?>> {
    val firstDayOfMonth = month.atDay(1)
    // If the weekday is missing from the supplied order, indexOf gives -1, which is clamped to 0,
    // so the month starts in the first column.
    val leadingEmptyDays = orderedDaysOfWeek.indexOf(firstDayOfMonth.dayOfWeek).coerceAtLeast(0)
    // The capacity covers the worst case of six trailing blanks; it only presizes the list and
    // does not limit it.
    val days = ArrayList<LocalDate?>(leadingEmptyDays + month.lengthOfMonth() + DayOfWeek.entries.size - 1)
    repeat(leadingEmptyDays) { days.add(null) }
    for (day in 1..month.lengthOfMonth()) {
        days.add(month.atDay(day))
    }
    // Pads until the size is a multiple of seven, so chunked yields only full rows.
    while (days.size % DayOfWeek.entries.size != 0) {
        days.add(null)
    }
    return days.chunked(DayOfWeek.entries.size)
}

/**
 * Short date label for the today strip. Chinese-language locales, matched by language-code prefix,
 * get a pattern with literal month and day characters; others get an abbreviated month, the day
 * number and an abbreviated weekday.
 */
private fun formatShortMonthDayWeekday(date: LocalDate, locale: Locale): String {
    val pattern = if (locale.language.startsWith("zh")) {
        "M月d日 EEE"
    } else {
        "MMM d, EEE"
    }
    // The formatter is built on every call; the caller remembers the result per date and locale.
    return date.format(DateTimeFormatter.ofPattern(pattern, locale))
}
