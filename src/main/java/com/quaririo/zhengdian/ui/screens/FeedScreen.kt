/*
 * Renders the home journal screen, which has a header row with the app name, a search toggle and a
 * three-way mode switch, then a search field that opens and closes with an animation, then a body
 * that shows one of three journal views. Search state lives here in rememberSaveable fields. The
 * query narrows the entries through matchesSearch, and each view receives the narrowed list. The
 * mode is owned by the caller: it comes in as a parameter and taps go back out through
 * onSelectMode, so the switch only shows what the caller passes. Highlighting, photo lookup and
 * navigation pass through unchanged to whichever view is showing.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.HomeJournalMode
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/**
 * Hosts the header, search and mode body; the mode parameter is not stored here, so a tap on the
 * switch changes nothing visible until the caller passes a new mode back in.
 */
@Composable
fun FeedScreen(
    entries: List<EntryWithPhotos>,
    display: CityDisplay?,
    mode: HomeJournalMode = HomeJournalMode.STREAM,
    preference: WeekStartPreference = WeekStartPreference.SYSTEM,
    highlightId: String?,
    resolvePhoto: (String) -> File?,
    onSelectMode: (HomeJournalMode) -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
    onSelectDate: (LocalDate) -> Unit = {},
    onEntryClick: (String) -> Unit,
    onNewEntry: () -> Unit = {},
    onClearHighlight: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val shikeFont = ZhengdianTheme.shikeFont
    val haptic = rememberShikeHaptic()
    val mealTitle = stringResource(R.string.default_meal_title)
    // Both search fields survive configuration changes; the text field's visibility follows
    // searchExpanded alone, while the query alone drives filtering.
    var searchExpanded by rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Stream and wall each keep their own list state, remembered here rather than inside the
    // views, so each keeps its scroll position while another mode is shown.
    val streamListState = rememberLazyListState()
    val wallListState = rememberLazyListState()
    // Tints the search icon with the accent colour and tells the stream view that results are
    // filtered.
    val searchActive = searchExpanded || searchQuery.isNotBlank()
    // Recomputed only when the entries, query, fallback meal title or city display change, so
    // typing refilters but other recompositions reuse the last result.
    val filteredEntries =
        remember(entries, searchQuery, mealTitle, display) {
            // A blank query such as "   " returns the original list instance unfiltered;
            // matchesSearch is never called with it.
            if (searchQuery.isBlank()) {
                entries
            } else {
                // With no city display the city terms are an empty set, so only the entry's own
                // title, store, note and city are searched.
                entries.filter { it.matchesSearch(searchQuery, mealTitle, display?.searchTerms(it.entry.id).orEmpty()) }
            }
        }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.app_name),
                color = colors.ink,
                style =
                    TextStyle(
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = shikeFont,
                        lineHeight = 32.sp,
                    ),
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val searchLabel = stringResource(R.string.action_search)
                Box(
                    modifier =
                        Modifier.size(32.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(role = Role.Button) {
                                haptic()
                                if (searchExpanded) {
                                    searchExpanded = false
                                    searchQuery = ""
                                } else {
                                    searchExpanded = true
                                }
                            }
                            .semantics { contentDescription = searchLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (searchActive) colors.accent else colors.inkDim,
                    )
                }

                // A tap on the already selected segment is ignored, with no haptic and no
                // callback.
                HomeModeSegmentedCapsule(
                    mode = mode,
                    onSelect = { next ->
                        if (next != mode) {
                            haptic()
                            onSelectMode(next)
                        }
                    },
                )
            }
        }
        AnimatedVisibility(
            visible = searchExpanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                singleLine = true,
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = {
                    Text(
                        stringResource(R.string.search_placeholder),
                        color = colors.inkFaint,
                    )
                },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Search,
                        contentDescription = null,
                        tint = colors.inkDim,
                    )
                },
                trailingIcon = {
                    if (searchQuery.isNotEmpty() || searchExpanded) {
                        val closeSearchLabel =
                            stringResource(R.string.search_close_accessibility)
                        // Clears and collapses just like the header toggle does when open, but
                        // without the haptic feedback.
                        IconButton(
                            modifier =
                                Modifier.semantics {
                                    contentDescription = closeSearchLabel
                                },
                            onClick = {
                                searchQuery = ""
                                searchExpanded = false
                            },
                        ) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = null,
                                tint = colors.inkDim,
                            )
                        }
                    }
                },
                shape = RoundedCornerShape(14.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.ink,
                        unfocusedTextColor = colors.ink,
                        focusedContainerColor = colors.card,
                        unfocusedContainerColor = colors.card,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.line,
                    ),
            )
        }
        // weight(1f) gives the body all height left below the header and the search field, whether
        // that field is shown or hidden.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (mode) {
                // Only the stream view gets both the full and the filtered lists together with
                // searchActive, so it can tell an empty journal apart from a search with no hits.
                HomeJournalMode.STREAM ->
                    HomeJournalStreamScreen(
                        entries = entries,
                        filteredEntries = filteredEntries,
                        display = display,
                        preference = preference,
                        searchActive = searchActive,
                        highlightId = highlightId,
                        listState = streamListState,
                        resolvePhoto = resolvePhoto,
                        onOpenMonthRecap = onOpenMonthRecap,
                        onEntryClick = onEntryClick,
                        onNewEntry = onNewEntry,
                        onClearHighlight = onClearHighlight,
                    )
                // The month wall shows only the filtered entries, and its week layout follows the
                // preference. Date taps go to onSelectDate, which defaults to doing nothing.
                HomeJournalMode.MONTH ->
                    MonthStickerWallContent(
                        entries = filteredEntries,
                        weekStart = preference,
                        resolvePhoto = resolvePhoto,
                        onDateClick = onSelectDate,
                        onMonthClick = onOpenMonthRecap,
                        onEntryClick = onEntryClick,
                    )
                // The wall takes a nullable photo name, so a null name yields null without calling
                // resolvePhoto. City groups fall back to an empty map when the display or its
                // snapshot is null. totalCount is the unfiltered size.
                HomeJournalMode.WALL ->
                    AlbumScreen(
                        entries = filteredEntries,
                        cityGroups = display?.snapshot?.groupByEntry.orEmpty(),
                        resolvePhoto = { name -> name?.let(resolvePhoto) },
                        onEntryClick = onEntryClick,
                        totalCount = entries.size,
                        highlightedEntryId = highlightId,
                        listState = wallListState,
                        onMonthVisible = onOpenMonthRecap,
                        onClearHighlight = onClearHighlight,
                    )
            }
        }
    }
}

