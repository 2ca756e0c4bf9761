/*
 * Shows one month of meal entries as a full-screen deck of polaroid cards, in either a grid or a
 * swipeable carousel, with a header for switching months and opening a poster share sheet.
 * MonthPolaroidSheet holds all screen state (shown month, mode, menu, poster target), buckets
 * entries by local year-month, and passes the chosen month's entries down to GridPolaroidDeck or
 * CarouselPolaroidDeck. Both decks draw every entry with MonthPolaroidCard, which picks an empty
 * icon, a collage, a sticker or a plain photo from the entry's photos. The poster sheet is
 * composed outside the modal, with the theme values read before the modal.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.components.GridCollageRect
import com.quaririo.zhengdian.ui.components.PresentFullscreenModal
import com.quaririo.zhengdian.ui.components.StackCollageView
import com.quaririo.zhengdian.ui.components.StickerImage
import com.quaririo.zhengdian.ui.theme.LocalIsDarkTheme
import com.quaririo.zhengdian.ui.theme.LocalZhengdianColors
import com.quaririo.zhengdian.ui.theme.PaperBackground
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * Card paper fills for dark and light themes, chosen per card at the `paper` value in
 * MonthPolaroidCard.
 */
private val RecapPolaroidLightPaperColor = Color(0xFFFBF7EE)
private val RecapPolaroidDarkPaperColor = Color(0xFF30261D)
/**
 * Month/day label under each card, such as "03/07". The label carries no year because every card
 * on screen is from the same month.
 */
private val recapCardDateFormatter = DateTimeFormatter.ofPattern("MM/dd")

/**
 * Full-screen recap of the entries of one month as polaroid cards,
 * shown either as a grid or as a carousel.
 */
