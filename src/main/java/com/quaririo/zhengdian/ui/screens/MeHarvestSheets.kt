/*
 * Shows the harvest detail bottom sheets of the Me screen. MeHarvestSheetHost takes a
 * MeHarvestSheet value and a HarvestSnapshot, builds a header title and caption for that sheet
 * kind, and hands the body to one of six private body composables. The store and city list bodies
 * report taps through onNavigateSheet, so the caller can swap in a StoreHistory or ClusterSpread
 * sheet. The grid and detail bodies report entry taps through onEntryClick, and monthly recaps
 * through onOpenMonthRecap. Sheets that can share set a local posterTarget state, which composes
 * CollectionPosterShareSheet after the modal sheet; that sheet's dismiss callback clears the
 * state. Photos become files only through the resolvePhoto callback, and every entry date shown is
 * formatted by formatEntryDate with the caller's zone.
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.ExperimentalMaterial3Api

import coil.compose.AsyncImage

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.HarvestSnapshot
import com.quaririo.zhengdian.domain.MemorySlice
import com.quaririo.zhengdian.domain.StickerCluster
import com.quaririo.zhengdian.domain.StickerPhotoItem
import com.quaririo.zhengdian.domain.StoreSummary
import com.quaririo.zhengdian.ui.VisibleCityCards
import com.quaririo.zhengdian.ui.components.ConfigureModalBottomSheetWindow
import com.quaririo.zhengdian.ui.components.HideDialogWindowWhile
import com.quaririo.zhengdian.ui.components.StickerImage
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic

import java.io.File
import java.time.YearMonth
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Hosts one modal bottom sheet for the given sheet kind. The sheet has a header row (title,
 * optional caption, optional share button, close button), a divider, and then the body that
 * matches the kind. The caller owns which sheet is shown: onDismiss and onNavigateSheet only
 * report intent, and this function keeps no navigation state of its own. The only local state is
 * posterTarget, which lives outside the ModalBottomSheet content, so the poster sheet can stay
 * composed while the harvest sheet is hidden.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MeHarvestSheetHost(
    sheet: MeHarvestSheet,
    snapshot: HarvestSnapshot,
    cities: CityDisplay?,
    visibleCities: VisibleCityCards,
    resolvePhoto: (String?) -> File?,
    zone: ZoneId,
    weekStart: WeekStartPreference = WeekStartPreference.SYSTEM,
    onDismiss: () -> Unit,
    onNavigateSheet: (MeHarvestSheet) -> Unit,
    onEntryClick: (String) -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
) {
    // Colors, typography and the haptic callback are read once here and captured by the header
    // lambdas below; the haptic fires before each action it guards.
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // 直接完全展开，不停在半屏高度。
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Null means no poster sheet is open. The share button sets it to a StoreStamp or Monthly
    // target, and the remembered dismiss lambda at the bottom resets it to null.
    var posterTarget by remember { mutableStateOf<CollectionPosterTarget?>(null) }

    // Both vals are assigned in every branch of the when below, so adding a new MeHarvestSheet or
    // MemorySlice kind means adding a branch that sets both, or this will not compile.
    val title: String
    val meta: String
    when (sheet) {
        MeHarvestSheet.AllStores -> {
            // Counts in the list titles come straight from the snapshot list sizes, so the header
            // always matches the number of rows the body renders.
            title = stringResource(R.string.harvest_sheet_stores_count_fmt, snapshot.allStores.size)
            meta = stringResource(R.string.harvest_sheet_stores_subtitle)
        }
        MeHarvestSheet.AllCities -> {
            title = stringResource(R.string.harvest_sheet_cities_count_fmt, snapshot.cityClusters.size)
            meta = stringResource(R.string.harvest_sheet_cities_subtitle)
        }
        MeHarvestSheet.AllStickers -> {
            title = stringResource(R.string.harvest_sheet_stickers_count_fmt, snapshot.allStickers.size)
            meta = stringResource(R.string.harvest_sheet_stickers_subtitle)
        }
        is MeHarvestSheet.StoreHistory -> {
            // For a single store the title is the raw store name, and the caption reuses the same
            // total-visits string that the StoreHistory banner shows.
            title = sheet.store.storeName
            meta = stringResource(R.string.harvest_store_total_visits_fmt, sheet.store.visitCount)
        }
        is MeHarvestSheet.ClusterSpread -> {
            val cluster = sheet.cluster
            // A cluster is named by its city when it has one. Otherwise it uses the flavor kind's
            // title resource, and it falls back to an empty string when both are null.
            // AllCitiesSheetBody uses the same fallback chain.
            val cluster2Name = cluster.cityName
                ?: cluster.flavorKind?.let { stringResource(it.titleRes) }.orEmpty()
            title = stringResource(R.string.harvest_cluster_title_fmt, cluster2Name)
            meta = stringResource(R.string.harvest_cluster_spread_fmt, cluster.mealCount)
        }
        is MeHarvestSheet.MemoryStory -> {
            when (val slice = sheet.slice) {
                is MemorySlice.OnThisDay -> {
                    title = stringResource(R.string.harvest_memory_on_this_day)
                    // The four single-entry memory kinds differ only in their title; each caption
                    // is that entry's date in the caller's zone.
                    meta = formatEntryDate(slice.entry, zone)
                }
                is MemorySlice.LastMonthToday -> {
                    title = stringResource(R.string.harvest_memory_last_month_today)
                    meta = formatEntryDate(slice.entry, zone)
                }
                is MemorySlice.RandomThrowback -> {
                    title = stringResource(R.string.harvest_memory_throwback)
                    meta = formatEntryDate(slice.entry, zone)
                }
                is MemorySlice.FirstMeal -> {
                    title = stringResource(R.string.harvest_memory_first_meal)
                    meta = formatEntryDate(slice.entry, zone)
                }
                is MemorySlice.MonthlyRecap -> {
                    // The monthly recap shows only the month number, not the year. Its caption
                    // formats the month number together with slice.storeCount.
                    title = stringResource(R.string.harvest_memory_monthly_title_fmt, slice.yearMonth.monthValue)
                    meta = stringResource(R.string.harvest_memory_monthly_meta_fmt, slice.yearMonth.monthValue, slice.storeCount)
                }
            }
        }
    }

    // A share action exists only for a StoreHistory with at least one entry and for a MonthlyRecap
    // with at least one entry. Every other case yields null, which hides the share button. Running
    // the action only records the poster target; the poster itself is composed at the end of this
    // function.
    val shareAction: (() -> Unit)? = when (sheet) {
        is MeHarvestSheet.StoreHistory -> {
            if (sheet.store.entries.isNotEmpty()) {
                { posterTarget = CollectionPosterTarget.StoreStamp(sheet.store) }
            } else null
        }
        is MeHarvestSheet.MemoryStory -> {
            val slice = sheet.slice
            when (slice) {
                is MemorySlice.MonthlyRecap -> {
                    if (slice.entries.isNotEmpty()) {
                        { posterTarget = CollectionPosterTarget.Monthly(slice.entries, slice.yearMonth) }
                    } else null
                }
                else -> null
            }
        }
        else -> null
    }

    // The fully qualified call keeps the material3 ModalBottomSheet explicit in this file.
    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = colors.paper,
        contentColor = colors.ink,
        dragHandle = {
            BottomSheetDefaults.DragHandle(color = colors.inkFaint.copy(alpha = .45f))
        },
        // 导航栏内边距由内容自行处理。
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // The flag passed is true in the light theme and false in the dark theme.
        ConfigureModalBottomSheetWindow(!ZhengdianTheme.isDark)
        // Runs for the whole time a poster target is set, so the harvest sheet's window state
        // follows the poster sheet being open.
        HideDialogWindowWhile(posterTarget != null)
        // 用 heightIn 限制上限：短内容不会撑满屏幕，长列表在上限内滚动。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // A group id is looked up only for a ClusterSpread whose cluster has a city name,
            // using the first entry's id in the CityDisplay snapshot. Flavor clusters, empty
            // clusters, other sheet kinds, or a missing display or mapping all give null, and that
            // null is what gets passed to track.
            val clusterGroupId = (sheet as? MeHarvestSheet.ClusterSpread)?.cluster
                ?.let { c ->
                    if (c.cityName != null) {
                        c.entries.firstOrNull()?.entry?.id
                    } else {
                        null
                    }
                }
                ?.let { id -> cities?.snapshot?.groupByEntry?.get(id) }
            // The header row is wrapped by visibleCities.track with the group id found above, so
            // only city cluster sheets pass a non-null id here.
            Row(
                modifier = visibleCities.track(Modifier, clusterGroupId)
                    .fillMaxWidth()
                    .padding(start = 18.dp, end = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The text column takes the leftover width through weight(1f), so long titles
                // ellipsize instead of pushing the action buttons off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        color = colors.ink,
                        style = typography.sectionTitle.copy(
                            fontSize = 19.sp,
                            lineHeight = 24.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The caption line is left out when meta is empty, so the title alone sits in
                    // the header.
                    if (meta.isNotEmpty()) {
                        Text(
                            text = meta,
                            color = colors.inkDim,
                            style = typography.caption.copy(fontSize = 12.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The button appears only when shareAction is non-null, and it plays the
                    // haptic before recording the poster target.
                    if (shareAction != null) {
                        IconButton(
                            onClick = {
                                haptic()
                                shareAction()
                            },
                        ) {
                            // The button label is a text string picked by sheet kind, not an icon.
                            // Store history and memory sheets each have their own resource.
                            Text(
                                text = stringResource(
                                    when (sheet) {
                                        is MeHarvestSheet.StoreHistory -> R.string.zd_3540aa438b
                                        is MeHarvestSheet.MemoryStory -> R.string.zd_6fdacc08d9
                                        else -> R.string.action_share
                                    },
                                ),
                                color = colors.ink,
                            )
                        }
                    }
                    // Closing goes through the same onDismiss as a swipe or a scrim tap, so the
                    // caller handles every way of closing in one place.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = null,
                            tint = colors.inkFaint,
                        )
                    }
                }
            }
            HorizontalDivider(color = colors.line)

            // Each kind maps to exactly one body. The two list sheets turn row taps into detail
            // sheets through onNavigateSheet, while the other four open entries directly through
            // onEntryClick.
            when (sheet) {
                MeHarvestSheet.AllStores -> AllStoresSheetBody(
                    list = snapshot.allStores,
                    display = cities,
                    cards = visibleCities,
                    onStoreClick = { s -> onNavigateSheet(MeHarvestSheet.StoreHistory(s)) },
                )
                MeHarvestSheet.AllCities -> AllCitiesSheetBody(
                    list = snapshot.cityClusters,
                    display = cities,
                    cards = visibleCities,
                    onClusterClick = { c -> onNavigateSheet(MeHarvestSheet.ClusterSpread(c)) },
                )
                MeHarvestSheet.AllStickers -> AllStickersSheetBody(
                    list = snapshot.allStickers,
                    resolvePhoto = resolvePhoto,
                    zone = zone,
                    onEntryClick = onEntryClick,
                )
                is MeHarvestSheet.StoreHistory -> StoreHistorySheetBody(
                    summary = sheet.store,
                    resolvePhoto = resolvePhoto,
                    zone = zone,
                    onEntryClick = onEntryClick,
                )
                is MeHarvestSheet.ClusterSpread -> ClusterSpreadSheetBody(
                    cluster = sheet.cluster,
                    resolvePhoto = resolvePhoto,
                    zone = zone,
                    onEntryClick = onEntryClick,
                )
                is MeHarvestSheet.MemoryStory -> MemoryStorySheetBody(
                    slice = sheet.slice,
                    display = cities,
                    cards = visibleCities,
                    resolvePhoto = resolvePhoto,
                    zone = zone,
                    onEntryClick = onEntryClick,
                    onOpenMonthRecap = onOpenMonthRecap,
                )
            }
        }
    }

    // Composed after, and outside, the ModalBottomSheet, so it does not depend on the harvest
    // sheet's content. The dismiss lambda is remembered so the same instance is passed on every
    // recomposition.
    posterTarget?.let { target ->
        CollectionPosterShareSheet(
            target,
            resolvePhoto,
            weekStart,
            cities,
            remember { { posterTarget = null } },
        )
    }
}

/**
 * Ranked list of stores. Each row shows its 1-based position, the store name, a bar scaled against
 * the busiest store, and the visit count. A row tap passes the StoreSummary up to become a
 * StoreHistory sheet.
 */