/**
 * Search matches the title (or [fallbackTitle] for an untitled meal), the store, the note, the city
 * and the city's [cityTerms] (its label and aliases), ignoring case and the query's surrounding blanks.
 */
internal fun EntryWithPhotos.matchesSearch(
    query: String,
    fallbackTitle: String,
    cityTerms: Set<String>,
): Boolean {
    // Trimming means " noodle " matches "noodle soup". A query that trims to empty would match any
    // entry with a non-null field, because contains("") is true, which is why FeedScreen filters
    // only non-blank queries.
    val needle = query.trim()
    // Null store, note or city values are skipped by the ?. check. The city terms are added to the
    // same list, so a hit in any single field or term is enough.
    return (listOf(displayTitle(fallbackTitle), entry.store, entry.note, entry.city) + cityTerms)
        .any { it?.contains(needle, ignoreCase = true) == true }
}

@Composable
private fun HomeModeSegmentedCapsule(
    mode: HomeJournalMode,
    onSelect: (HomeJournalMode) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // Remembered once with no keys; list order sets the left-to-right order of the segments, and
    // each mode's label doubles as its spoken description.
    val segments =
        remember {
            listOf(
                HomeModeSegmentSpec(
                    HomeJournalMode.STREAM,
                    Icons.Outlined.ViewAgenda,
                    R.string.nav_journal,
                ),
                HomeModeSegmentSpec(
                    HomeJournalMode.MONTH,
                    Icons.Outlined.CalendarMonth,
                    R.string.nav_calendar,
                ),
                HomeModeSegmentSpec(
                    HomeJournalMode.WALL,
                    Icons.Outlined.GridView,
                    R.string.action_switch_to_wall,
                ),
            )
        }
    // The 32dp capsule with 3dp padding leaves 26dp inside, exactly the segment height. Corner
    // radii of 16dp and 13dp are half of each height, which gives both a pill shape.
    Row(
        modifier =
            Modifier.height(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.cell.copy(alpha = 0.65f))
                .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every segment is built on each recomposition, and the animation targets switch as soon
        // as mode changes. The old segment fades out while the new one fades in over the same
        // 200ms.
        segments.forEach { spec ->
            val selected = spec.mode == mode
            val segmentBg =
                animateColorAsState(
                    if (selected) colors.card else Color.Transparent,
                    tween(200),
                    label = "home_mode_seg_bg",
                )
            val segmentFg =
                animateColorAsState(
                    if (selected) colors.accent else colors.inkDim,
                    tween(200),
                    label = "home_mode_seg_fg",
                )
            // Resolved outside the semantics block because stringResource is composable and cannot
            // be called inside that lambda.
            val label = stringResource(spec.labelRes)
            // The Tab role and the label as content description make each segment readable by
            // accessibility services. The icon's own description is null so the label is not read
            // twice.
            Box(
                modifier =
                    Modifier.width(32.dp)
                        .height(26.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(segmentBg.value)
                        .clickable(role = Role.Tab) { onSelect(spec.mode) }
                        .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    spec.icon,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = segmentFg.value,
                )
            }
        }
    }
}
