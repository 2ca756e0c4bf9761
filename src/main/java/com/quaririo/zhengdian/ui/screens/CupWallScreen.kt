/*
 * Renders the cup sticker wall as a Compose screen. It takes a list of entries, keeps those with a
 * pickup code or a sticker file, and shows them either as a two-column masonry wall or as a
 * four-column grid of numbered slots 000 to 999, followed by a section for codes that map to no
 * slot. CupWallScreen derives every list with remember from its inputs and its local filter state,
 * then passes single entries to the card composables below. Each card chooses between a photo
 * look, a paper-note look and a placeholder. The sticker style is either supplied by the caller or
 * kept in shared preferences. A share button opens a poster sheet over the screen.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Zero-padded month and day with no year, used by the latest-entry row in the summary card. The
 * formatter below adds a 24-hour hour and minute and is used by the paper note card. Both are
 * built once and shared, which works because DateTimeFormatter is immutable.
 */
internal val cupShortDateFormatter = DateTimeFormatter.ofPattern("MM/dd")
internal val cupDateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd HH:mm")

/**
 * Builds a fresh formatter on every call with the current default locale, giving the year, the
 * character 年, the month without zero padding and 月. It labels both the month items in the wall
 * filter menu and the active-filter capsule, so the two always read the same.
 */
internal fun formatCupYearMonth(ym: YearMonth): String =
    ym.format(DateTimeFormatter.ofPattern("yyyy年M月", Locale.getDefault()))

