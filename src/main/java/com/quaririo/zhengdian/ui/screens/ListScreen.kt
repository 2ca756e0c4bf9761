/*
 * Shows meal entries as a scrolling list grouped by local calendar day, with category filter
 * pills, empty-state messages, a scroll-to-and-glow highlight and a confirmation dialog before
 * deleting. Entries are first narrowed by category, then groupEntriesByDay turns them into dated
 * sections. The LazyColumn emits one header item and then one item per entry for each section. The
 * highlight effect counts list positions with that same header-plus-rows layout, so the two must
 * change together. A long press or swipe sets the shared pending-delete state, and the dialog at
 * the end of ListScreen reads it and calls onDeleteEntry. EntryListRow draws one entry with its
 * time, store, photo count and fading highlight.
 */
package com.quaririo.zhengdian.ui.screens

import android.text.format.DateFormat
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.components.EntrySticker
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 24-hour clock time for each row, such as 08:05 or 19:30; DateTimeFormatter is immutable, so one
 * top-level instance serves every row.
 */
private val listRowDateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Sorts newest first by epoch-millis datetime, then groups by the local date in zoneId; groupBy
 * keeps encounter order, so rows inside each section stay newest first, and sections are then
 * ordered by date descending. For example, 23:30 on one day and 00:10 the next land in two
 * sections, with the later day first. Empty input gives an empty list.
 */
internal fun groupEntriesByDay(
    entries: List<EntryWithPhotos>,
    zoneId: ZoneId = ZoneId.systemDefault(),
): List<ListDaySection> =
    entries
        .sortedByDescending { it.entry.datetime }
        .groupBy { item ->
            Instant.ofEpochMilli(item.entry.datetime).atZone(zoneId).toLocalDate()
        }
        .entries
        .sortedByDescending { it.key }
        .map { (date, items) -> ListDaySection(date, items) }

/**
 * Builds the day-header text: Chinese locales use a fixed month-day-weekday pattern, and others
 * ask Android for the locale's best pattern with a hard-coded fallback.
 */
internal fun formatDaySectionTitle(
    date: LocalDate,
    locale: Locale = Locale.getDefault(),
): String {
    val language = locale.language
    // Matches any Chinese variant (zh, zh-Hant and so on) by language prefix; any 星期 in the
    // formatted weekday is shortened to 周.
    if (language.startsWith("zh")) {
        return date
            .format(DateTimeFormatter.ofPattern("M月d日 · E", locale))
            .replace("星期", "周")
    }
    // runCatching turns any exception from the platform call into null so the fallback patterns
    // below are used.
    val bestPattern =
        runCatching {
            DateFormat.getBestDateTimePattern(locale, "MMMdEEEE")
        }.getOrNull()
    // A null or blank platform pattern falls back to a per-language pattern, with English-style
    // "EEEE, MMM d" for every other language.
    val pattern =
        bestPattern?.takeIf { it.isNotBlank() } ?: when (locale.language) {
            "ja" -> "M月d日(EEEE)"
            "ko" -> "M월 d일 EEEE"
            else -> "EEEE, MMM d"
        }
    return date.format(DateTimeFormatter.ofPattern(pattern, locale))
}

/**
 * Entry list screen; entryCount is kept separate from entries.size so the empty state can tell
 * "nothing recorded" apart from "nothing shown". Callers supply listState when they need scroll
 * position to outlive this composable.
 */