@Composable
fun MonthPolaroidSheet(
    entries: List<EntryWithPhotos>,
    initialMonth: YearMonth,
    resolvePhoto: (String) -> File?,
    weekStart: WeekStartPreference = WeekStartPreference.SYSTEM,
    cities: CityDisplay? = null,
    onDismiss: () -> Unit,
    onEntryClick: (entryId: String) -> Unit,
) {
    // The device zone decides which month an entry belongs to, both for the menu counts and for
    // the shown list. An entry near midnight on a month boundary can land in a different month on
    // another zone.
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    val haptic = rememberShikeHaptic()
    val colors = ZhengdianTheme.colors
    val dark = ZhengdianTheme.isDark

    // Keyed on initialMonth, so a new initialMonth from the caller replaces any month the user
    // picked in the menu.
    var displayedMonth by remember(initialMonth) { mutableStateOf(initialMonth) }
    // Chooses which deck the AnimatedContent below shows: true for the carousel, false for the
    // grid.
    var carouselMode by remember { mutableStateOf(false) }
    var monthMenuOpen by remember { mutableStateOf(false) }
    // While non-null, the poster share sheet is composed at the end of this function. Its
    // onDismiss sets this back to null.
    var posterEntry by remember { mutableStateOf<CollectionPosterTarget?>(null) }

    // Counts entries per local year-month and sorts newest first. For example, two March entries
    // and one February entry give [March(2), February(1)]. Months with no entries never appear, so
    // a displayedMonth without entries has no row in the menu.
    val months = remember(entries, zone) {
        entries.groupingBy { YearMonth.from(Instant.ofEpochMilli(it.entry.datetime).atZone(zone)) }
            .eachCount()
            .toList()
            .sortedByDescending { (month, _) -> month }
            .map { (month, count) -> MonthCountOption(month, count) }
    }
    // Keeps only the entries whose local month equals displayedMonth, newest datetime first. An
    // empty result switches the body to the "no entries" text.
    val monthEntries = remember(entries, displayedMonth, zone) {
        entries
            .filter { YearMonth.from(Instant.ofEpochMilli(it.entry.datetime).atZone(zone)) == displayedMonth }
            .sortedByDescending { it.entry.datetime }
    }

    // Dark theme asks for dark system-bar icons, and light theme for light ones.
    PresentFullscreenModal(lightSystemBars = !dark, onDismiss = onDismiss) {
        // Read again inside the modal's content so the deck uses the theme values in effect in
        // this scope. This shadows the outer `colors`, which is still used for the poster sheet.
        val colors = ZhengdianTheme.colors
        val typography = ZhengdianTheme.typography
        PaperBackground {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                propagateMinConstraints = false,
            ) {
                val contentWidth = maxWidth
                // Side padding steps with available width. For example, 400dp gives 16dp, 600dp
                // gives 24dp and 900dp gives 32dp.
                val horizontalPadding = when {
                    contentWidth < 520.dp -> 16.dp
                    contentWidth < 760.dp -> 24.dp
                    else -> 32.dp
                }
                // Below 760dp the column uses the full width. Above that it is capped and centred,
                // for example 900dp gives 720dp and 1200dp gives 820dp.
                val maxContentWidth = when {
                    contentWidth < 760.dp -> contentWidth
                    contentWidth < 1040.dp -> 720.dp
                    else -> 820.dp
                }
                // Wide layouts (760dp or more) get 22dp. Narrow ones under 420dp get 14dp, and the
                // rest 18dp. The 760dp check comes first, so the 420dp branch only sees widths
                // under 760dp.
                val topPadding = when {
                    contentWidth >= 760.dp -> 22.dp
                    maxWidth < 420.dp -> 14.dp
                    else -> 18.dp
                }
                // widthIn before fillMaxWidth makes the column fill the width up to the cap, and
                // align(Center) centres the capped column. Insets are applied before the padding,
                // so the padding sits inside the system bars.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .widthIn(max = maxContentWidth)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = horizontalPadding, vertical = topPadding),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Picking a month gives haptic feedback, switches the shown month and closes
                    // the menu in one step. The poster callback captures the month's entries and
                    // month as they are at this recomposition.
                    MonthPolaroidHeader(
                        selectedMonth = displayedMonth,
                        carouselMode = carouselMode,
                        months = months,
                        menuExpanded = monthMenuOpen,
                        locale = locale,
                        contentPadding = horizontalPadding,
                        onMonthSelected = { month ->
                            haptic()
                            displayedMonth = month
                            monthMenuOpen = false
                        },
                        onToggleMenu = { monthMenuOpen = !monthMenuOpen },
                        onPoster = { posterEntry = CollectionPosterTarget.Monthly(monthEntries, displayedMonth) },
                        onClose = onDismiss,
                    )
                    // weight(1f) gives the empty state all height left under the header, so
                    // Arrangement.Center puts the message in the middle of the screen.
                    if (monthEntries.isEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            verticalArrangement = Arrangement.Center,
                        ) {
                        Text(
                                text = stringResource(R.string.month_no_entries),
                                color = colors.inkDim,
                                style = typography.mealTitle,
                                modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                        }
                    } else {
                        // Switching mode cross-fades the decks. The incoming one fades in over
                        // 220ms while growing from 0.985 scale, and the outgoing one fades out
                        // over 180ms while growing to 1.015.
                        AnimatedContent(
                            targetState = carouselMode,
                            transitionSpec = {
                                fadeIn(tween(220)) +
                                    scaleIn(initialScale = 0.985f, animationSpec = tween(260)) togetherWith
                                    fadeOut(tween(180)) + scaleOut(
                                    targetScale = 1.015f,
                                    animationSpec = tween(220),
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            label = "month_recap_mode",
                        ) { carousel ->
                            if (carousel) {
                                CarouselPolaroidDeck(
                                    items = monthEntries,
                                    resolvePhoto = resolvePhoto,
                                    onEntryClick = onEntryClick,
                                )
                            } else {
                                GridPolaroidDeck(
                                    items = monthEntries,
                                    resolvePhoto = resolvePhoto,
                                    onEntryClick = onEntryClick,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed after and outside the modal. The colours and dark flag captured at the top of
    // MonthPolaroidSheet are provided again so the sheet draws with the same theme as the recap.
    posterEntry?.let { entry ->
        CompositionLocalProvider(
            LocalZhengdianColors provides colors,
            LocalIsDarkTheme provides dark,
        ) {
        CollectionPosterShareSheet(
            target = entry,
            resolvePhoto = resolvePhoto,
            weekStart = weekStart,
                cities = cities,
            onDismiss = { posterEntry = null },
        )
        }
    }
}

/**
 * Top row of the recap: the shown month, which opens a menu of the months that have entries, then
 * the poster and close buttons.
 */
@Composable
private fun MonthPolaroidHeader(
    selectedMonth: YearMonth,
    @Suppress("UNUSED_PARAMETER") carouselMode: Boolean,
    months: List<MonthCountOption>,
    menuExpanded: Boolean,
    locale: Locale,
    contentPadding: Dp,
    onMonthSelected: (YearMonth) -> Unit,
    onToggleMenu: () -> Unit,
    onPoster: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The start inset is a quarter of the page padding, for example 16dp becomes 4dp, so the month
    // label sits nearly flush with the cards.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = contentPadding / 4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            // Clip comes before clickable so the press ripple is confined to the rounded 10dp
            // shape around the label and arrow.
            Row(
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onToggleMenu).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formatChapterMonthLabel(selectedMonth, true, locale),
                    style = typography.sectionTitle.copy(fontSize = 22.sp),
                    color = colors.ink,
                    maxLines = 1,
                )
                Icon(Icons.Outlined.ExpandMore, contentDescription = null, tint = colors.inkDim)
            }
            // Dismissing calls the same toggle. Because the menu only shows while expanded is
            // true, the toggle always closes it.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = onToggleMenu) {
                // Each row shows the month and its meal count through the plural resource, and the
                // shown month is tinted with the accent colour. The list follows the newest-first
                // order of `months`.
                months.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                "${formatChapterMonthLabel(option.yearMonth, true, locale)} · " +
                                    pluralStringResource(R.plurals.meals_count, option.count, option.count),
                                color = if (option.yearMonth == selectedMonth) colors.accent else colors.ink,
                            )
                        },
                        onClick = { onMonthSelected(option.yearMonth) },
                    )
                }
            }
        }
        // Opens the poster share sheet for the current month's entries through the onPoster
        // callback.
        IconButton(onClick = onPoster) {
            Icon(Icons.Outlined.IosShare, contentDescription = stringResource(R.string.share_style_poster), tint = colors.ink)
        }
        // Dismisses the whole recap, the same as the modal's own dismiss.
        IconButton(onClick = onClose) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.action_close), tint = colors.ink)
        }
    }
}