/**
 * Hosts both views of the cup wall. entries is the unfiltered input, and each derived list below
 * is recomputed through remember only when its keys change. resolvePhoto maps a stored sticker
 * file name to a File, or to null when it cannot, and drives every photo-versus-paper choice. When
 * visualStyle is null the locally remembered style is shown; when onVisualStyleChange is null the
 * screen persists changes itself. weekStart and cityDisplay are not used on the screen and only
 * pass through to the poster sheet.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CupWallScreen(
    entries: List<EntryWithPhotos>,
    onBack: () -> Unit,
    onEntryClick: (String) -> Unit,
    onCodeClick: (String) -> Unit = {},
    resolvePhoto: (String) -> File? = { null },
    onAddCupSticker: () -> Unit = {},
    visualStyle: CupStickerVisualStyle? = null,
    onVisualStyleChange: ((CupStickerVisualStyle) -> Unit)? = null,
    weekStart: WeekStartPreference = WeekStartPreference.SYSTEM,
    cityDisplay: CityDisplay? = null,
) {
    // The context is used only for the shared preferences that back the local sticker style.
    val context = LocalContext.current
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val haptic = rememberShikeHaptic()
    // Captured once while this screen stays in composition, so every month bucket and month filter
    // below uses the same zone. A zone change while the screen is open is not picked up until the
    // screen leaves composition.
    val zoneId = remember { ZoneId.systemDefault() }

    // Read from shared preferences only the first time this screen is composed. The raw string
    // stored under cupWallVisualStyle and RAW_STICKER are both handed to
    // CupStickerVisualStyle.fromRaw. Later changes go through updateVisualStyle rather than
    // rereading preferences.
    var storedVisualStyle by remember {
        val prefs = context.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE)
        mutableStateOf(
            CupStickerVisualStyle.fromRaw(
                prefs.getString("cupWallVisualStyle", null),
                CupStickerVisualStyle.RAW_STICKER,
            ),
        )
    }
    // 外部传入的样式优先，否则用本地保存的样式。
    val effectiveVisualStyle = visualStyle ?: storedVisualStyle
    // Every change first updates storedVisualStyle, so the wall redraws at once when the caller
    // supplies no visualStyle. With no onVisualStyleChange, the new rawValue is written with
    // apply, which commits in the background. With a callback, the write is skipped and the caller
    // decides what to keep. The lambda is remembered against the callback and the context, so a
    // new callback instance replaces it.
    val updateVisualStyle: (CupStickerVisualStyle) -> Unit = remember(onVisualStyleChange, context) {
        { next ->
            storedVisualStyle = next
            if (onVisualStyleChange == null) {
                context.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("cupWallVisualStyle", next.rawValue)
                    .apply()
            } else {
                onVisualStyleChange(next)
            }
        }
    }

    // A non-null target opens CollectionPosterShareSheet at the end of this function; its
    // onDismiss sets the target back to null.
    var posterTarget by remember { mutableStateOf<CollectionPosterTarget?>(null) }
    // Keeps entries that have a non-blank pickup code or a non-blank sticker file name. An entry
    // with a null code and only a sticker file stays on the wall and counts towards the sticker
    // total. It lands in neither byNumber nor otherCodes.
    val allPickupEntries = remember(entries) {
        entries.filter { !it.entry.pickupCode.isNullOrBlank() || !it.entry.pickupStickerFile.isNullOrBlank() }
    }
    // Groups entries by the slot number that PickupCode.wallNumber gives for their code, keeping
    // input order inside each group. Entries whose code yields null are dropped here. The key
    // count is the lit-slot count shown in the summary, so three entries sharing one number light
    // a single slot and show a count of 3 in that grid cell.
    val byNumber = remember(allPickupEntries) {
        allPickupEntries.mapNotNull { ww ->
            ww.entry.pickupCode?.let { code -> PickupCode.wallNumber(code) }?.let { it to ww }
        }
            .groupBy({ it.first }, { it.second })
    }
    // Collects trimmed, non-empty codes that map to no slot number, one group per exact trimmed
    // code, sorted in plain string order. These groups fill the trailing section of the grid.
    // Because of the trimming, " A1 " and "A1" end up in the same group.
    val otherCodes = remember(allPickupEntries) {
        allPickupEntries.mapNotNull { ww ->
            val code = ww.entry.pickupCode?.trim().orEmpty()
            if (code.isNotEmpty() && PickupCode.wallNumber(code) == null) code to ww else null
        }
            .groupBy({ it.first }, { it.second })
            .map { (code, list) -> OtherCodeGroup(code, list) }
            .sortedBy { it.code }
    }
    // Distinct months of the pickup entries, in the order they first appear in entries rather than
    // sorted. These are the only choices the wall's month filter menu offers.
    val availableMonths = remember(allPickupEntries, zoneId) {
        allPickupEntries
            .map { YearMonth.from(java.time.Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId)) }
            .distinct()
    }

    // Each mode keeps its own filter state. The month applies only to the wall, while status and
    // block apply only to the grid. Switching mode leaves the other mode's choices in place for
    // when it returns.
    var mode by remember { mutableStateOf(CupWallMode.WALL) }
    var selectedMonth by remember { mutableStateOf<YearMonth?>(null) }
    var statusFilter by remember { mutableStateOf(CupSlotFilter.ALL) }
    var selectedBlock by remember { mutableStateOf<Int?>(null) }
    var filterMenuExpanded by remember { mutableStateOf(false) }

    // A null selectedMonth means no month filter. Each entry's epoch milliseconds become a
    // YearMonth in zoneId, the same bucketing availableMonths uses. Any month picked from the menu
    // therefore matches at least the entries it came from.
    val wallEntries = remember(allPickupEntries, selectedMonth, zoneId) {
        val month = selectedMonth
        if (month == null) allPickupEntries else allPickupEntries
            .filter { YearMonth.from(java.time.Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId)) == month }
    }
    // Only the filters of the current mode count. This flag tints the filter icon and decides
    // whether a capsule with the filter label is shown.
    val hasActiveFilter = if (mode == CupWallMode.WALL) {
        selectedMonth != null
    } else {
        statusFilter != CupSlotFilter.ALL || selectedBlock != null
    }

    // Block b selects the hundred numbers starting at b*100, so block 3 gives 300..399 and block 9
    // gives 900..999. With no block, the whole range 0..999 is used, which is 1000 slots.
    val gridRange = remember(selectedBlock) {
        val b = selectedBlock
        if (b != null) (b * 100..b * 100 + 99) else 0..999
    }
    // Filters slot numbers by status against byNumber: COLLECTED keeps numbers that have entries,
    // UNCOLLECTED keeps those without, and ALL keeps the range as it is. For example, block 0 with
    // COLLECTED and entries only at 7 and 42 leaves [7, 42].
    val visibleNumbers = remember(gridRange, statusFilter, byNumber) {
        gridRange.filter { n ->
            when (statusFilter) {
                CupSlotFilter.ALL -> true
                CupSlotFilter.COLLECTED -> byNumber.contains(n)
                CupSlotFilter.UNCOLLECTED -> !byNumber.contains(n)
            }
        }
    }

    // Both the app bar and the content use zero window insets, so any system bar padding has to
    // come from the surrounding layout. The transparent container lets whatever is drawn behind
    // the screen show through.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                windowInsets = WindowInsets(0, 0, 0, 0),
                actions = {
                    IconButton(
                        onClick = { haptic(); onAddCupSticker() },
                    ) {
                        Icon(
                            Icons.Rounded.Add,
                            contentDescription = null,
                            tint = colors.ink,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    // 创建海报：海报按钮只在有出签码时出现。
                    if (allPickupEntries.isNotEmpty()) {
                        // The poster opens with every pickup entry, regardless of filters. The
                        // template follows the current view, and only the wall view passes its
                        // month filter on; the grid never passes a month.
                        IconButton(
                            onClick = { haptic(); posterTarget = CollectionPosterTarget.CupWall(
                                    entries = allPickupEntries,
                                    initialTemplate = if (mode == CupWallMode.GRID) {
                                        CollectionPosterTemplate.CUP_STAMP_MATRIX
                                    } else {
                                        CollectionPosterTemplate.CUP_SPECIMEN_BOARD
                                    },
                                    initialMonth = if (mode == CupWallMode.WALL) selectedMonth else null,
                                )
                            },
                        ) {
                            Icon(
                                Icons.Rounded.Share,
                                contentDescription = stringResource(R.string.city_poster_action),
                                tint = colors.ink,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                    }
                    IconButton(
                        onClick = {
                            haptic()
                            mode = if (mode == CupWallMode.WALL) CupWallMode.GRID else CupWallMode.WALL
                        },
                    ) {
                        // This button's click swaps mode between WALL and GRID. That in turn swaps
                        // the title, the filter menu contents and the whole content area below.
                        Icon(
                            Icons.Rounded.Menu,
                            contentDescription = null,
                            tint = colors.ink,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    // 筛选：签码墙按月份，签位按收集状态和百位区段。
                    Box {
                        // The icon is drawn in full ink while the current mode has a filter set,
                        // and in the softer ink otherwise. This is the only hint on the bar that a
                        // filter is on.
                        IconButton(
                            onClick = { haptic(); filterMenuExpanded = true },
                        ) {
                            Icon(
                                Icons.Rounded.DateRange,
                                contentDescription = null,
                                tint = if (hasActiveFilter) colors.ink else colors.inkSoft,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        // The items are rebuilt from mode each time the menu shows, and every item
                        // both changes a filter and closes the menu.
                        DropdownMenu(
                            expanded = filterMenuExpanded,
                            onDismissRequest = { filterMenuExpanded = false },
                        ) {
                            if (mode == CupWallMode.WALL) {
                                // Tapping the month that is already selected clears it back to
                                // null, so the same item turns the filter on and off.
                                availableMonths.forEach { month ->
                                    DropdownMenuItem(
                                        text = { Text(formatCupYearMonth(month)) },
                                        onClick = {
                                            selectedMonth = if (selectedMonth == month) null else month
                                            filterMenuExpanded = false
                                        },
                                    )
                                }
                            } else {
                                // Status items toggle: picking the active status returns to ALL.
                                // Below them, the ten block items from 000–099 through 900–999
                                // toggle selectedBlock the same way. Status and block filters
                                // combine.
                                listOf(CupSlotFilter.COLLECTED, CupSlotFilter.UNCOLLECTED).forEach { filter ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(
                                                    if (filter == CupSlotFilter.COLLECTED) R.string.filter_collected
                                                    else R.string.filter_unlit,
                                                ),
                                            )
                                        },
                                        onClick = {
                                            statusFilter = if (statusFilter == filter) CupSlotFilter.ALL else filter
                                            filterMenuExpanded = false
                                        },
                                    )
                                }
                                (0..9).forEach { block ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(String.format(Locale.ROOT, "%03d–%03d", block * 100, block * 100 + 99))
                                        },
                                        onClick = {
                                            selectedBlock = if (selectedBlock == block) null else block
                                            filterMenuExpanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                },
                title = {
                    Text(
                        when (mode) {
                            // The title follows the mode only; filters do not change it.
                            CupWallMode.WALL -> stringResource(R.string.shike_supermarket_title)
                            CupWallMode.GRID -> stringResource(R.string.wall_slots_view)
                        },
                        style = typography.h2,
                        color = colors.ink,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = { haptic(); onBack() },
                        modifier = Modifier.size(44.dp),
                    ) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                            tint = colors.inkSoft,
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = colors.paper.copy(alpha = 0.94f),
                    titleContentColor = colors.ink,
                ),
            )
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val activeFilterLabel = if (!hasActiveFilter) null else {
            // The label lists the current mode's filters: the formatted month on the wall, or on
            // the grid the status text and the block range joined by a middle dot. For example,
            // the collected label with block 2 gives "<label> · 200–299". It stays null when no
            // filter is active, which hides the capsule.
            if (mode == CupWallMode.WALL) {
                selectedMonth?.let(::formatCupYearMonth)
            } else {
                buildList {
                    when (statusFilter) {
                        CupSlotFilter.COLLECTED -> add(stringResource(R.string.filter_collected))
                        CupSlotFilter.UNCOLLECTED -> add(stringResource(R.string.filter_unlit))
                        CupSlotFilter.ALL -> Unit
                    }
                    // Locale.ROOT keeps the digits ASCII and zero-padded to three places whatever
                    // the device locale, matching the menu item text.
                    selectedBlock?.let { b -> add(String.format(Locale.ROOT, "%03d–%03d", b * 100, b * 100 + 99)) }
                }.joinToString(" · ")
            }
        }

        // Both views start with the same summary card, built from all pickup entries, so its
        // counts never reflect filters.
        if (mode == CupWallMode.WALL) {
            // Two fixed columns. Cards other than the full-line headers go into whichever column
            // is shorter, which gives the masonry look from cards of different heights.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 36.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalItemSpacing = 14.dp,
            ) {
                // A full-line header. latest is simply the first pickup entry in the order of
                // entries as passed in.
                item(key = "summary", span = StaggeredGridItemSpan.FullLine) {
                    CupWallSummaryCard(
                        litCount = byNumber.size,
                        totalStickers = allPickupEntries.size,
                        latest = allPickupEntries.firstOrNull(),
                        resolvePhoto = resolvePhoto,
                        isDark = isDark,
                        onEntryClick = onEntryClick,
                    )
                }
                // 有出签码时显示贴纸样式切换条。
                if (allPickupEntries.isNotEmpty()) {
                    // The style bar changes only the wall cards, so the grid view never shows it.
                    // Re-tapping the active style does nothing: there is no haptic and no write.
                    item(key = "visual_style_bar", span = StaggeredGridItemSpan.FullLine) {
                        CupWallVisualStyleBar(
                            style = effectiveVisualStyle,
                            onStyleChange = { next ->
                                if (next != effectiveVisualStyle) {
                                    haptic()
                                    updateVisualStyle(next)
                                }
                            },
                        )
                    }
                }
                // Clearing here resets only selectedMonth, the only filter the capsule can stand
                // for on the wall.
                activeFilterLabel?.let { label ->
                    item(key = "active_filter_wall", span = StaggeredGridItemSpan.FullLine) {
                        ActiveFilterCapsule(
                            label = label,
                            onClick = { haptic(); selectedMonth = null },
                        )
                    }
                }
                // An empty wall can mean no pickup entries at all or a month filter with no match.
                // The hint subtitle appears only in the first case.
                if (wallEntries.isEmpty()) {
                    item(key = "empty_wall", span = StaggeredGridItemSpan.FullLine) {
                        EmptyCupWallCard(
                            title = stringResource(R.string.empty_no_cup_stickers),
                            subtitle = if (allPickupEntries.isEmpty()) stringResource(R.string.cup_wall_empty_hint) else null,
                        )
                    }
                } else {
                    // Entries are keyed by entry id, so ids must be unique across the list; the
                    // lazy grid rejects duplicate keys.
                    items(
                        wallEntries,
                        key = { it.entry.id },
                    ) { entry ->
                        CupWallMasonryCard(
                            photos = entry,
                            stickerVisualStyle = effectiveVisualStyle,
                            resolveStickerFile = resolvePhoto,
                            isDark = isDark,
                            onEdit = { onEntryClick(entry.entry.id) },
                        )
                    }
                }
            }
        } else {
            // Four fixed columns of equal-height slot cells; headers span the full line through
            // maxLineSpan.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 36.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item(key = "summary_grid", span = { GridItemSpan(maxLineSpan) }) {
                    CupWallSummaryCard(
                        litCount = byNumber.size,
                        totalStickers = allPickupEntries.size,
                        latest = allPickupEntries.firstOrNull(),
                        resolvePhoto = resolvePhoto,
                        isDark = isDark,
                        onEntryClick = onEntryClick,
                    )
                }
                // In the grid, the capsule clears status and block together, even when only one of
                // them is set.
                activeFilterLabel?.let { label ->
                    item(key = "active_filter_grid", span = { GridItemSpan(maxLineSpan) }) {
                        ActiveFilterCapsule(
                            label = label,
                            onClick = {
                                haptic()
                                statusFilter = CupSlotFilter.ALL
                                selectedBlock = null
                            },
                        )
                    }
                }
                // visibleNumbers is empty only when a status filter excludes every number in
                // range. COLLECTED with nothing collected gets the no-stickers title, and
                // UNCOLLECTED with every number lit gets the all-lit title.
                if (visibleNumbers.isEmpty()) {
                    item(key = "empty_slots", span = { GridItemSpan(maxLineSpan) }) {
                        EmptyCupWallCard(
                            title = stringResource(
                                if (statusFilter == CupSlotFilter.COLLECTED) R.string.empty_no_cup_stickers
                                else R.string.cup_wall_all_lit,
                            ),
                        )
                    }
                } else {
                    // Slot numbers are the keys and are unique within 0..999. Labels are
                    // zero-padded, so 7 shows as 007.
                    items(
                        visibleNumbers,
                        key = { it },
                    ) { number ->
                        val label = String.format(Locale.ROOT, "%03d", number)
                        // A number with no entries yields an empty list, which CupGridSlotCell
                        // draws as the dashed placeholder.
                        val slotEntries = byNumber[number].orEmpty()
                        // index is the slot number, which seeds the cell's tilt. The click handler
                        // receives the slot's entries, both callbacks and the label.
                        CupGridSlotCell(
                            label = label,
                            list = slotEntries,
                            index = number,
                            stickerFile = { it?.let(resolvePhoto) },
                            isDark = isDark,
                            onClick = CupGroupClickHandler(haptic, slotEntries, onEntryClick, onCodeClick, label),
                        )
                    }
                }
                // Codes without a slot number are listed after the numbered slots whenever the
                // status filter is not UNCOLLECTED. The block filter does not apply to them, since
                // they have no number.
                if (statusFilter != CupSlotFilter.UNCOLLECTED && otherCodes.isNotEmpty()) {
                    item(key = "other_codes_header", span = { GridItemSpan(maxLineSpan) }) {
                        CupSectionTitleItem(typography = typography, colors = colors)(this)
                    }
                    // Keys get an other_ prefix so a code can never equal a fixed string key such
                    // as summary_grid, while numbered slots use Int keys. index is the code's
                    // hashCode, which may be negative but still gives a stable tilt.
                    items(
                        otherCodes,
                        key = { "other_${it.code}" },
                    ) { group ->
                        CupGridSlotCell(
                            label = group.code,
                            list = group.entries,
                            index = group.code.hashCode(),
                            stickerFile = { it?.let(resolvePhoto) },
                            isDark = isDark,
                            onClick = CupGroupClickAction(haptic, group, onEntryClick, onCodeClick),
                        )
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold, so the sheet sits over both views; weekStart and cityDisplay reach
    // it unchanged.
    posterTarget?.let { target ->
        CollectionPosterShareSheet(
            target = target,
            resolvePhoto = resolvePhoto,
            weekStart = weekStart,
            cities = cityDisplay,
            onDismiss = { posterTarget = null },
        )
    }
}

// Sticker-style card for one cup entry: pickup code, mode, brand, drink name, specs, store and time.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CupStickerNoteCard(photos: EntryWithPhotos, fallbackCode: String, isDark: Boolean, onClick: () -> Unit) {
  val c = ZhengdianTheme.colors
  val type = ZhengdianTheme.typography
  val zone = remember { ZoneId.systemDefault() }
  // The locale is read on each composition and keys the cached date text, so a locale change
  // reformats it.
  val locale = Locale.getDefault()

  // The stored code is trimmed, and a null or blank code is replaced by the fallbackCode the
  // caller supplies.
  val code = photos.entry.pickupCode?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackCode
  // A # is prefixed only when PickupCode.wallNumber finds a slot number in the code; other codes
  // are shown bare.
  val displayCode = if (PickupCode.wallNumber(code) != null) "#$code" else code
  val items = photos.pickupSpecItems
  val brand = photos.pickupBrandValue
  // The brand's label resource is resolved once. It serves both as the brand label passed to
  // resolveCupDrinkName and as the small text at the right of the header.
  val brandShort = brand?.labelRes?.let { stringResource(it) }
  val note = resolveCupDrinkName(photos, brandShort)

  // Localized medium date with short time, in the system zone and current locale, cached per
  // timestamp, locale and zone.
  val dateTimeText = remember(photos.entry.datetime, locale, zone) {
    Instant.ofEpochMilli(photos.entry.datetime).atZone(zone).format(
      DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale),
    )
  }

  val shape = RoundedCornerShape(14.dp)
  // Width is capped at 320dp and filled up to that cap. The shadow sits outside, the border
  // follows the shape edge, and clip precedes clickable so the ripple stays inside the rounded
  // corners.
  Surface(
    modifier = Modifier
      .widthIn(max = 320.dp)
      .fillMaxWidth()
      .shadow(elevation = 4.dp, shape = shape, ambientColor = c.softShadow, spotColor = c.softShadow)
      .border(0.8.dp, c.line.copy(alpha = 0.6f), shape)
      .clip(shape)
      .clickable(onClick = onClick),
    shape = shape,
    color = c.card,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          displayCode,
          color = c.ink,
          maxLines = 1,
          style = type.mealTitle.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace,
            fontFeatureSettings = "tnum",
          ),
        )
        // The mode badge is shown only when the entry has a pickup mode value.
        val modeLabel = photos.pickupModeValue?.let { stringResource(it.labelRes) }
        if (modeLabel != null) {
          Text(
            modeLabel,
            color = c.onAccent,
            modifier = Modifier
              .clip(RoundedCornerShape(5.dp))
              .background(c.accent)
              .padding(horizontal = 7.dp, vertical = 2.5.dp),
            maxLines = 1,
            style = type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
          )
        }
        // The weighted spacer pushes the brand and the chevron to the right edge whatever the
        // width of the code.
        Spacer(Modifier.weight(1f))
        // Both the brand value and its resolved label must exist. The dot colour comes from
        // brandBadgeColor for the current theme.
        if (brand != null && brandShort != null) {
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
          ) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(brandBadgeColor(brand, isDark)))
            Text(
              brandShort,
              color = c.inkDim,
              style = type.caption.copy(fontWeight = FontWeight.Medium),
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
          }
        }
        Icon(
          imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
          contentDescription = null,
          tint = c.inkFaint,
          modifier = Modifier.size(16.dp),
        )
      }

      // The drink name row is skipped when resolveCupDrinkName returns null or blank.
      if (!note.isNullOrBlank()) {
        Text(
          note,
          color = c.ink,
          style = type.mealTitle.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
      }

      // Spec chips wrap onto new lines through FlowRow. With no specs, the row is left out so the
      // column adds no empty spaced gap.
      if (items.isNotEmpty()) {
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          SpecTags(items = items, type = type, c = c)
        }
      }

      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // A blank store is treated as absent. weight with fill false lets the store shrink and
        // ellipsize only when it would crowd the time, without claiming spare width.
        val store = photos.entry.store?.trim()?.takeIf { it.isNotEmpty() }
        if (store != null) {
          Text(
            store,
            color = c.inkDim,
            style = type.caption.copy(fontSize = 11.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
          )
        }
        // Keeps the time at the right edge whether or not a store is shown.
        Spacer(Modifier.weight(1f))
        Text(
          dateTimeText,
          color = c.inkDim,
          maxLines = 1,
          style = type.caption.copy(fontSize = 11.sp, fontFeatureSettings = "tnum"),
        )
      }
    }
  }
}

/**
 * Emits one bordered, rounded chip per label with no layout of its own, so the caller's FlowRow
 * decides wrapping and spacing. An empty list emits nothing.
 */