@Composable
private fun AllStoresSheetBody(
    list: List<StoreSummary>,
    display: CityDisplay?,
    cards: VisibleCityCards,
    onStoreClick: (StoreSummary) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // The largest visit count is the bar's full width. It is raised to at least 1 so the division
    // below never divides by zero. For example, counts 6, 3 and 0 give maxVisits 6 and fractions
    // 1, 0.5 and 0. If every count is 0, maxVisits becomes 1 and all bars are empty.
    val maxVisits = remember(list) { list.maxOfOrNull { it.visitCount }?.coerceAtLeast(1) ?: 1 }
    // This check comes after the remember call, so that call runs on every composition whether or
    // not the list is empty.
    if (list.isEmpty()) {
        SheetEmptyNotice(stringResource(R.string.empty_no_entries))
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    ) {
        // Rows are keyed by store name, and LazyColumn needs unique keys, so each storeName in the
        // list must be distinct.
        itemsIndexed(list, key = { _, s -> s.storeName }) { index, store ->
            val isLast = index == list.lastIndex
            // The tracking group comes from the store's first entry id. It is null when the store
            // has no entries, the display is null, or the snapshot has no group for that id.
            val groupId = store.entries.firstOrNull()?.entry?.id
                ?.let { id -> display?.snapshot?.groupByEntry?.get(id) }
            Column {
                Row(
                    modifier = cards.track(Modifier, groupId)
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            haptic()
                            onStoreClick(store)
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The rank shown is index + 1, so the number follows the order of the list as
                    // given and is not sorted here.
                    Text(
                        text = (index + 1).toString(),
                        color = colors.inkFaint,
                        style = typography.caption.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            text = store.storeName,
                            color = colors.ink,
                            style = typography.mealTitle.copy(fontSize = 14.sp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A 4dp track in the line color, with an ink bar on top whose width
                        // fraction is visitCount over maxVisits, clamped to the range 0 to 1.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(colors.line)
                                .height(4.dp)
                                .fillMaxWidth(),
                        ) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(colors.ink)
                                    .fillMaxHeight()
                                    .fillMaxWidth(fraction = (store.visitCount.toFloat() / maxVisits.toFloat()).coerceIn(0f, 1f)),
                            )
                        }
                    }
                    Text(
                        text = store.visitCount.toString(),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal),
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
                // Dividers sit only between rows; the last row gets none, so the list does not end
                // on a line.
                if (!isLast) HorizontalDivider(color = colors.line)
            }
        }
    }
}

