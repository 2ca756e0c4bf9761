package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * No locale is given, so the default one applies. These patterns contain only numeric fields.
 */
internal val cupShortDateFormatter = DateTimeFormatter.ofPattern("MM/dd")
internal val cupDateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd HH:mm")

// 签位的粉彩配色。
private val PASTEL_CUP_SLOTS = listOf(
    PastelSlotSpec(4293324792L, 4280562242L, 4280496190L, 4293977814L),
    PastelSlotSpec(4294370786L, 4282001188L, 4282001446L, 4293977814L),
    PastelSlotSpec(4293259232L, 4280693796L, 4280628005L, 4293977814L),
    PastelSlotSpec(4294439124L, 4281872158L, 4281872673L, 4293977814L),
    PastelSlotSpec(4294045158L, 4281346339L, 4281478182L, 4293977814L),
)

/**
 * The pattern is built on each call with the default locale. The month has no leading zero, while
 * the year keeps four digits.
 */
internal fun formatCupYearMonth(ym: YearMonth): String =
    ym.format(DateTimeFormatter.ofPattern("yyyy年M月", Locale.getDefault()))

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
    val context = LocalContext.current
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val haptic = rememberShikeHaptic()
    // The zone is read once per composition lifetime. A system zone change while the screen is
    // shown does not regroup months.
    val zoneId = remember { ZoneId.systemDefault() }

    // Preferences are read only on the first composition. The same file and key are written by
    // updateVisualStyle. RAW_STICKER is passed as the fallback.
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
    // The local state is always updated, but it is only visible when visualStyle is null. When a
    // caller supplies onVisualStyleChange, nothing is persisted here and the caller owns the
    // value.
    val updateVisualStyle: (CupStickerVisualStyle) -> Unit = remember(onVisualStyleChange, context) {
        { next ->
            storedVisualStyle = next
            // apply() writes asynchronously, so the UI does not wait for disk.
            if (onVisualStyleChange == null) {
                context.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("cupWallVisualStyle", next.raw)
                    .apply()
            } else {
                onVisualStyleChange(next)
            }
        }
    }

    var posterTarget by remember { mutableStateOf<CollectionPosterTarget?>(null) }
    // An entry counts if it has a non-blank pickup code or a sticker file. Sticker-only entries
    // appear on the wall and in the summaries, but they land in neither byNumber nor otherCodes.
    val allPickupEntries = remember(entries) {
        entries.filter { !it.entry.pickupCode.isNullOrBlank() || !it.entry.pickupStickerFile.isNullOrBlank() }
    }
    // Several entries with the same wall number are grouped under one key. The slot grid only
    // tests whether the key is present.
    val byNumber = remember(allPickupEntries) {
        allPickupEntries.mapNotNull { ww ->
            ww.entry.pickupCode?.let { code -> PickupCode.wallNumber(code) }?.let { it to ww }
        }
            .groupBy({ it.first }, { it.second })
    }
    // These are codes that are non-empty after trimming but have no wall number. The groups are
    // sorted as plain strings, so "A10" comes before "A9".
    val otherCodes = remember(allPickupEntries) {
        allPickupEntries.mapNotNull { ww ->
            val code = ww.entry.pickupCode?.trim().orEmpty()
            if (code.isNotEmpty() && PickupCode.wallNumber(code) == null) code to ww else null
        }
            .groupBy({ it.first }, { it.second })
            .map { (code, list) -> OtherCodeGroup(code, list) }
            .sortedBy { it.code }
    }
    // distinct() keeps the order in which entries were first seen, not calendar order. The filter
    // menu lists months in that order.
    val availableMonths = remember(allPickupEntries, zoneId) {
        allPickupEntries
            .map { YearMonth.from(java.time.Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId)) }
            .distinct()
    }

    var mode by remember { mutableStateOf(CupWallMode.WALL) }
    var selectedMonth by remember { mutableStateOf<YearMonth?>(null) }
    var statusFilter by remember { mutableStateOf(CupSlotFilter.ALL) }
    var selectedBlock by remember { mutableStateOf<Int?>(null) }
    var filterMenuExpanded by remember { mutableStateOf(false) }

    val wallEntries = remember(allPickupEntries, selectedMonth, zoneId) {
        val month = selectedMonth
        if (month == null) allPickupEntries else allPickupEntries
            .filter { YearMonth.from(java.time.Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId)) == month }
    }
    // Only the current mode's filters count. A month chosen on the wall stays set but is not
    // reported while in SLOTS mode, and the reverse also holds.
    val hasActiveFilter = if (mode == CupWallMode.WALL) {
        selectedMonth != null
    } else {
        statusFilter != CupSlotFilter.ALL || selectedBlock != null
    }

    // A block b limits the grid to b*100..b*100+99, so block 3 gives 300..399. With no block the
    // grid covers all 1000 slots, 0..999, and numbers in byNumber outside that range never get a
    // slot.
    val gridRange = remember(selectedBlock) {
        val b = selectedBlock
        if (b != null) (b * 100..b * 100 + 99) else 0..999
    }
    // COLLECTED keeps only numbers that have at least one entry, and UNCOLLECTED keeps the rest.
    // The block range is applied first.
    val visibleNumbers = remember(gridRange, statusFilter, byNumber) {
        gridRange.filter { n ->
            when (statusFilter) {
                CupSlotFilter.ALL -> true
                CupSlotFilter.COLLECTED -> byNumber.contains(n)
                CupSlotFilter.UNCOLLECTED -> !byNumber.contains(n)
            }
        }
    }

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
                        IconButton(
                            onClick = { haptic(); posterTarget = CollectionPosterTarget.PICKUP },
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
                            mode = if (mode == CupWallMode.WALL) CupWallMode.SLOTS else CupWallMode.WALL
                        },
                    ) {
                        Icon(
                            Icons.Rounded.Menu,
                            contentDescription = null,
                            tint = colors.ink,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    // 筛选：签码墙按月份，签位按收集状态和百位区段。
                    Box {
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
                        DropdownMenu(
                            expanded = filterMenuExpanded,
                            onDismissRequest = { filterMenuExpanded = false },
                        ) {
                            if (mode == CupWallMode.WALL) {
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
                            CupWallMode.WALL -> stringResource(R.string.shike_supermarket_title)
                            CupWallMode.SLOTS -> stringResource(R.string.wall_slots_view)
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
            if (mode == CupWallMode.WALL) {
                selectedMonth?.let(::formatCupYearMonth)
            } else {
                buildList {
                    when (statusFilter) {
                        CupSlotFilter.COLLECTED -> add(stringResource(R.string.filter_collected))
                        CupSlotFilter.UNCOLLECTED -> add(stringResource(R.string.filter_unlit))
                        CupSlotFilter.ALL -> Unit
                    }
                    selectedBlock?.let { b -> add(String.format(Locale.ROOT, "%03d–%03d", b * 100, b * 100 + 99)) }
                }.joinToString(" · ")
            }
        }

        if (mode == CupWallMode.WALL) {
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 36.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalItemSpacing = 14.dp,
            ) {
                // The summary is always the first row, even when there are no entries, and it uses
                // all entries rather than the month-filtered ones.
                item(key = "summary", span = StaggeredGridItemSpan.FullLine) {
                    CupWallSummary(
                        byNumber = byNumber,
                        entries = allPickupEntries,
                        resolvePhoto = resolvePhoto,
                        isDark = isDark,
                        onEntryClick = onEntryClick,
                    )
                }
                // 有出签码时显示贴纸样式切换条。
                if (allPickupEntries.isNotEmpty()) {
                    item(key = "visual_style_bar", span = StaggeredGridItemSpan.FullLine) {
                        CupWallVisualStyleBar(
                            current = effectiveVisualStyle,
                            haptic = haptic,
                            onChange = updateVisualStyle,
                        )
                    }
                }
                activeFilterLabel?.let { label ->
                    item(key = "active_filter_wall", span = StaggeredGridItemSpan.FullLine) {
                        CupWallActiveFilter(
                            label = label,
                            haptic = haptic,
                            onClear = { selectedMonth = null },
                        )
                    }
                }
                // The empty state receives the unfiltered list, so it can tell "no entries at all"
                // apart from "none in this month".
                if (wallEntries.isEmpty()) {
                    item(key = "empty_wall", span = StaggeredGridItemSpan.FullLine) {
                        CupWallEmpty(entries = allPickupEntries)
                    }
                } else {
                    items(
                        wallEntries,
                        key = { it.entry.id },
                    ) { entry ->
                        CupWallEntryCard(
                            entry = entry,
                            visualStyle = effectiveVisualStyle,
                            resolvePhoto = resolvePhoto,
                            isDark = isDark,
                            onOpenEntry = onEntryClick,
                        )
                    }
                }
            }
        } else {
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
                    CupWallSummaryGrid(
                        byNumber = byNumber,
                        entries = allPickupEntries,
                        resolvePhoto = resolvePhoto,
                        isDark = isDark,
                        onEntryClick = onEntryClick,
                    )
                }
                activeFilterLabel?.let { label ->
                    item(key = "active_filter_grid", span = { GridItemSpan(maxLineSpan) }) {
                        CupWallActiveFilter(
                            label = label,
                            haptic = haptic,
                            onClear = {
                                statusFilter = CupSlotFilter.ALL
                                selectedBlock = null
                            },
                        )
                    }
                }
                // When the filters leave no numbers, this placeholder replaces the slot rows. The
                // other-codes section below can still appear.
                if (visibleNumbers.isEmpty()) {
                    item(key = "empty_slots", span = { GridItemSpan(maxLineSpan) }) {
                        CupWallEmptySlots(statusFilter = statusFilter)
                    }
                } else {
                    items(
                        visibleNumbers,
                        key = { it },
                    ) { number ->
                        CupWallSlot(
                            number = number,
                            byNumber = byNumber,
                            resolvePhoto = resolvePhoto,
                            isDark = isDark,
                            haptic = haptic,
                            onOpenEntry = onEntryClick,
                            onOpenCode = onCodeClick,
                        )
                    }
                }
                // Codes without a wall number can never be uncollected, so the section is hidden
                // under UNCOLLECTED. The block filter does not apply to it.
                if (statusFilter != CupSlotFilter.UNCOLLECTED && otherCodes.isNotEmpty()) {
                    item(key = "other_codes_header", span = { GridItemSpan(maxLineSpan) }) {
                        CupWallOtherHeader(typography = typography, colors = colors)
                    }
                    items(
                        otherCodes,
                        key = { "other_${it.code}" },
                    ) { group ->
                        CupWallOtherCode(
                            group = group,
                            resolvePhoto = resolvePhoto,
                            isDark = isDark,
                            haptic = haptic,
                            onOpenEntry = onEntryClick,
                            onOpenCode = onCodeClick,
                        )
                    }
                }
            }
        }
    }

    // The sheet is composed after the Scaffold, so it sits above the grid. It stays open until
    // onDismiss clears posterTarget.
    posterTarget?.let { target ->
        CollectionPosterShareSheet(
            targetKind = target,
            resolvePhoto = resolvePhoto,
            weekStart = weekStart,
            cityDisplay = cityDisplay,
            onDismiss = { posterTarget = null },
        )
    }
}