@Composable
private fun SpecTags(items: List<String>, type: ShikeTypography, c: ZhengdianColors) {
  items.forEach { label ->
    Text(
      label,
      color = c.inkDim,
      style = type.caption.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium),
      modifier = Modifier
        .clip(RoundedCornerShape(4.dp))
        .background(c.card2)
        .border(0.8.dp, c.line, RoundedCornerShape(4.dp))
        .padding(horizontal = 5.dp, vertical = 2.dp),
    )
  }
}

// Dropdown filter menu entry; a checked entry is emphasised and gets a trailing check mark.
@Composable
private fun FilterCheckMenuItem(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val palette = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    // Accent colour and semibold weight mark the checked state in the text itself, alongside the
    // trailing check.
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = if (checked) palette.accent else palette.ink,
                style = type.body.copy(fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal),
            )
        },
        onClick = onClick,
        trailingIcon =
            if (checked) {
                {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.accent,
                    )
                }
            } else {
                // An unchecked entry passes null, so it has no trailing icon.
                null
            },
    )
}

// Removable capsule that shows an active filter; tapping it clears the filter.
@Composable
private fun ActiveFilterCapsule(
    label: String,
    onClick: () -> Unit,
) {
    val palette = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    // The outer full-width Row lets the capsule take a whole grid line while the inner Row wraps
    // its content and sits at the start.
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // clip comes before background and clickable, so both the fill and the touch ripple follow
        // the circle. Padding after clickable makes the padded area tappable too.
        Row(
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(palette.cell)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 11.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = palette.ink,
                style = type.caption.copy(fontWeight = FontWeight.Medium),
            )
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = stringResource(R.string.action_cancel),
                modifier = Modifier.size(13.dp),
                tint = palette.inkDim,
            )
        }
    }
}