/**
 * Same layout as AllStoresSheetBody, but for clusters: the bar and the count use mealCount, and a
 * tap passes the StickerCluster up to become a ClusterSpread sheet.
 */
@Composable
private fun AllCitiesSheetBody(
    list: List<StickerCluster>,
    display: CityDisplay?,
    cards: VisibleCityCards,
    onClusterClick: (StickerCluster) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // As with stores, the largest meal count is at least 1. For example, meal counts 8 and 2 give
    // bars at full width and at a quarter.
    val maxMeal = remember(list) { list.maxOfOrNull { it.mealCount }?.coerceAtLeast(1) ?: 1 }
    if (list.isEmpty()) {
        SheetEmptyNotice(stringResource(R.string.empty_no_entries))
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    ) {
        // Rows are keyed by cluster id, so ids must be unique within the list.
        itemsIndexed(list, key = { _, c -> c.id }) { index, cluster ->
            val isLast = index == list.lastIndex
            // Unlike the header in the host, this lookup runs for flavor clusters too, whenever
            // their first entry has a group in the display snapshot.
            val groupId = cluster.entries.firstOrNull()?.entry?.id
                ?.let { id -> display?.snapshot?.groupByEntry?.get(id) }
            // The name falls back to the flavor title, and then to an empty string when a cluster
            // has neither a city nor a flavor kind.
            val name = cluster.cityName
                ?: cluster.flavorKind?.let { stringResource(it.titleRes) }.orEmpty()
            Column {
                Row(
                    modifier = cards.track(Modifier, groupId)
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            haptic()
                            onClusterClick(cluster)
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = (index + 1).toString(),
                        color = colors.inkFaint,
                        style = typography.caption.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            text = name,
                            color = colors.ink,
                            style = typography.mealTitle.copy(fontSize = 14.sp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(colors.line)
                                .height(4.dp)
                                .fillMaxWidth(),
                        ) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(colors.ink)
                                    .fillMaxHeight()
                                    .fillMaxWidth(fraction = (cluster.mealCount.toFloat() / maxMeal.toFloat()).coerceIn(0f, 1f)),
                            )
                        }
                    }
                    Text(
                        text = cluster.mealCount.toString(),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal),
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
                if (!isLast) HorizontalDivider(color = colors.line)
            }
        }
    }
}