@Composable
fun ListScreen(
    entries: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onEntryClick: (String) -> Unit,
    entryCount: Int = entries.size,
    category: FoodCategory? = null,
    onCategoryChange: (FoodCategory?) -> Unit = {},
    highlightedEntryId: String? = null,
    listState: LazyListState = rememberLazyListState(),
    onDeleteEntry: ((String) -> Unit)? = null,
    onClearHighlight: () -> Unit = {},
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val triggerHaptic = rememberShikeHaptic()
    val defaultMealTitle = stringResource(R.string.default_meal_title)
    val zoneId = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    // The State object itself is kept so it can be handed to DismissEntryAction; the delegate
    // below reads and writes the same value.
    val pendingDeleteState = remember { mutableStateOf<EntryWithPhotos?>(null) }
    var pendingDeleteItem by pendingDeleteState

    // An entry passes the filter if any of its photos has the selected category, so an entry with
    // no photos never matches a non-null category.
    val filtered =
        remember(entries, category) {
            if (category == null) {
                entries
            } else {
                entries.filter { item ->
                    item.sortedPhotos.any { it.foodCategory == category }
                }
            }
        }
    // Recomputed only when the filtered list or the zone changes, so regrouping does not happen on
    // every recomposition.
    val sections = remember(filtered, zoneId) { groupEntriesByDay(filtered, zoneId) }

    // Restarts whenever the target id or the sections change, and the restart cancels any previous
    // run still waiting in its delay.
    LaunchedEffect(highlightedEntryId, sections) {
        val targetId = highlightedEntryId ?: return@LaunchedEffect
        // Running flat index of the next section header; it advances by one header plus that
        // section's rows for each section that misses.
        var headerIndex = 0
        // The sequence is lazy, so headerIndex only advances over sections before the match.
        // Example: sections of 2 and 3 rows, target is the second row of the second section, so
        // the first section pushes headerIndex to 3 and the result is 3 + 1 + 1 = 5.
        val targetIndex =
            sections
                .asSequence()
                .mapNotNull { section ->
                    val rowIndex = section.items.indexOfFirst { it.entry.id == targetId }
                    if (rowIndex < 0) {
                        headerIndex += 1 + section.items.size
                        null
                    } else {
                        headerIndex + 1 + rowIndex
                    }
                }.firstOrNull()
                ?: -1
        // The target is not in the visible list (for example it was filtered out by category), so
        // the highlight is dropped at once.
        if (targetIndex < 0) {
            onClearHighlight()
            return@LaunchedEffect
        }
        // Scroll first, then haptic, then keep the glow for 1.6 s before asking the caller to
        // clear it.
        listState.animateScrollToItem(targetIndex)
        triggerHaptic()
        delay(1_600L)
        onClearHighlight()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Pills are shown whenever any entry exists, so they stay reachable even when the current
        // filter leaves the list empty.
        if (entryCount > 0) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The when has no else branch, so a new FoodCategory value will not compile until
                // it is given an icon here.
                FoodCategory.entries.forEach { cat ->
                    val icon =
                        when (cat) {
                            FoodCategory.MEAL -> Icons.Outlined.Restaurant
                            FoodCategory.DRINK -> Icons.Outlined.LocalCafe
                            FoodCategory.DESSERT -> Icons.Outlined.Cake
                        }
                    // Tapping the selected pill clears the filter to null; tapping any other pill
                    // selects that category.
                    CategoryFilterPill(
                        label = stringResource(cat.labelRes),
                        icon = icon,
                        selected = category == cat,
                        onClick = {
                            triggerHaptic()
                            onCategoryChange(if (category == cat) null else cat)
                        },
                    )
                }
            }
        }

        if (filtered.isEmpty()) {
            // Branches are checked in order: no entries at all, then an active category, then any
            // other cause.
            val (msg, hint, emptyIcon) =
                when {
                    entryCount == 0 ->
                        Triple(
                            stringResource(R.string.empty_no_entries),
                            stringResource(R.string.empty_first_meal_hint),
                            Icons.Outlined.Restaurant,
                        )

                    // Reached when entries exist but none has a photo in this category.
                    category != null ->
                        Triple(
                            stringResource(
                                R.string.empty_no_category_fmt,
                                stringResource(category.labelRes),
                            ),
                            stringResource(R.string.empty_try_other_category),
                            Icons.Outlined.Restaurant,
                        )

                    else ->
                        Triple(
                            stringResource(R.string.empty_no_results),
                            stringResource(R.string.empty_try_other_word),
                            Icons.Outlined.Search,
                        )
                }
            // The bottom padding lifts the empty-state content above the true center.
            Box(
                modifier = Modifier.fillMaxSize().padding(bottom = 84.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        emptyIcon,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = colors.inkFaint,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(msg, color = colors.inkDim, style = typography.sectionTitle)
                    Spacer(Modifier.height(6.dp))
                    Text(hint, color = colors.inkFaint, style = typography.body)
                }
            }
        } else {
            // The large bottom content padding lets the last row scroll clear of the screen's
            // bottom edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 108.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Header-then-rows order here must match the index arithmetic in the highlight
                // effect, or the scroll lands on the wrong row.
                sections.forEach { section ->
                    item(key = "section-${section.date}") {
                        Text(
                            text = formatDaySectionTitle(section.date, locale),
                            modifier =
                                Modifier.padding(
                                    start = 4.dp,
                                    top = 10.dp,
                                    end = 4.dp,
                                    bottom = 8.dp,
                                ),
                            color = colors.accent,
                            maxLines = 1,
                            softWrap = false,
                            style =
                                typography.body.copy(
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 13.sp,
                                ),
                        )
                    }
                    // Rows are keyed by entry id so scroll position and item animations follow an
                    // entry across reorders; groupBy puts each entry in one section only.
                    items(
                        section.items.size,
                        key = { section.items[it].entry.id },
                        contentType = { null },
                    ) { index ->
                        val item = section.items[index]
                        // An end-to-start swipe asks for the same confirmation as a long press;
                        // the row springs back until the dialog deletes it.
                        SwipeToDismissBox(
                            state = rememberSwipeToDismissBoxState(confirmValueChange = DismissEntryAction(triggerHaptic, item, pendingDeleteState)),
                            backgroundContent = {},
                            enableDismissFromStartToEnd = false,
                            gesturesEnabled = onDeleteEntry != null,
                        ) {
                        // Receives the highlight flag by comparing ids, so only the row matching
                        // highlightedEntryId glows.
                        EntryListRow(
                            item = item,
                            resolvePhoto = resolvePhoto,
                            fallbackTitle = defaultMealTitle,
                            modifier =
                                Modifier
                                    .animateItem()
                                    .then(
                                        // Long press asks for confirmation before deleting
                                        if (onDeleteEntry != null) {
                                            // Keyed on the entry id so the gesture detector
                                            // restarts with the right item when a slot is reused
                                            // for a different entry.
                                            Modifier.pointerInput(item.entry.id) {
                                                detectTapGestures(
                                                    onLongPress = {
                                                        triggerHaptic()
                                                        pendingDeleteItem = item
                                                    },
                                                )
                                            }
                                        } else {
                                            // Without a delete callback no long-press handler is
                                            // attached.
                                            Modifier
                                        },
                                    ),
                            highlighted = item.entry.id == highlightedEntryId,
                            onClick = { onEntryClick(item.entry.id) },
                        )
                        }
                    }
                }
            }
        }
    }

    // The dialog appears only when an entry is pending and a delete callback exists.
    pendingDeleteItem?.let { entry ->
        onDeleteEntry?.let { deleteEntry ->
            AlertDialog(
                onDismissRequest = { pendingDeleteItem = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val id = entry.entry.id
                            pendingDeleteItem = null
                            deleteEntry(id)
                        },
                    ) {
                        // The delete label uses the accent color to set it apart from the cancel
                        // label.
                        Text(
                            stringResource(R.string.delete),
                            color = ZhengdianTheme.colors.accent,
                            style = ZhengdianTheme.typography.body.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDeleteItem = null }) {
                        // Cancel, like a dismiss request, only clears the pending entry and
                        // deletes nothing.
                        Text(
                            stringResource(R.string.cancel),
                            color = colors.ink,
                            style = ZhengdianTheme.typography.body,
                        )
                    }
                },
                title = {
                    Text(
                        text = stringResource(R.string.confirm_delete_entry),
                        color = colors.ink,
                        style = typography.sectionTitle,
                    )
                },
                text = {
                    Text(
                        text = entry.displayTitle(defaultMealTitle),
                        color = colors.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = typography.sectionTitle,
                    )
                },
                containerColor = colors.card,
            )
        }
    }
}