/**
 * 积木墙概览卡:已点亮数、累计贴纸、位置数提示 + 最近一次只读条目。
 */
@Composable
private fun CupWallSummaryCard(
    litCount: Int,
    totalStickers: Int,
    latest: EntryWithPhotos?,
    resolvePhoto: (String) -> File?,
    isDark: Boolean,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // Fallback passed to displayTitle for the latest entry's title.
    val fallbackTitle = stringResource(R.string.default_meal_title)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(18.dp),
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            ),
        shape = RoundedCornerShape(18.dp),
        color = colors.card,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // litCount is the number of distinct slot numbers with entries, not the number
                    // of stickers.
                    Text(
                        text = stringResource(R.string.cup_wall_lit_fmt, litCount),
                        color = colors.ink,
                        style = typography.sectionTitle.copy(
                            fontSize = 21.sp,
                            lineHeight = 26.sp,
                        ),
                    )
                    // The sticker total line is hidden when there are no pickup entries at all.
                    if (totalStickers > 0) {
                        Text(
                            text = stringResource(R.string.total_stickers_fmt, totalStickers),
                            color = colors.inkDim,
                            style = typography.caption,
                        )
                    }
                }
                // A stamp rotated 7 degrees counterclockwise; its text is fixed to the slot range
                // that the grid covers.
                Box(
                    modifier = Modifier
                        .rotate(-7f)
                        .border(
                            1.2.dp,
                            colors.accent.copy(alpha = 0.8f),
                            RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = "NO.000–999",
                        color = colors.accent.copy(alpha = 0.85f),
                        style = typography.caption.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            }
            // Progress is lit slots over the 1000 possible, so 250 lit slots draw a quarter bar.
            // coerceIn keeps the value within 0..1, and the empty drawStopIndicator lambda draws
            // no end dot.
            LinearProgressIndicator(
                progress = { (litCount / 1000f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape),
                color = colors.accent,
                trackColor = colors.cell,
                drawStopIndicator = {},
            )

            // The latest row appears only when there is at least one pickup entry; tapping it
            // opens that entry through onEntryClick.
            if (latest != null) {
                // palette is used only by the placeholder tile shown when no sticker photo
                // resolves.
                val palette = toneForEntry(latest, isDark)
                // A null file name, or one that resolvePhoto cannot map, leaves photoFile null.
                val photoFile = latest.entry.pickupStickerFile?.let(resolvePhoto)
                val pickupCode = latest.entry.pickupCode.orEmpty()
                // Short month and day in the system zone, cached per timestamp.
                val dateText = remember(latest.entry.datetime) {
                    Instant.ofEpochMilli(latest.entry.datetime)
                        .atZone(ZoneId.systemDefault())
                        .format(cupShortDateFormatter)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.cell)
                        .clickable { onEntryClick(latest.entry.id) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With a sticker photo, the thumbnail is cropped into a 40 by 36 dp tile.
                    // Otherwise a 36dp square in the entry's tone shows the code or a cup icon.
                    if (photoFile != null) {
                        AsyncImage(
                            model = photoFile,
                            contentDescription = null,
                            modifier = Modifier
                                .size(width = 40.dp, height = 36.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(colors.border)
                                .border(0.7.dp, colors.line, RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(palette.paper)
                                .border(
                                    width = 0.8.dp,
                                    color = palette.cardBorder,
                                    shape = RoundedCornerShape(7.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (pickupCode.isBlank()) {
                                Icon(
                                    imageVector = Icons.Outlined.LocalCafe,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = palette.ink,
                                )
                            } else {
                                // Codes longer than four characters drop to 9sp, so a five- or
                                // six-character code still fits the 36dp tile on one line;
                                // anything longer is ellipsized.
                                Text(
                                    text = pickupCode,
                                    color = palette.ink,
                                    style = typography.caption.copy(
                                        fontSize = if (pickupCode.length > 4) 9.sp else 11.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        latest.pickupBrandValue?.let { brand ->
                            Text(
                                text = stringResource(brand.labelRes),
                                color = colors.inkDim,
                                style = typography.caption.copy(fontSize = 10.sp),
                                maxLines = 1,
                            )
                        }
                        // The title is the #-prefixed code, when not blank, followed by
                        // displayTitle and joined by a space. For example, code 042 and title
                        // Latte give "#042 Latte"; a blank code leaves only the title.
                        val titleParts = listOfNotNull(
                            pickupCode.takeIf { it.isNotBlank() }?.let { "#$it" },
                            latest.displayTitle(fallbackTitle),
                        )
                        Text(
                            text = titleParts.joinToString(" "),
                            color = colors.ink,
                            style = typography.body.copy(
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        text = dateText,
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 11.sp),
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.inkFaint,
                    )
                }
            }
        }
    }
}

@Composable
private fun CupWallVisualStyleBar(
    style: CupStickerVisualStyle,
    onStyleChange: (CupStickerVisualStyle) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typo = ZhengdianTheme.typography
    // The three styles in display order, each paired with its label resource.
    val labels =
        listOf(
            CupStickerVisualStyle.RAW_STICKER to R.string.zd_8b560cfd45,
            CupStickerVisualStyle.MONO_PAPER to R.string.zd_8979d85e58,
            CupStickerVisualStyle.PASTEL_PAPER to R.string.zd_e482b132c6,
        )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected chip fills with the accent colour and uses the on-accent text colour. The
        // others stay on the card colour with a faint line border.
        labels.forEach { (kind, labelRes) ->
            val selected = style == kind
            // Tapping any chip reports its style, including the selected one; the caller decides
            // whether that counts as a change.
            Surface(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .clickable { onStyleChange(kind) },
                shape = CircleShape,
                color = if (selected) colors.accent else colors.card,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border =
                    BorderStroke(
                        width = 0.8.dp,
                        color = if (selected) colors.accent else colors.line.copy(alpha = 0.85f),
                    ),
            ) {
                Text(
                    text = stringResource(labelRes),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (selected) colors.onAccent else colors.inkDim,
                    maxLines = 1,
                    style = typo.caption.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium),
                )
            }
        }
        // The trailing weighted spacer takes the leftover width, keeping the chips packed at the
        // start.
        Spacer(modifier = Modifier.weight(1f))
    }
}

// Masonry card for a cup entry: a raw sticker photo card when a sticker file
// exists, otherwise a paper note card.
@Composable
private fun CupWallMasonryCard(
    photos: EntryWithPhotos,
    stickerVisualStyle: CupStickerVisualStyle,
    resolveStickerFile: (String) -> File?,
    isDark: Boolean,
    onEdit: () -> Unit,
) {
    val palette = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    val untitledLabel = stringResource(R.string.default_meal_title)
    // The tilt is derived from the id's hash and scaled to 0.35 of shikeAngle's value. It is
    // cached per id, so a card keeps its angle across recompositions and scrolling.
    val baseRotation = remember(photos.entry.id) {
        shikeAngle(photos.entry.id.hashCode()) * 0.35f
    }
    // Only the RAW_STICKER style shows the photo. With MONO_PAPER or PASTEL_PAPER the file is
    // ignored and the paper card is used, even for entries that have one. The same happens for any
    // entry whose file does not resolve.
    val stickerFile = if (stickerVisualStyle == CupStickerVisualStyle.RAW_STICKER) {
        photos.entry.pickupStickerFile?.let(resolveStickerFile)
    } else {
        null
    }
    val previewShape = RoundedCornerShape(14.dp)
    if (stickerFile != null) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .rotate(baseRotation)
                .shadow(4.dp, previewShape, ambientColor = palette.softShadow, spotColor = palette.softShadow)
                .border(0.9.dp, palette.line.copy(alpha = 0.6f), previewShape)
                .clip(previewShape)
                .clickable(onClick = onEdit),
            shape = previewShape,
            color = palette.border,
        ) {
            val rawStickerFile = stickerFile
            // The aspect that resolveStickerCardAspect reports is clamped to 0.54..1.45, so very
            // tall or very wide stickers keep the card height in bounds. Keying on path and
            // lastModified recomputes it when the file is replaced.
            val stickerImageRatio = remember(rawStickerFile.path, rawStickerFile.lastModified()) {
                resolveStickerCardAspect(rawStickerFile).coerceIn(0.54f, 1.45f)
            }
            // A fixed warm backdrop, darker in the dark theme, shows behind any transparent or
            // letterboxed part of the fitted image.
            val stickerSurfaceColor = Color(if (isDark) 0xFF28211B else 0xFFF6F1E7)
            val context = LocalContext.current
            // The brand shown on the card comes from resolveStrictCupBrand. It receives the parsed
            // brand, the raw brand text, the store, and a drink name computed without a brand
            // label. The result is cached on those fields and may be null, which hides the brand
            // text.
            val strictCupBrand = remember(
                photos.pickupBrandValue,
                photos.entry.pickupBrand,
                photos.entry.store,
                photos.entry.title,
            ) {
                resolveStrictCupBrand(
                    explicitBrand = photos.pickupBrandValue,
                    pickupBrandRaw = photos.entry.pickupBrand,
                    store = photos.entry.store,
                    drinkName = resolveCupDrinkName(photos, brandLabel = null),
                ) { brand -> context.getString(brand.labelRes) }
            }

            Column(
                modifier = Modifier.padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // aspectRatio fixes this box's height from the card width and the clamped ratio.
                // ContentScale.Fit then shows the whole sticker inside it without cropping.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(stickerImageRatio)
                        .clip(RoundedCornerShape(9.dp))
                        .background(stickerSurfaceColor)
                        .padding(3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    AsyncImage(
                        model = rawStickerFile,
                        contentDescription = photos.displayTitle(untitledLabel),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }

                Column(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The headline code comes from the trimmed raw code through
                        // formatCupStickerHeadlineCode. A null result leaves the code out, and the
                        // brand then sits alone in the row.
                        formatCupStickerHeadlineCode(photos.entry.pickupCode.orEmpty().trim())
                            ?.let { pickupCode ->
                                Text(
                                    text = pickupCode,
                                    style = type.mealTitle.copy(
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp,
                                    ),
                                    color = palette.polaroidInk,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        strictCupBrand?.let { brandDisplay ->
                            Text(
                                text = brandDisplay.displayLabel,
                                style = type.caption.copy(fontSize = 10.sp),
                                color = palette.polaroidInk.copy(alpha = 0.62f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    Text(
                        text = photos.displayTitle(untitledLabel),
                        style = type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                        color = palette.polaroidInk.copy(alpha = 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // At most two spec items, joined by a middle dot; with none, the line is left
                    // out.
                    val spec = photos.pickupSpecItems
                        .take(2)
                        .joinToString(" · ")
                    if (spec.isNotEmpty()) {
                        Text(
                            text = spec,
                            style = type.caption.copy(fontSize = 10.sp),
                            color = palette.polaroidInk.copy(alpha = 0.56f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    } else {
        // The paper look receives the same style and click handler and fills the column width like
        // the photo card.
        CupPaperNoteStickerCard(
            photos = photos,
            isDark = isDark,
            visualStyle = stickerVisualStyle,
            onClick = onEdit,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// Paper-note sticker card for one cup entry: mode badge, brand dot, headline code,
// drink name, spec tags, store and date.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CupPaperNoteStickerCard(
    photos: EntryWithPhotos,
    isDark: Boolean,
    visualStyle: CupStickerVisualStyle = CupStickerVisualStyle.PASTEL_PAPER,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val context = LocalContext.current
    val defaultTitle = stringResource(R.string.default_meal_title)
    val entryId = photos.entry.id
    // seed is the entry id's hash, cached per id. It drives both the tilt and the pastel palette,
    // so each entry keeps the same look.
    val seed = remember(entryId) { photos.entry.id.hashCode() }

    // Uses the same scaling as the masonry photo card, so an entry tilts by the same angle in
    // either look.
    val tilt = remember(seed) { (shikeAngle(seed) * 0.35f) }

    val shape = RoundedCornerShape(14.dp)
    // MONO_PAPER always uses the cream tone.
    val paperTone = CupPaperTone.CREAM
    // Brand text, store, title and cover photo name, skipping nulls and joined by spaces, give the
    // pastel palette a text hint. The result is cached on those four values.
    val textBlob = remember(
        photos.entry.pickupBrand,
        photos.entry.store,
        photos.entry.title,
        photos.coverPhoto?.name,
    ) {
        listOfNotNull(
            photos.entry.pickupBrand,
            photos.entry.store,
            photos.entry.title,
            photos.coverPhoto?.name,
        ).joinToString(separator = " ")
    }
    // Any style other than MONO_PAPER gets the pastel palette from brand, text hint and seed. That
    // includes RAW_STICKER when no photo was usable.
    val palette = when (visualStyle) {
        CupStickerVisualStyle.MONO_PAPER -> paperTone.palette(isDark)
        else -> pastelCupPalette(
            brand = photos.pickupBrandValue,
            rawTextHint = textBlob,
            seed = seed,
            darkTheme = isDark,
        )
    }

    // Pickup code as the mono headline; drink name (or title) below it or in its place
    val pickCodeCompact = remember(photos.entry.pickupCode) {
        // Cached per raw code; here formatCupStickerHeadlineCode receives the code untrimmed.
        formatCupStickerHeadlineCode(photos.entry.pickupCode.orEmpty())
    }
    // Compact means at most four characters after trimming and no character at or above 0x80 in
    // the untrimmed string. For example, "A12" is compact and gets 32sp, while "12345" or any code
    // with a CJK character gets 22sp.
    val headlineIsCompactCode = photos.entry.pickupCode.orEmpty().let { raw ->
        raw.trim().length <= 4 && raw.none { it.code >= 0x80 }
    }
    // At most four spec badges are shown.
    val specBadges = photos.pickupSpecItems.take(4)
    val formattedTime = remember(photos.entry.datetime) {
        Instant.ofEpochMilli(photos.entry.datetime)
            .atZone(ZoneId.systemDefault())
            .format(cupDateTimeFormatter)
    }

    val brandValue = photos.pickupBrandValue
    // The label of a parsed brand other than OTHER, handed to resolveCupDrinkName. Both OTHER and
    // no brand give null.
    val brandLabelFromName = brandValue
        ?.takeIf { it != PickupBrand.OTHER }
        ?.let { stringResource(it.labelRes) }
    // When resolveCupDrinkName returns nothing, the entry's display title is used instead,
    // trimmed. It is not used if it is empty or equals the default title, so the placeholder never
    // appears as a drink name under a code.
    val effectiveDrinkName = resolveCupDrinkName(
        item = photos,
        brandLabel = brandLabelFromName,
    ) ?: photos.displayTitle(defaultTitle).trim().takeIf { it.isNotEmpty() && it != defaultTitle }

    // The brand shown in the header. context is a key because the label lambda reads strings from
    // it.
    val safeBrand = remember(
        photos.pickupBrandValue,
        photos.entry.pickupBrand,
        photos.entry.store,
        effectiveDrinkName,
        context,
    ) {
        resolveStrictCupBrand(
            explicitBrand = photos.pickupBrandValue,
            pickupBrandRaw = photos.entry.pickupBrand,
            store = photos.entry.store,
            drinkName = effectiveDrinkName,
        ) { brand -> context.getString(brand.labelRes) }
    }

    // rotate comes first, so the shadow, clip, background and border all tilt with the card. clip
    // precedes background and clickable, so the fill and the ripple stay within the rounded shape.
    Column(
        modifier = modifier
            .rotate(tilt)
            .shadow(3.dp, shape, spotColor = colors.softShadow, ambientColor = colors.softShadow)
            .clip(shape)
            .background(palette.paper)
            .border(1.dp, palette.cardBorder, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The header row exists only when there is a pickup mode or a resolved brand.
        if (photos.pickupModeValue != null || safeBrand != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val pickupMode = photos.pickupModeValue
                if (pickupMode != null) {
                    Text(
                        text = stringResource(pickupMode.labelRes),
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(palette.modeBadgeBg)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = palette.modeBadgeText,
                        style = typography.caption.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                } else {
                    // A 1dp spacer holds the start slot, so SpaceBetween still pushes the brand to
                    // the right edge when there is no mode badge.
                    Spacer(modifier = Modifier.width(1.dp))
                }
                if (safeBrand != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot colour is derived from the resolved brand and its label for the
                        // current theme.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(strictBrandDotColor(safeBrand.brand, safeBrand.displayLabel, isDark)),
                        )
                        Text(
                            text = safeBrand.displayLabel,
                            color = palette.dim,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = typography.caption.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
        }

        // With a headline code, the code is shown large and the drink name, if any, goes under it
        // at 14sp. Without one, the drink name, or else the display title, takes the headline
        // place at 18sp.
        if (pickCodeCompact != null) {
            Text(
                text = pickCodeCompact,
                color = palette.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = typography.heroNumber.copy(
                    fontSize = if (headlineIsCompactCode) 32.sp else 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = if (headlineIsCompactCode) 36.sp else 27.sp,
                ),
            )
            if (!effectiveDrinkName.isNullOrEmpty()) {
                Text(
                    text = effectiveDrinkName,
                    color = palette.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = typography.mealTitle.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        } else {
            Text(
                text = effectiveDrinkName ?: photos.displayTitle(defaultTitle),
                color = palette.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = typography.mealTitle.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                ),
            )
        }

        if (specBadges.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                CupPaperNoteSpecContent(specs = specBadges, typography = typography, tone = palette)
            }
        }

        // The divider always separates the body from the footer, even when no store line follows.
        HorizontalDivider(color = palette.divider)

        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // A blank store is skipped.
            photos.entry.store?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = palette.dim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = typography.caption.copy(fontSize = 11.sp),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formattedTime,
                    color = palette.dim.copy(alpha = 0.85f),
                    maxLines = 1,
                    style = typography.caption.copy(fontSize = 10.sp),
                )
                // The photo icon marks entries that have a sticker file name. These still land in
                // this paper look when a non-raw style is chosen or the file does not resolve.
                if (!photos.entry.pickupStickerFile.isNullOrBlank()) {
                    Icon(
                        Icons.Outlined.Photo,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = palette.dim.copy(alpha = 0.75f),
                    )
                }
            }
        }
    }
}

// Draws one grid slot cell: a dashed placeholder when the slot is empty, the pickup
// sticker photo with its count when there is one, otherwise a paper card in the brand's tone.
@Composable
private fun CupGridSlotCell(
    label: String,
    list: List<EntryWithPhotos>,
    index: Int,
    stickerFile: (String?) -> File?,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val first = list.firstOrNull()
    val shape = RoundedCornerShape(12.dp)
    // An empty list means an unlit slot: a 96dp dashed frame with the label and a short rule, and
    // no click handler. The early return below skips everything after it.
    if (first == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(shape)
                .background(colors.card.copy(alpha = 0.48f)),
            contentAlignment = Alignment.Center,
        ) {
            // The Canvas draws the dashed outline over the whole box. Dash and gap lengths are in
            // pixels, 10 on and 8 off, while the corner radius and stroke width are converted from
            // dp.
            Canvas(Modifier.fillMaxSize()) {
                drawRoundRect(
                    color = colors.inkFaint.copy(alpha = 0.45f),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f),
                    ),
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = label,
                    style = ZhengdianTheme.typography.body.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    color = colors.inkFaint.copy(alpha = 0.8f),
                    maxLines = 1,
                )
                Box(
                    Modifier
                        .width(16.dp)
                        .height(1.dp)
                        .background(colors.inkFaint.copy(alpha = 0.35f)),
                )
            }
        }
        return
    }

    // Only the first entry's sticker file supplies the picture; the other entries add only to the
    // count.
    val photo = stickerFile(first.entry.pickupStickerFile)
    val count = list.size
    // Slight per-slot tilt, stable for a given index
    val rotateDeg = remember(index) {
        ((index * 37).mod(5) - 2) * 0.65f
    }

    // Shared base for both lit looks. It uses the same 96dp height as the empty cell so rows line
    // up, then applies the rotateDeg tilt. That tilt is ((index*37) mod 5 − 2)*0.65, one of five
    // angles from −1.3 to 1.3 degrees; index 7 gives 259 mod 5 = 4, so 1.3. Rotating before shadow
    // and clip tilts them with the body.
    fun stickerBodyModifier(): Modifier = Modifier
        .fillMaxWidth()
        .height(96.dp)
        .rotate(rotateDeg)
        .then(
            Modifier.shadow(
                2.5.dp,
                shape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            ),
        )
        .clip(shape)

    // With a photo, the image is cropped to fill the cell and the label sits in a dark tag at the
    // bottom left. A ×count badge appears at the top right when more than one entry shares the
    // slot.
    if (photo != null) {
        Box(
            modifier = stickerBodyModifier()
                .background(colors.border)
                .border(1.dp, colors.accent.copy(alpha = 0.5f), shape)
                .clickable(onClick = onClick)
                .padding(3.5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = photo,
                contentDescription = label,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = label,
                style = ZhengdianTheme.typography.caption.copy(
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                ),
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(3.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (count > 1) {
                Text(
                    text = "×$count",
                    style = ZhengdianTheme.typography.caption.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 9.sp,
                    ),
                    color = colors.onAccent,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(colors.accent)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
        }
    } else {
        // Without a photo, the cell takes the primary tone of the first entry's brand for its
        // paper, ink and dim text.
        val tone = primaryToneForBrand(first.pickupBrandValue, isDark)
        val paper = tone.paper
        val ink = tone.ink
        val inkDim = tone.dim
        // Short ASCII-only labels get the larger title size
        val isShortAscii = label.length <= 3 && label.all { it.code < 128 }
        // Numbered slot labels are always three digits, so they always get the larger size. Other
        // codes get it only when they have three or fewer ASCII characters.
        Column(
            modifier = stickerBodyModifier()
                .background(paper)
                .border(1.2.dp, colors.accent.copy(alpha = 0.55f), shape)
                .clickable(onClick = onClick)
                .padding(7.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(colors.accent),
                )
                // The count text appears only when more than one entry shares the slot.
                if (count > 1) {
                    Text(
                        text = stringResource(R.string.cups_count_fmt, count),
                        style = ZhengdianTheme.typography.caption.copy(
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = colors.accent,
                        maxLines = 1,
                    )
                }
            }
            val displayLabel = label
            Text(
                text = displayLabel,
                style = ZhengdianTheme.typography.mealTitle.copy(
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = if (isShortAscii) 20.sp else 14.sp,
                    lineHeight = if (isShortAscii) 24.sp else 17.sp,
                ),
                color = ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The bottom line shows the first entry's brand label. With no brand it shows the
            // count text instead, even for a single entry.
            val brandRow = first.pickupBrandValue?.labelRes?.let { stringResource(it) }
                ?: stringResource(R.string.cups_count_fmt, count)
            Text(
                text = brandRow,
                style = ZhengdianTheme.typography.caption.copy(fontSize = 10.sp, lineHeight = 12.sp),
                color = inkDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