/**
 * Two-column grid of every sticker photo in the snapshot. Each cell shows its photo with the
 * owning entry's title, store and date, and a tap opens that entry.
 */
@Composable
private fun AllStickersSheetBody(
    list: List<StickerPhotoItem>,
    resolvePhoto: (String?) -> File?,
    zone: ZoneId,
    onEntryClick: (String) -> Unit,
) {
    val haptic = rememberShikeHaptic()
    // Resolved once here so each cell can fall back to it when an entry's title is null or blank.
    val defaultTitle = stringResource(R.string.default_meal_title)
    if (list.isEmpty()) {
        SheetEmptyNotice(stringResource(R.string.harvest_clusters_empty_city_sub))
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Cells are keyed by photo id, not entry id, so several photos from the same entry appear
        // as separate cells.
        items(list, key = { it.photo.id }) { item ->
            val row = item.entry
            val entry = row.entry

            // Here the cell always gets a non-null photo entity; only the resolved file can be
            // missing.
            SpreadStickerGridItem(
                entity = item.photo,
                title = entry.title.orEmpty().ifBlank { defaultTitle },
                subtitle = entry.store,
                caption = formatEntryDate(row, zone),
                resolvePhoto = resolvePhoto,
                onClick = {
                    haptic()
                    onEntryClick(entry.id)
                },
            )
        }
    }
}

