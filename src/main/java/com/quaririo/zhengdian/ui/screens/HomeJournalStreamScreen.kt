/*
 * Builds the home journal stream: a calendar header over a lazy list of day rows, with scrolling
 * and header taps kept in step through one saved focus day held as an epoch-day number. The main
 * composable builds the stream items from filteredEntries and a per-day index from all entries,
 * then passes the focus day down to StreamCalendarHeader. List moves go through
 * scrollToItemProgrammatically and scrollToTopProgrammatically, which get the same
 * programmaticScrolling flag that the focus collector receives. The header switches between a week
 * pager and a month pager, each mapping pages to dates through HomeJournalStreamLogic and
 * reporting settled swipes back as a new focus day. The other composables draw the day cells, the
 * today prompt, the month chapter header and the day rows.
 */
package com.quaririo.zhengdian.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.ui.components.EntrySticker
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale

/**
 * 手账流：上方是可横滑的周条（展开为月历），下方按天列出记录，新的一天在上、一天里按餐时从早到晚。
 * 滚动列表会移动周条的焦点日；点周条上的某天，列表滚到那一天。保存后的 [highlightId] 会滚到并高亮 1.6 秒。
 */
@Composable
fun HomeJournalStreamScreen(
    entries: List<EntryWithPhotos>,
    filteredEntries: List<EntryWithPhotos>,
    display: CityDisplay?,
    preference: WeekStartPreference,
    searchActive: Boolean,
    highlightId: String?,
    listState: LazyListState,
    resolvePhoto: (String) -> File?,
    onOpenMonthRecap: (YearMonth) -> Unit,
    onEntryClick: (String) -> Unit,
    onNewEntry: () -> Unit,
    onClearHighlight: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val shikeFont = ZhengdianTheme.shikeFont
    // The haptic is fired on each header action and when a highlighted entry has been scrolled
    // into view.
    val haptic = rememberShikeHaptic()
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    // Keyed only on zone, so today stays the date of the first composition; if the screen stays
    // open past midnight, it keeps the old date until the zone changes or the composable leaves
    // and re-enters.
    val today = remember(zone) { LocalDate.now(zone) }
    // The week start is resolved again only when the preference or the locale changes.
    val firstDayOfWeek = remember(preference, locale) { preference.resolvedFirstDayOfWeek(locale) }
    // A search shows only matches, so the prompt to record today is left out.
    val streamItems =
        remember(filteredEntries, today, zone, searchActive) {
            // The stream uses filteredEntries, so a search narrows the list, while entriesByDay
            // below uses all entries and keeps every calendar dot.
            HomeJournalStreamLogic.buildStreamItems(filteredEntries, today, zone, includeTodayPrompt = !searchActive)
        }
    val entriesByDay =
        remember(entries, zone) {
            // Each entry's epoch-millis datetime is converted to a local date in the device zone,
            // so an entry late in the evening UTC can land on the next calendar day in a zone
            // ahead of UTC. Days with no entries have no key, and readers fall back with orEmpty.
            entries.groupBy { Instant.ofEpochMilli(it.entry.datetime).atZone(zone).toLocalDate() }
        }
    // The focus day is kept as an epoch-day long in saveable state, so it survives recreation; it
    // starts at today.
    val focusEpochDay = rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    val focusDate = LocalDate.ofEpochDay(focusEpochDay.longValue)
    // Whether the month grid is open is also saved across recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // This flag is not saved; it is handed to both the focus collector and the scroll helpers, so
    // they share one flag.
    val programmaticScrolling = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The list's top row moves the focus day while the user scrolls.
    LaunchedEffect(listState, streamItems) {
        // Pairing the scroll flag with the first visible index makes the flow emit when either
        // changes. The effect restarts when streamItems changes, so the collector always indexes
        // the current list.
        snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
            .collect(StreamFocusCollector(streamItems, programmaticScrolling, focusEpochDay))
    }
    // The effect re-runs when the highlight id or the stream changes. Because a restart cancels
    // the running one, an old highlight's delayed clear never fires after a new id arrives.
    LaunchedEffect(highlightId, streamItems) {
        val targetId = highlightId ?: return@LaunchedEffect
        // Only DayRow items are searched, and a match means the first day row whose meals contain
        // the id.
        val index =
            streamItems.indexOfFirst { item ->
                item is HomeJournalStreamLogic.StreamListItem.DayRow &&
                    item.chronologicalMeals.any { it.entry.id == targetId }
            }
        // Not in the stream, for example hidden by a search: the highlight is dropped at once.
        if (index < 0) {
            onClearHighlight()
            return@LaunchedEffect
        }
        // The order is scroll, then haptic, then wait, then clear, so the row is already on screen
        // while it shows the highlight.
        scrollToItemProgrammatically(listState, index, programmaticScrolling)
        haptic()
        // The highlight stays for 1,600 ms, which is 1.6 seconds, before the caller is asked to
        // clear it.
        delay(1_600L)
        onClearHighlight()
    }

    // A swipe only moves the focus day: it does not scroll the list and gives no haptic.
    val onSwipeFocusDate: (LocalDate) -> Unit = { date -> focusEpochDay.longValue = date.toEpochDay() }
    // A tap moves the focus day first. The list scrolls only when findScrollIndexForDate returns
    // an index; for a day not in the stream it returns null, so the focus changes while the list
    // stays where it is.
    val onOpenDay: (LocalDate) -> Unit = { date ->
        haptic()
        focusEpochDay.longValue = date.toEpochDay()
        HomeJournalStreamLogic.findScrollIndexForDate(streamItems, date)?.let { index ->
            scope.launch { scrollToItemProgrammatically(listState, index, programmaticScrolling) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        StreamCalendarHeader(
            today = today,
            focusDate = focusDate,
            firstDayOfWeek = firstDayOfWeek,
            locale = locale,
            expanded = expanded,
            entriesByDay = entriesByDay,
            shikeFont = shikeFont,
            onToggleExpanded = {
                haptic()
                expanded = !expanded
            },
            onJumpToToday = {
                haptic()
                focusEpochDay.longValue = today.toEpochDay()
                scope.launch { scrollToTopProgrammatically(listState, programmaticScrolling) }
            },
            onOpenMonthRecap = { month ->
                haptic()
                onOpenMonthRecap(month)
            },
            onSwipeFocusDate = onSwipeFocusDate,
            onOpenDay = onOpenDay,
        )
        // The item-content lambda is remembered, keyed on every value passed to StreamItemContent,
        // so it is rebuilt whenever any of them changes, including a new callback instance from
        // the caller.
        val content =
            remember(streamItems, shikeFont, haptic, onNewEntry, locale, onOpenMonthRecap, display, zone, highlightId, resolvePhoto, onEntryClick) {
                StreamItemContent(
                    items = streamItems,
                    streamItems = streamItems,
                    shikeFont = shikeFont,
                    triggerHaptic = haptic,
                    onStartAddEntry = onNewEntry,
                    locale = locale,
                    onOpenMonthRecap = onOpenMonthRecap,
                    cities = display,
                    zone = zone,
                    highlightedEntryId = highlightId,
                    resolvePhoto = resolvePhoto,
                    onEntryClick = onEntryClick,
                )
            }
        // The no-results message appears only when entries exist and the filter leaves none. When
        // there are no entries at all, the list is still drawn and gets the empty item instead.
        if (filteredEntries.isEmpty() && entries.isNotEmpty()) {
            // Entries exist but none match the search; the list gives way to the message, as in
            // the list and the wall.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(34.dp), tint = colors.inkFaint)
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.empty_no_results), color = colors.inkDim, style = typography.sectionTitle)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.empty_try_other_word), color = colors.inkFaint, style = typography.body)
            }
            // Returning from the Column skips the LazyColumn entirely while the message is shown.
            return@Column
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 108.dp),
        ) {
            // Items are keyed by each stream item's key, so rows keep their state when the list
            // shifts. LazyColumn requires these keys to be unique.
            items(count = streamItems.size, key = { streamItems[it].key }) { index -> content(this, index) }
            // The empty item comes after the stream items and only when there are no entries at
            // all, so a today prompt in the stream can still appear above it.
            if (entries.isEmpty()) {
                item(key = "empty") { EmptyJournalItem(typography, colors)(this) }
            }
        }
    }
}