/**
 * Lays the month out as a lazy grid of compact cards, each tilted by a small angle derived from
 * its id.
 */
@Composable
private fun GridPolaroidDeck(
    items: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onEntryClick: (String) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val gap = 14.dp
        // Subtracts the grid's 16dp start and end padding and never goes under 240dp, so very
        // narrow widths still compute at least two columns.
        val availableWidth = (maxWidth - 32.dp).coerceAtLeast(240.dp)
        // Columns of about 192dp each, never fewer than two
        val colCount = maxOf(2, ((availableWidth + gap) / 192.dp).toInt())
        // Fixed column count from the formula above. For example, a maxWidth of 432dp gives
        // available 400dp and (400+14)/192 = 2.15, so 2 columns. A maxWidth of 700dp gives
        // (668+14)/192 = 3.55, so 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Fixed(colCount),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Keyed by entry id so items keep their state when the list changes order or content.
            itemsIndexed(items, key = { _, photos -> photos.entry.id }) { _, photos ->
                // Slight tilt per entry that stays the same across recompositions
                val tilt = (stableSeed(photos.entry.id) % 5 - 2) * 0.6f
                // The tilt is stableSeed modulo 5 (0..4) minus 2, times 0.6, so it ranges over
                // -1.2 to 1.2 degrees. For example, a seed of 4 modulo 5 gives (4-2)*0.6 = 1.2.
                // graphicsLayer rotates only the drawing, so grid cells keep their layout size.
                MonthPolaroidCard(
                    photos = photos,
                    resolvePhoto = resolvePhoto,
                    compact = true,
                    onClick = { onEntryClick(photos.entry.id) },
                    modifier = Modifier.graphicsLayer { rotationZ = tilt },
                )
            }
        }
    }
}

/**
 * Shows one full-size card at a time in a horizontal pager, with the current entry's note and a
 * page indicator below.
 */