/**
 * Visit history for one store: a banner with the store's first photo, name and total visits, then
 * one tappable row per entry. No empty notice is shown, so an empty store renders only the banner.
 */
@Composable
private fun StoreHistorySheetBody(
    summary: StoreSummary,
    resolvePhoto: (String?) -> File?,
    zone: ZoneId,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    val defaultTitle = stringResource(R.string.default_meal_title)
    val entries = summary.entries
    // Total is the entry count. It numbers rows from the top downward.
    val total = entries.size
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "store_history_banner") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.card)
                    .border(0.6.dp, colors.line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The banner thumbnail and its spacer appear only when the first entry has at
                // least one photo; otherwise the text starts at the left edge.
                summary.entries.firstOrNull()?.photos?.firstOrNull()?.let { photo ->
                    SmallEntryThumbnail(photo, resolvePhoto, 48.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = summary.storeName,
                        color = colors.ink,
                        style = typography.sectionTitle.copy(fontSize = 18.sp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = stringResource(R.string.harvest_store_total_visits_fmt, summary.visitCount),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 12.sp),
                    )
                }
            }
        }
        // Entry rows are keyed by entry id, and the banner's fixed string key sits alongside them
        // in the same key space.
        itemsIndexed(entries, key = { _, e -> e.entry.id }) { index, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .clickable(role = Role.Button) {
                        haptic()
                        onEntryClick(row.entry.id)
                    }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.photos.firstOrNull()?.let { photo ->
                    SmallEntryThumbnail(photo, resolvePhoto, 52.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = row.entry.title.orEmpty().ifBlank { defaultTitle },
                        color = colors.ink,
                        style = typography.mealTitle.copy(fontSize = 14.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = formatEntryDate(row, zone),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 12.sp),
                    )
                }
                // Numbers count down from the top. With 4 entries the first row shows #4 and the
                // last row shows #1.
                Text(
                    text = "#${total - index}",
                    color = colors.inkFaint,
                    style = typography.caption.copy(fontSize = 11.sp),
                )
            }
        }
    }
}

/**
 * Two-column grid of a cluster's entries, one cell per entry, using that entry's first photo. A
 * tap opens the entry.
 */
@Composable
private fun ClusterSpreadSheetBody(
    cluster: StickerCluster,
    resolvePhoto: (String?) -> File?,
    zone: ZoneId,
    onEntryClick: (String) -> Unit,
) {
    val haptic = rememberShikeHaptic()
    val defaultTitle = stringResource(R.string.default_meal_title)
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val entries = cluster.entries
        // Keyed by entry id, so an entry can appear only once in a cluster's list.
        items(entries, key = { it.entry.id }) { row ->
            val entry = row.entry
            // The photo entity is null when an entry has no photos, and the cell then shows the
            // placeholder icon.
            SpreadStickerGridItem(
                entity = row.photos.firstOrNull(),
                title = entry.title.orEmpty().ifBlank { defaultTitle },
                subtitle = entry.store,
                caption = formatEntryDate(row, zone),
                resolvePhoto = resolvePhoto,
                onClick = {
                    haptic()
                    onEntryClick(entry.id)
                },
            )
        }
    }
}