/** 月份标题、回到今天，以及周条（收起）或月历（展开）。 */
@Composable
private fun StreamCalendarHeader(
    today: LocalDate,
    focusDate: LocalDate,
    firstDayOfWeek: DayOfWeek,
    locale: Locale,
    expanded: Boolean,
    entriesByDay: Map<LocalDate, List<EntryWithPhotos>>,
    shikeFont: FontFamily,
    onToggleExpanded: () -> Unit,
    onJumpToToday: () -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
    onSwipeFocusDate: (LocalDate) -> Unit,
    onOpenDay: (LocalDate) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val focusMonth = YearMonth.from(focusDate)
    // DayOfWeek.plus wraps around the week, so a SUNDAY start gives SUNDAY through SATURDAY, and a
    // MONDAY start gives MONDAY through SUNDAY.
    val daysOfWeek = remember(firstDayOfWeek) { List(7) { firstDayOfWeek.plus(it.toLong()) } }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The year is added only when the focus month falls in a different year from today.
            // Tapping the title opens or closes the month grid.
            Text(
                text = formatChapterMonthLabel(focusMonth, focusMonth.year != today.year, locale),
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onToggleExpanded),
                style = TextStyle(fontFamily = shikeFont, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                color = colors.ink,
            )
            Spacer(Modifier.width(6.dp))
            // The layers icon opens the recap for the focus month, not for today's month.
            Icon(
                Icons.Outlined.Layers,
                contentDescription = null,
                modifier = Modifier.size(18.dp).clip(CircleShape).clickable { onOpenMonthRecap(focusMonth) },
                tint = colors.inkDim,
            )
            Spacer(Modifier.weight(1f))
            // Whether the today chip shows is decided entirely by
            // HomeJournalStreamLogic.shouldShowJumpToToday, using the focus day, today, the
            // expanded flag and the week start.
            if (HomeJournalStreamLogic.shouldShowJumpToToday(focusDate, today, expanded, firstDayOfWeek)) {
                Text(
                    text = stringResource(R.string.label_today),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(colors.cell)
                        .clickable(onClick = onJumpToToday)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = typography.caption,
                    color = colors.accent,
                )
            }
        }
        if (expanded) {
            // Each branch has its own pager state created inside the if, so every toggle starts a
            // fresh pager whose first page comes from the current focus day.
            val pagerState =
                rememberPagerState(initialPage = HomeJournalStreamLogic.monthPageForDate(focusDate, today)) {
                    HomeJournalStreamLogic.MONTH_TOTAL_PAGES
                }
            LaunchedEffect(pagerState, focusDate) {
                // drop(1) skips the settled page the flow reports right away, so opening the grid
                // does not count as a swipe. The effect restarts on each focus change, so the
                // collector always holds the current focus date.
                snapshotFlow { pagerState.settledPage }.drop(1)
                    .collect(ExpandedMonthGridCollector(today, focusDate, onSwipeFocusDate))
            }
            // Keyed on the month, so this runs only when focus moves to another month, for example
            // after a list scroll. It jumps without animation, and only when the pager is not
            // already on that page.
            LaunchedEffect(focusMonth) {
                val page = HomeJournalStreamLogic.monthPageForDate(focusDate, today)
                if (pagerState.currentPage != page) pagerState.scrollToPage(page)
            }
            HorizontalPager(state = pagerState, verticalAlignment = Alignment.Top) { page ->
                val weeks = remember(page, daysOfWeek) { buildMonthWeeks(HomeJournalStreamLogic.monthForPage(page, today), daysOfWeek) }
                Column {
                    WeekdayLabels(daysOfWeek, locale)
                    weeks.forEach { week ->
                        Row(Modifier.fillMaxWidth()) {
                            week.forEach { date ->
                                Box(Modifier.weight(1f)) {
                                    // Null slots stay empty, but each one keeps its weighted Box
                                    // so the seven columns line up.
                                    if (date != null) {
                                        // The dot count comes from entriesByDay, which counts all
                                        // entries, not only search matches.
                                        StreamDayCell(date, date == today, date == focusDate, entriesByDay[date].orEmpty().size, onOpenDay)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            val pagerState =
                rememberPagerState(initialPage = HomeJournalStreamLogic.weekPageForDate(focusDate, today, firstDayOfWeek)) {
                    HomeJournalStreamLogic.WEEK_TOTAL_PAGES
                }
            LaunchedEffect(pagerState, focusDate) {
                // Same rule as the month pager: the first settled page is dropped, and the
                // collector is rebuilt whenever the focus day changes.
                snapshotFlow { pagerState.settledPage }.drop(1)
                    .collect(CollapsedWeekStripCollector(today, firstDayOfWeek, focusDate, onSwipeFocusDate))
            }
            // Unlike the month pager, this re-checks on every focus-day change and week-start
            // change, because a move within the month can still change the week.
            LaunchedEffect(focusDate, firstDayOfWeek) {
                val page = HomeJournalStreamLogic.weekPageForDate(focusDate, today, firstDayOfWeek)
                if (pagerState.currentPage != page) pagerState.scrollToPage(page)
            }
            // In the collapsed strip the weekday labels sit above the pager and stay fixed while
            // swiping, whereas each month page draws its own labels.
            WeekdayLabels(daysOfWeek, locale)
            HorizontalPager(state = pagerState) { page ->
                val start = HomeJournalStreamLogic.weekStartForPage(page, today, firstDayOfWeek)
                Row(Modifier.fillMaxWidth()) {
                    // The page's start date and the week start together produce the seven dates
                    // shown in that row.
                    HomeJournalStreamLogic.weekDatesFor(start, firstDayOfWeek).forEach { date ->
                        Box(Modifier.weight(1f)) {
                            StreamDayCell(date, date == today, date == focusDate, entriesByDay[date].orEmpty().size, onOpenDay)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WeekdayLabels(daysOfWeek: List<DayOfWeek>, locale: Locale) {
    val colors = ZhengdianTheme.colors
    Row(Modifier.fillMaxWidth()) {
        // Any date of the right weekday gives the label.
        daysOfWeek.forEach { day ->
            Text(
                text = HomeJournalStreamLogic.formatShortWeekdayLabel(LocalDate.of(2024, 1, 1).with(java.time.temporal.TemporalAdjusters.nextOrSame(day)), locale),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = ZhengdianTheme.typography.caption.copy(fontSize = 11.sp),
                color = colors.inkFaint,
            )
        }
    }
}

/** 一天的格子：两位数日期，有记录时下方一个点；焦点日实心，今天用强调色。 */
@Composable
private fun StreamDayCell(
    date: LocalDate,
    isToday: Boolean,
    isFocus: Boolean,
    mealCount: Int,
    onOpenDay: (LocalDate) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // The outer 2 dp padding sits outside the clip, so neighbouring cells keep a gap. The
    // clickable comes after the clip, so the press ripple follows the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(2.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isFocus) colors.card else Color.Transparent)
            .clickable { onOpenDay(date) }
            .padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = HomeJournalStreamLogic.formatTwoDigitDay(date.dayOfMonth),
            style = ZhengdianTheme.typography.caption.copy(fontSize = 13.sp, fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal),
            color = if (isToday) colors.accent else colors.ink,
        )
        // The dot is always laid out and is only transparent when the count is zero, so every cell
        // has the same height.
        Box(
            Modifier
                .padding(top = 3.dp)
                .size(4.dp)
                .clip(CircleShape)
                .background(if (mealCount > 0) colors.accent else Color.Transparent),
        )
    }
}

/** 今天还没有记录时流的第一行：点一下开始记录。 */
@Composable
internal fun TodayPendingPromptRow(
    shikeFont: FontFamily,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // The border uses the same 16 dp shape as the clip, so the outline follows the rounded
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.label_today),
            style = TextStyle(fontFamily = shikeFont, fontSize = 18.sp, fontWeight = FontWeight.Bold),
            color = colors.accent,
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(stringResource(R.string.empty_today), style = ZhengdianTheme.typography.body, color = colors.inkDim)
            Text(stringResource(R.string.empty_first_meal_hint), style = ZhengdianTheme.typography.caption, color = colors.inkFaint)
        }
    }
}

/** 月份章节标题：月份名（跨年时带年份）与这个月的餐数，点一下打开月度回顾。 */
@Composable
internal fun StreamMonthChapterHeader(
    yearMonth: YearMonth,
    showYear: Boolean,
    mealCount: Int,
    locale: Locale,
    shikeFont: FontFamily,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // The chapter title is remembered until the month, the year flag or the locale changes.
    val title = remember(yearMonth, showYear, locale) { formatChapterMonthLabel(yearMonth, showYear, locale) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = TextStyle(fontFamily = shikeFont, fontSize = 21.sp, fontWeight = FontWeight.Bold),
            color = colors.ink,
        )
        Row(
            modifier = Modifier.clip(CircleShape).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The plural form is picked by mealCount, and the same number is passed as the format
            // argument.
            Text(
                pluralStringResource(R.plurals.meals_count, mealCount, mealCount),
                style = ZhengdianTheme.typography.caption.copy(fontSize = 12.5.sp),
                color = colors.inkDim,
            )
            Icon(Icons.Outlined.Layers, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.inkDim)
        }
    }
}

/**
 * 一天的手账行：左边是日期与星期（今天写「今天」），右边按餐时从早到晚列出每一餐：贴纸、标题、时间与地点。
 */
@Composable
internal fun DayJournalRow(
    date: LocalDate,
    isToday: Boolean,
    chronologicalMeals: List<EntryWithPhotos>,
    cities: CityDisplay?,
    zone: ZoneId,
    locale: Locale,
    shikeFont: FontFamily,
    highlightedEntryId: String?,
    resolvePhoto: (String) -> File?,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The fallback title is read once per row and used for any meal that has no title of its own.
    val fallbackTitle = stringResource(R.string.default_meal_title)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // A fixed 48 dp date column keeps the meal cards of all days aligned on the same left
        // edge.
        Column(Modifier.width(48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = HomeJournalStreamLogic.formatTwoDigitDay(date.dayOfMonth),
                style = TextStyle(fontFamily = shikeFont, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                color = if (isToday) colors.accent else colors.ink,
            )
            Text(
                text = if (isToday) stringResource(R.string.label_today) else HomeJournalStreamLogic.formatShortWeekdayLabel(date, locale),
                style = typography.caption,
                color = colors.inkDim,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Meals are drawn in the order given; this function does no sorting of its own.
            chronologicalMeals.forEach { meal ->
                val highlighted = meal.entry.id == highlightedEntryId
                val shape = RoundedCornerShape(14.dp)
                // The highlighted meal gets an accent background at 12% alpha plus a 1.5 dp border
                // at 42% alpha; every other meal gets the card colour with no border, because an
                // empty Modifier is chained in instead.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(if (highlighted) colors.accent.copy(alpha = 0.12f) else colors.card)
                        .then(if (highlighted) Modifier.border(1.5.dp, colors.accent.copy(alpha = 0.42f), shape) else Modifier)
                        .clickable { onEntryClick(meal.entry.id) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EntrySticker(photos = meal, resolvePhoto = resolvePhoto, sizeDp = 44.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = meal.displayTitle(fallbackTitle),
                            color = colors.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = typography.mealTitle.copy(fontSize = 15.sp),
                        )
                        // When cities is null the place label passed in is null, and
                        // formatTimeAndPlaceLine receives only the time and the zone.
                        Text(
                            text = HomeJournalStreamLogic.formatTimeAndPlaceLine(meal, cities?.labelForEntry(meal.entry.id), zone),
                            color = colors.inkDim,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = typography.caption,
                        )
                    }
                }
            }
        }
    }
}