/**
 * Filter chip whose background and foreground colors cross-fade over 180 ms when selected changes.
 */
@Composable
private fun CategoryFilterPill(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val bg by animateColorAsState(
        if (selected) colors.accent else colors.cell,
        tween(180),
        label = "cat_pill_bg",
    )
    // Foreground color shared by the icon and the label so both change together.
    val fg by animateColorAsState(
        if (selected) colors.onAccent else colors.ink,
        tween(180),
        label = "cat_pill_fg",
    )
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(bg)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = fg)
        Text(
            text = label,
            color = fg,
            style = typography.body.copy(fontWeight = FontWeight.Medium, fontSize = 13.sp),
            maxLines = 1,
        )
    }
}

/**
 * One entry card: sticker, title, time and optional store, plus a photo count when the entry has
 * more than one photo. While highlighted is true the card fades in an accent border and tint.
 */
@Composable
fun EntryListRow(
    item: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    fallbackTitle: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    // Formatted in the system zone and remembered only by the datetime value.
    val timeText =
        remember(item.entry.datetime) {
            Instant
                .ofEpochMilli(item.entry.datetime)
                .atZone(ZoneId.systemDefault())
                .format(listRowDateTimeFormatter)
        }
    // Animates between 0 and 1 over 360 ms; the border and tint alphas below are multiplied by
    // this value.
    val highlightAlpha by
        animateFloatAsState(
            targetValue = if (highlighted) 1f else 0f,
            animationSpec = tween(360),
            label = "list_row_highlight",
        )
    val rowShape = RoundedCornerShape(18.dp)
    // The border is attached only while the highlight is visible. Example: dark theme at full
    // highlight gives border alpha 0.5 × 1 = 0.5, and halfway through the fade 0.25.
    val rowModifier =
        modifier
            .fillMaxWidth()
            .then(
                if (highlightAlpha > 0.01f) {
                    Modifier.border(
                        width = 1.5.dp,
                        color = colors.accent.copy(alpha = (if (isDark) 0.5f else 0.42f) * highlightAlpha),
                        shape = rowShape,
                    )
                } else {
                    Modifier
                },
            )
    Surface(
        modifier = rowModifier.clip(rowShape).clickable(onClick = onClick),
        shape = rowShape,
        color = colors.card,
    ) {
        Box {
            // Drawn before the content Row, so the tint sits under the text and sticker; light
            // theme at full highlight uses alpha 0.12.
            if (highlightAlpha > 0.01f) {
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            colors.accent.copy(alpha = (if (isDark) 0.16f else 0.12f) * highlightAlpha),
                        ),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EntrySticker(photos = item, resolvePhoto = resolvePhoto, sizeDp = 54.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the text column all remaining width, so long titles and store
                // names ellipsize instead of pushing out the photo count.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = item.displayTitle(fallbackTitle),
                        color = colors.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = typography.mealTitle.copy(fontSize = 15.5.sp),
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            timeText,
                            color = colors.inkDim,
                            maxLines = 1,
                            style = typography.shikeDate.copy(fontSize = 12.sp),
                        )
                        // The store is trimmed, and a null or blank value shows nothing, not an
                        // empty middle-dot item.
                        item.entry.store?.trim()?.takeIf { it.isNotEmpty() }?.let { shop ->
                            Text(
                                stringResource(R.string.fmt_middle_dot_item, shop),
                                modifier = Modifier.weight(1f),
                                color = colors.inkDim,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = typography.caption,
                            )
                        }
                    }
                }
                // The count badge uses photos.size and appears only for two or more photos.
                if (item.photos.size > 1) {
                    Spacer(Modifier.width(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Icon(
                            Icons.Outlined.PhotoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = colors.inkDim,
                        )
                        Text(
                            "${item.photos.size}",
                            color = colors.inkDim,
                            maxLines = 1,
                            style = typography.caption.copy(fontSize = 12.5.sp),
                        )
                    }
                }
            }
        }
    }
}