/**
 * Detail for a memory slice: a large framed photo of the lead entry, then a heading and a row for
 * each related entry. Only the MonthlyRecap frame responds to taps, and it opens the month recap.
 */
@Composable
private fun MemoryStorySheetBody(
    slice: MemorySlice,
    display: CityDisplay?,
    cards: VisibleCityCards,
    resolvePhoto: (String?) -> File?,
    zone: ZoneId,
    onEntryClick: (String) -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    val defaultTitle = stringResource(R.string.default_meal_title)
    // The frame background switches with the theme: a fixed light tone in the dark theme, white
    // otherwise.
    val polaroid = if (ZhengdianTheme.isDark) Color(0xFFF0E9DA) else Color.White
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "story_polaroid") {
            // The lead is the first entry of a monthly recap, which is null when the recap has no
            // entries, or the single entry of any other slice kind.
            val lead: EntryWithPhotos? = when (slice) {
                is MemorySlice.MonthlyRecap -> slice.entries.firstOrNull()
                is MemorySlice.OnThisDay -> slice.entry
                is MemorySlice.LastMonthToday -> slice.entry
                is MemorySlice.RandomThrowback -> slice.entry
                is MemorySlice.FirstMeal -> slice.entry
            }
            // The tracking group id is looked up from the lead entry, and it stays null when there
            // is no lead or no mapping.
            val groupId = lead?.entry?.id?.let { id -> display?.snapshot?.groupByEntry?.get(id) }
            val photo = lead?.photos?.firstOrNull()
            // The clickable is enabled only for MonthlyRecap. The check inside repeats that
            // condition so slice can smart-cast and yearMonth can be read.
            Column(
                modifier = cards.track(Modifier, groupId)
                    .fillMaxWidth()
                    .clickable(enabled = slice is MemorySlice.MonthlyRecap, role = Role.Button) {
                        if (slice is MemorySlice.MonthlyRecap) {
                            haptic()
                            onOpenMonthRecap(slice.yearMonth)
                        }
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The extra bottom padding gives the frame its wider lower edge; the 200dp content
                // is either the first photo or an icon placeholder of the same size.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(polaroid)
                        .border(0.6.dp, colors.line, RoundedCornerShape(6.dp))
                        .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (photo != null) {
                        SmallEntryThumbnail(photo, resolvePhoto, 200.dp)
                    } else {
                        Box(modifier = Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Outlined.Restaurant,
                                contentDescription = null,
                                tint = colors.inkFaint,
                                modifier = Modifier.size(28.dp),
                            )
                        }
                    }
                }
                // Without a lead, the title falls back to the default meal title and the date line
                // is left out.
                Text(
                    text = lead?.entry?.title.orEmpty().ifBlank { defaultTitle },
                    color = colors.ink,
                    style = typography.mealTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (lead != null) {
                    Text(
                        text = formatEntryDate(lead, zone),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 12.sp),
                    )
                }
            }
        }
        // A monthly recap lists all its entries below the frame. Every other slice lists just its
        // single entry, so that entry appears both in the frame and once below it.
        val relatedRows: List<EntryWithPhotos> = when (slice) {
            is MemorySlice.MonthlyRecap -> slice.entries
            is MemorySlice.RandomThrowback -> listOf(slice.entry)
            is MemorySlice.OnThisDay -> listOf(slice.entry)
            is MemorySlice.LastMonthToday -> listOf(slice.entry)
            is MemorySlice.FirstMeal -> listOf(slice.entry)
        }
        item(key = "story_related_title") {
            Text(
                text = stringResource(R.string.harvest_memory_related_title),
                color = colors.inkDim,
                style = typography.caption.copy(fontSize = 12.sp),
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Related rows are keyed by entry id, so a recap's entries must have distinct ids.
        items(relatedRows, key = { it.entry.id }) { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .clickable(role = Role.Button) {
                        haptic()
                        onEntryClick(row.entry.id)
                    }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.photos.firstOrNull()?.let { photo ->
                    SmallEntryThumbnail(photo, resolvePhoto, 52.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = row.entry.title.orEmpty().ifBlank { defaultTitle },
                        color = colors.ink,
                        style = typography.mealTitle.copy(fontSize = 14.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = formatEntryDate(row, zone),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/**
 * Grid cell shared by the sticker and cluster grids. It picks one of three image forms inside a
 * fixed 112 by 98 dp box, so cells in a row keep the same height whichever form is shown. Below
 * the image it shows the title, an optional subtitle and a date caption.
 */
@Composable
private fun SpreadStickerGridItem(
    entity: PhotoEntity?,
    title: String,
    subtitle: String?,
    caption: String,
    resolvePhoto: (String?) -> File?,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The file is resolved only when the photo's file name changes. A null entity passes a null
    // name to resolvePhoto.
    val file = remember(entity?.fileName) { resolvePhoto(entity?.fileName) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.card)
            .border(0.6.dp, colors.line.copy(alpha = .72f), RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(112.dp, 98.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A cutout photo with a file is drawn through StickerImage at 96dp. A plain photo with
            // a file gets a cropped, framed image. With no file the cell shows an icon, even when
            // an entity exists.
            if (entity != null && entity.isCutout && file != null) {
                StickerImage(
                    file,
                    title,
                    Modifier.size(96.dp),
                    2.dp,
                )
            } else if (file != null) {
                // The two clips with 2dp padding between them leave a 2dp ring of the border color
                // around the 90dp cropped image.
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.border)
                        .padding(2.dp)
                        .clip(RoundedCornerShape(10.dp)),
                ) {
                    AsyncImage(
                        model = file,
                        contentDescription = title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            } else {
                Icon(
                    Icons.Outlined.Restaurant,
                    contentDescription = null,
                    tint = colors.inkFaint,
                    modifier = Modifier.size(28.dp),
                )
            }
        }

        Spacer(Modifier.height(7.dp))
        Text(
            text = title,
            color = colors.ink,
            style = typography.mealTitle.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subtitle line and its spacer are left out when the store text is null or blank.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = colors.inkDim,
                style = typography.caption.copy(fontSize = 11.sp),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(2.dp))
        // Tabular figures give every digit the same width, so the dates line up across cells.
        Text(
            text = caption,
            color = colors.inkFaint,
            style = typography.caption.copy(fontSize = 10.5.sp, fontFeatureSettings = "tnum"),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Square photo thumbnail at the requested size (48, 52 or 200 dp in this file). It follows the
 * same three cases as the grid cell: a sticker for cutouts, a cropped image for plain photos, and
 * an icon when the file cannot be resolved.
 */
@Composable
private fun SmallEntryThumbnail(
    entity: PhotoEntity,
    resolvePhoto: (String?) -> File?,
    size: Dp,
) {
    val colors = ZhengdianTheme.colors
    // Resolved once per file name and reused across recompositions until the name changes.
    val file = remember(entity.fileName) { resolvePhoto(entity.fileName) }
    // Clipping, drawing the border color, padding by 1.5dp and clipping again draws a thin ring
    // around the card-colored inner area.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(9.dp))
            .background(colors.border)
            .padding(1.5.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.card),
        contentAlignment = Alignment.Center,
    ) {
        if (entity.isCutout && file != null) {
            // The photo's name becomes the sticker's description, falling back to an empty string
            // when it is null.
            StickerImage(file, entity.name.orEmpty(), Modifier.fillMaxSize(), 1.2.dp)
        } else if (file != null) {
            AsyncImage(
                model = file,
                contentDescription = entity.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Icon(
                Icons.Outlined.Restaurant,
                contentDescription = null,
                tint = colors.inkFaint,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Centered message used by the three list bodies when their list is empty, padded so the short
 * sheet still has some height.
 */
@Composable
private fun SheetEmptyNotice(text: String) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colors.inkDim,
            style = typography.body,
            textAlign = TextAlign.Center,
        )
    }
}

/** 记录的日期，例如 "2026/03/07"，按给定时区。 */
internal fun formatEntryDate(entry: EntryWithPhotos, zone: ZoneId): String =
    Instant.ofEpochMilli(entry.entry.datetime).atZone(zone).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