@Composable
private fun CarouselPolaroidDeck(
    items: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The page count is read through a lambda, so the pager follows changes in the size of items.
    val pagerState = rememberPagerState(pageCount = { items.size })
    // Clamps the page into the list. An empty list gives 0, getOrNull then returns null and the
    // note is empty.
    val currentIndex = pagerState.currentPage.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    // Uses the trimmed note of the centred page. A blank or null note becomes an empty string.
    val activeNote = items.getOrNull(currentIndex)?.entry?.note?.trim().orEmpty()
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The card is 76dp narrower than the deck, clamped to 260..340dp. For example, 400dp gives
        // 324dp and 800dp gives 340dp.
        val cardWidth = (maxWidth - 76.dp).coerceIn(260.dp, 340.dp)
        // Padding that centres the card in the pager, for example (400-324)/2 = 38dp, so
        // neighbouring cards peek in at the sides. It never goes under 16dp.
        val horizontalPadding = ((maxWidth - cardWidth) / 2).coerceAtLeast(16.dp)
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Weights 0.5 above and 0.7 below split the spare height, so the card block sits a
            // little above the vertical centre.
            Spacer(modifier = Modifier.weight(0.5f))
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = horizontalPadding),
                pageSpacing = 16.dp,
                verticalAlignment = Alignment.CenterVertically,
            ) { page ->
                val item = items[page]
                // Pages away from the centre are drawn slightly smaller
                val pageOffset = ((pagerState.currentPage - page) + pagerState.currentPageOffsetFraction)
                    .absoluteValue
                    .coerceIn(0f, 1f)
                // Every page uses the same fixed card width, so the pager's content padding alone
                // decides how much of the neighbours shows.
                MonthPolaroidCard(
                    photos = item,
                    resolvePhoto = resolvePhoto,
                    compact = false,
                    onClick = { onEntryClick(item.entry.id) },
                    modifier = Modifier
                        .width(cardWidth)
                        .graphicsLayer {
                            // A page at the centre (offset 0) keeps scale 1. One full page away it
                            // shrinks to 0.92, and halfway through a swipe it is 0.96.
                            val scale = 1f - 0.08f * pageOffset
                            scaleX = scale
                            scaleY = scale
                        },
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // An empty note still draws a single space, made fully transparent, in a fixed 44dp
            // box, so the indicator below does not jump when swiping between pages with and
            // without notes.
            Text(
                text = activeNote.ifEmpty { " " },
                modifier = Modifier
                    .width(cardWidth)
                    .height(44.dp),
                color = colors.inkDim.copy(alpha = if (activeNote.isEmpty()) 0f else 1f),
                style = typography.shikeNote,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Uses the clamped index, so the indicator stays in range even for an empty list.
            RecapPageIndicator(count = items.size, current = currentIndex)
            Spacer(modifier = Modifier.weight(0.7f))
        }
    }
}

/**
 * Shows the carousel position as a row of dots for up to 10 pages, or as a "current / total" text
 * beyond that.
 */
@Composable
private fun RecapPageIndicator(
    count: Int,
    current: Int,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // Ten pages or fewer get one dot each, and the active dot is drawn wider. More pages switch to
    // the numeric label below.
    if (count <= 10) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.cell.copy(alpha = 0.78f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(count) { index ->
                val active = index == current
                // The active dot animates to 16dp wide over 200ms, and the others shrink back to
                // 6dp round dots.
                val width by animateDpAsState(
                    targetValue = if (active) 16.dp else 6.dp,
                    animationSpec = tween(200),
                    label = "recap_dot_width",
                )
                Box(
                    modifier = Modifier
                        .width(width)
                        .height(6.dp)
                        .clip(CircleShape)
                        .background(
                            if (active) colors.accent else colors.inkFaint.copy(alpha = 0.38f),
                        ),
                )
            }
        }
    } else {
        // current is zero-based, so it is shown plus one. For example, current 11 of 15 reads "12
        // / 15".
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.cell.copy(alpha = 0.78f))
                .padding(horizontal = 12.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Tabular figures keep every digit the same width, so the pill does not change width
            // as the number changes.
            Text(
                text = "${current + 1} / $count",
                color = colors.inkDim,
                style = typography.caption.copy(
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    fontFeatureSettings = "tnum",
                ),
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws one entry as a polaroid: a square photo area, a one-line title and a one-line subtitle.
 * compact selects the smaller measurements used by the grid.
 */
@Composable
private fun MonthPolaroidCard(
    photos: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    compact: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val dark = ZhengdianTheme.isDark
    val defaultTitle = stringResource(R.string.default_meal_title)
    // Recomputed only when the entry or the default title string changes. The default title is
    // passed in for entries that need a fallback.
    val title = remember(photos, defaultTitle) { photos.displayTitle(defaultTitle) }
    // Formatted in the device zone, the same zone used for grouping months, so the day matches the
    // month the card is filed under.
    val dateLabel = remember(photos.entry.datetime) {
        Instant.ofEpochMilli(photos.entry.datetime)
            .atZone(ZoneId.systemDefault())
            .format(recapCardDateFormatter)
    }
    val photoList = photos.visiblePhotos
    val displayMode = photos.resolvedDisplayStyle
    // A store name that is not blank wins and is trimmed, otherwise the date is used. For example,
    // store "  Noodle Bar " gives "Noodle Bar", while a null or whitespace store gives the "MM/dd"
    // date.
    val meta = dateLabel
        .takeUnless { photos.entry.store?.isNotBlank() == true }
        ?: photos.entry.store.orEmpty().trim()
    // Only entries with more than one visible photo get the photo count added after the store or
    // date.
    val subtitle = if (photoList.size > 1) {
        "$meta · ${stringResource(R.string.total_photos_fmt, photoList.size)}"
    } else {
        meta
    }
    // The compact values below are the grid sizes, and the larger ones are the carousel sizes.
    val shape = RoundedCornerShape(if (compact) 8.dp else 10.dp)
    val side = if (compact) 7.dp else 11.dp
    val topPad = if (compact) 7.dp else 11.dp
    val bottomPad = if (compact) 10.dp else 14.dp
    val titleSize = if (compact) 13.5.sp else 15.5.sp
    val subTitleSize = if (compact) 10.5.sp else 11.5.sp
    val paper = if (dark) RecapPolaroidDarkPaperColor else RecapPolaroidLightPaperColor
    // Outline colour around cutout stickers, off-white in the dark theme and white in the light
    // one.
    val sticker = if (dark) Color(0xFFF0E9DA) else Color.White
    val shadow = if (compact) 4.dp else 7.dp

    // The shadow is drawn by the modifier in the theme's soft shadow colour, so the Surface's own
    // elevations are zero to avoid a second shadow. Clip before clickable keeps the ripple inside
    // the rounded card.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = shadow,
                shape = shape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            )
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = paper,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(side, topPad, side, bottomPad),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // aspectRatio(1f) makes the photo area a square as wide as the card's inner width. The
            // tinted background shows behind stickers, collages and the empty icon.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colors.cell.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                // Cases are checked in order. No photos shows the icon. Several photos with STACK
                // gives a stacked collage, and several photos with any style but COVER gives a
                // grid collage. Everything else, including several photos with COVER, shows only
                // the first photo.
                when {
                    photoList.isEmpty() -> Icon(
                        imageVector = Icons.Outlined.Restaurant,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 26.dp else 34.dp),
                        tint = colors.inkFaint,
                    )

                    photoList.size > 1 && displayMode == EntryDisplayStyle.STACK -> {
                        StackCollageView(
                            photoList,
                            resolvePhoto,
                            Modifier
                                .fillMaxSize()
                                .padding(if (compact) 6.dp else 8.dp),
                            compact,
                            1f,
                        )
                    }

                    photoList.size > 1 && displayMode != EntryDisplayStyle.COVER -> {
                        GridCollageRect(
                            photos = photoList,
                            resolvePhoto = resolvePhoto,
                            modifier = Modifier.fillMaxSize(),
                            gap = 4.dp,
                            cornerRadius = 2.dp,
                        )
                    }

                    else -> {
                        val singlePhoto = photoList.first()
                        // There is no file when the photo has no file name or when resolvePhoto
                        // returns null for it.
                        val file = singlePhoto.fileName?.let(resolvePhoto)
                        // A cutout photo with a file is drawn as an outlined sticker, and any
                        // other photo with a file is cropped to fill the square. Without a file
                        // the placeholder icon is shown instead.
                        if (singlePhoto.isCutout && file != null) {
                            StickerImage(
                                file = file,
                                contentDescription = title,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(if (compact) 8.dp else 12.dp),
                                outline = if (compact) 2.dp else 2.6.dp,
                                outlineColor = sticker,
                            )
                        } else if (file != null) {
                            AsyncImage(
                                model = file,
                                contentDescription = title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.Restaurant,
                                contentDescription = null,
                                modifier = Modifier.size(if (compact) 26.dp else 34.dp),
                                tint = colors.inkFaint,
                            )
                        }
                    }
                }
            }

            // Gap between the photo square and the title, larger for carousel cards.
            Spacer(modifier = Modifier.height(if (compact) 7.dp else 9.dp))
            // The title is kept to a single ellipsised line so every card in a grid row has the
            // same height.
            Text(
                text = title,
                style = typography.mealTitle.copy(
                    fontSize = titleSize,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = if (compact) 18.sp else 20.sp,
                ),
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
            )
            Spacer(modifier = Modifier.height(2.dp))
            // The store or date line, with the photo count when there is one. It uses tabular
            // figures and is cut to one line.
            Text(
                text = subtitle,
                style = typography.caption.copy(
                    fontSize = subTitleSize,
                    lineHeight = if (compact) 14.sp else 15.sp,
                    fontFeatureSettings = "tnum",
                ),
                color = colors.inkDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
            )
        }
    }
}

/** Deterministic non-negative hash of an id (djb2 variant using xor). */
private fun stableSeed(id: String): Int =
    id.fold(5381) { acc, char -> ((acc shl 5) + acc) xor char.code } and Int.MAX_VALUE
