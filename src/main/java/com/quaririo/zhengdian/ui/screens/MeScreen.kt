/*
 * Builds the Me page. MeScreen derives a HarvestSnapshot from all entries with
 * buildHarvestSnapshot, then lays it out as a lazy list of a header, ticket stats, optional
 * memories, optional regular stores and sticker clusters. At most one harvest sheet is drawn over
 * the list. The section item objects are given sheetState, which is the same state object the
 * sheet host sets and clears. buildHarvestSnapshot groups entries by store, by city and by flavor
 * rule, orders each group with comparators from domain, and counts totals, stickers and cups with
 * a pickup code; the remaining composables draw the cards and rows that show these results.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.AllStickersDatetimeDescComparator
import com.quaririo.zhengdian.domain.AllStickersIdDescComparator
import com.quaririo.zhengdian.domain.AllStoresLambdaDatetimeDescComparator
import com.quaririo.zhengdian.domain.AllStoresLambdaIdDescComparator
import com.quaririo.zhengdian.domain.AllStoresLatestDatetimeDescComparator
import com.quaririo.zhengdian.domain.AllStoresNameAscComparator
import com.quaririo.zhengdian.domain.AllStoresVisitCountDescComparator
import com.quaririo.zhengdian.domain.CityClustersIdAscComparator
import com.quaririo.zhengdian.domain.CityClustersLambdaDatetimeDescComparator
import com.quaririo.zhengdian.domain.CityClustersLambdaIdDescComparator
import com.quaririo.zhengdian.domain.CityClustersLatestDatetimeDescComparator
import com.quaririo.zhengdian.domain.CityClustersMealCountDescComparator
import com.quaririo.zhengdian.domain.CupPocketSummary
import com.quaririo.zhengdian.domain.CupPocketTicket
import com.quaririo.zhengdian.domain.FlavorClustersDatetimeDescComparator
import com.quaririo.zhengdian.domain.FlavorClustersIdDescComparator
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.HarvestClusterMode
import com.quaririo.zhengdian.domain.HarvestEngine
import com.quaririo.zhengdian.domain.HarvestFlavorKind
import com.quaririo.zhengdian.domain.HarvestSnapshot
import com.quaririo.zhengdian.domain.MemorySlice
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.domain.StickerCluster
import com.quaririo.zhengdian.domain.StickerPhotoItem
import com.quaririo.zhengdian.domain.StoreSummary
import com.quaririo.zhengdian.domain.TicketSummary
import com.quaririo.zhengdian.ui.VisibleCityCards
import com.quaririo.zhengdian.ui.components.StickerImage
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * “我的”页：由全部记录算出收获快照，列出城市、店铺、贴纸与口味的统计、回看和常去的店，
 * 右上角进入设置。
 */
@Composable
fun MeScreen(
    entries: List<EntryWithPhotos>,
    cities: CityDisplay,
    cityPresentation: CityPresentation,
    cityCache: CityLabelCache,
    citySurfaceVisible: Boolean,
    resolvePhotoFile: (String?) -> File?,
    weekStart: WeekStartPreference,
    onOpenSettings: () -> Unit,
    onOpenAchievements: () -> Unit,
    onEntryClick: (String) -> Unit,
    onRecapMonthChange: (YearMonth) -> Unit,
    onRequestRatingPhotoPicker: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // The zone is read once and kept for the screen's lifetime.
    val zone = remember { ZoneId.systemDefault() }
    // The snapshot is rebuilt only when the entries list changes, so the today it uses for
    // spanDays and memory slices stays fixed until then.
    val snapshot = remember(entries) { buildHarvestSnapshot(entries, LocalDate.now(zone), zone) }
    // A single VisibleCityCards instance is shared by the memories, regulars and cluster items and
    // by the sheet host.
    val mainCities = remember { VisibleCityCards() }
    // A null value means no sheet is open.
    val activeSheet = remember { mutableStateOf<MeHarvestSheet?>(null) }
    // sheetState is the same object as activeSheet, only typed without null for the section items;
    // whatever is stored there is what the sheet host below shows.
    val sheetState = @Suppress("UNCHECKED_CAST") (activeSheet as androidx.compose.runtime.MutableState<*> as androidx.compose.runtime.MutableState<MeHarvestSheet>)
    // The cluster mode is held as an enum name string and survives recomposition only, not
    // recreation.
    val clusterModeRaw = remember { mutableStateOf(HarvestClusterMode.BY_CITY.name) }
    // A name that matches no entry falls back to BY_CITY.
    val clusterMode = HarvestClusterMode.entries.firstOrNull { it.name == clusterModeRaw.value }
        ?: HarvestClusterMode.BY_CITY
    // Only the selected mode's cluster list is passed to the section.
    val clusters = if (clusterMode == HarvestClusterMode.BY_CITY) snapshot.cityClusters else snapshot.flavorClusters
    // Wraps the nullable-parameter resolver so it fits the (String) -> File? signature the
    // sections expect.
    val resolvePhoto: (String) -> File? = { resolvePhotoFile(it) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item(key = "header") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.nav_me),
                    style = typography.brandTitle,
                    color = colors.ink,
                    modifier = Modifier.weight(1f),
                )
                // Both header buttons fire the haptic before navigating.
                IconButton(onClick = { haptic(); onOpenAchievements() }) {
                    Icon(Icons.Outlined.LocalCafe, stringResource(R.string.shike_supermarket_title), tint = colors.inkDim)
                }
                IconButton(onClick = { haptic(); onOpenSettings() }) {
                    Icon(Icons.Outlined.Settings, stringResource(R.string.settings_title), tint = colors.inkDim)
                }
            }
        }
        item(key = "stats") {
            with(TicketHeroItem(snapshot, zone, haptic, onRequestRatingPhotoPicker, sheetState)) { invoke() }
        }
        // The memories row is added only when at least one slice exists; stable keys keep the
        // other items in place when it appears or disappears.
        if (snapshot.memorySlices.isNotEmpty()) {
            item(key = "memories") {
                with(MemoriesItem(snapshot, cities, mainCities, resolvePhoto, zone, haptic, sheetState)) { invoke() }
            }
        }
        // The regulars row appears only when at least one store has two or more visits.
        if (snapshot.homeRegularStores.isNotEmpty()) {
            item(key = "regulars") {
                with(RegularStoresItem(snapshot, cities, mainCities, resolvePhoto, zone, haptic, sheetState)) { invoke() }
            }
        }
        // The clusters item is always present, even with an empty list, so the mode switch stays
        // reachable.
        item(key = "clusters") {
            with(
                StickerClustersItem(clusterMode, clusters, cities, mainCities, resolvePhoto, haptic, clusterModeRaw, sheetState),
            ) { invoke() }
        }
    }
    // 选中的收获面板；面板里的点选换到下一个面板，关闭时清空。
    activeSheet.value?.let { sheet ->
        MeHarvestSheetHost(
            sheet = sheet,
            snapshot = snapshot,
            cities = cities,
            visibleCities = mainCities,
            resolvePhoto = resolvePhotoFile,
            zone = zone,
            weekStart = weekStart,
            onDismiss = { activeSheet.value = null },
            onNavigateSheet = { activeSheet.value = it },
            onEntryClick = onEntryClick,
            onOpenMonthRecap = onRecapMonthChange,
        )
    }
}

@Composable
private fun HarvestCountRow(text: String, onClick: () -> Unit) {
    // The clip comes before the clickable, so the press ripple has rounded corners.
    Text(
        text = text,
        style = ZhengdianTheme.typography.mealTitle,
        color = ZhengdianTheme.colors.ink,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
    )
}

/**
 * “我的”页顶部的票根：好好吃饭的天数与第一餐的日期、餐/店/城市的总览，三行计数各自点开
 * 全部城市、店铺、贴纸的面板，末尾是记一笔的入口。
 */
@Composable
internal fun TicketHeroCard(
    summary: TicketSummary,
    zone: ZoneId,
    onAllStoresClick: () -> Unit,
    onAllCitiesClick: () -> Unit,
    onAllStickersClick: () -> Unit,
    onAddEntryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.card)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The span line shows only when firstDateMillis is set, meaning at least one entry exists.
        summary.firstDateMillis?.let { first ->
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.zd_3ae23f7b92, summary.spanDays), style = typography.sectionTitle, color = colors.ink)
                // The first meal's date is formatted in the given zone with the pattern
                // yyyy/MM/dd, for example 2023/04/05.
                Text(
                    Instant.ofEpochMilli(first).atZone(zone).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")),
                    style = typography.caption,
                    color = colors.inkFaint,
                )
            }
        }
        // The summary line takes three arguments in this order: total meals, store count, city
        // count.
        Text(
            stringResource(R.string.stats_summary_fmt, summary.totalMeals, summary.storeCount, summary.cityCount),
            style = typography.caption,
            color = colors.inkDim,
        )
        // Each count row forwards its tap to its own callback, which opens the matching
        // all-cities, all-stores or all-stickers view.
        HarvestCountRow(stringResource(R.string.harvest_sheet_cities_count_fmt, summary.cityCount), onAllCitiesClick)
        HarvestCountRow(stringResource(R.string.harvest_sheet_stores_count_fmt, summary.storeCount), onAllStoresClick)
        HarvestCountRow(stringResource(R.string.harvest_sheet_stickers_count_fmt, summary.stickerCount), onAllStickersClick)
        // A corner of 50 percent turns the add button into a pill.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(50)).background(colors.accent).clickable(onClick = onAddEntryClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(Icons.Outlined.Add, null, Modifier.size(18.dp), tint = colors.onAccent)
            Text(stringResource(R.string.action_add_entry), style = typography.mealTitle, color = colors.onAccent)
        }
    }
}

/** 回看队列：每项一张卡片，点开它的故事。 */
@Composable
internal fun MemoriesSection(
    memorySlices: List<MemorySlice>,
    cities: CityDisplay,
    mainCities: VisibleCityCards,
    resolvePhoto: (String) -> File?,
    zone: ZoneId,
    onMemoryClick: (MemorySlice) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Cards are keyed by slice id. The when covers all five slice kinds, and only MonthlyRecap
        // adds a number, its month value.
        items(memorySlices, key = { it.id }) { slice ->
            val title = when (slice) {
                is MemorySlice.OnThisDay -> stringResource(R.string.harvest_memory_on_this_day)
                is MemorySlice.LastMonthToday -> stringResource(R.string.harvest_memory_last_month_today)
                is MemorySlice.RandomThrowback -> stringResource(R.string.harvest_memory_throwback)
                is MemorySlice.FirstMeal -> stringResource(R.string.harvest_memory_first_meal)
                is MemorySlice.MonthlyRecap -> stringResource(R.string.harvest_memory_monthly_title_fmt, slice.yearMonth.monthValue)
            }
            // The card shows the first preview photo's resolved file, or null when the slice has
            // no preview; memory cards have no subtitle.
            HarvestCard(title, null, slice.previewPhotos.firstOrNull()?.fileName?.let(resolvePhoto)) { onMemoryClick(slice) }
        }
    }
}

/** 常去的店：几家常客店，外加通往全部店铺的入口。 */
@Composable
internal fun RegularStoresSection(
    homeRegularStores: List<StoreSummary>,
    totalStores: Int,
    cities: CityDisplay,
    mainCities: VisibleCityCards,
    resolvePhoto: (String) -> File?,
    zone: ZoneId,
    onAllStoresClick: () -> Unit,
    onStoreClick: (StoreSummary) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The all-stores count row comes first, followed by one row per store in the order given.
        HarvestCountRow(stringResource(R.string.harvest_sheet_stores_count_fmt, totalStores), onAllStoresClick)
        homeRegularStores.forEach { store ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onStoreClick(store) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The store image is its first dish photo, or null when the store has none.
                StickerImage(store.dishPhotos.firstOrNull()?.fileName?.let(resolvePhoto), store.storeName, Modifier.size(40.dp))
                Text(store.storeName, style = ZhengdianTheme.typography.body, color = ZhengdianTheme.colors.ink, modifier = Modifier.weight(1f))
                Text(
                    stringResource(R.string.harvest_store_total_visits_fmt, store.visitCount),
                    style = ZhengdianTheme.typography.caption,
                    color = ZhengdianTheme.colors.inkDim,
                )
            }
        }
    }
}

/** 按城市或口味分组的贴纸堆，可切换分组方式，点一组摊开它的全部记录。 */
@Composable
internal fun StickerClustersSection(
    clusterMode: HarvestClusterMode,
    clusters: List<StickerCluster>,
    cities: CityDisplay,
    mainCities: VisibleCityCards,
    resolvePhoto: (String) -> File?,
    onModeChange: (HarvestClusterMode) -> Unit,
    onClusterSpread: (StickerCluster) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // One label per HarvestClusterMode entry; the current mode is drawn in ink and the
            // others in the faint colour.
            HarvestClusterMode.entries.forEach { mode ->
                val label = when (mode) {
                    HarvestClusterMode.BY_CITY -> stringResource(R.string.harvest_cluster_mode_city)
                    HarvestClusterMode.BY_FLAVOR -> stringResource(R.string.harvest_cluster_mode_flavor)
                }
                Text(
                    text = label,
                    style = ZhengdianTheme.typography.caption,
                    color = if (mode == clusterMode) colors.ink else colors.inkFaint,
                    modifier = Modifier.clickable { onModeChange(mode) },
                )
            }
        }
        // The empty hint shows only in city mode; an empty flavor list shows just the mode labels.
        if (clusters.isEmpty() && clusterMode == HarvestClusterMode.BY_CITY) {
            Text(stringResource(R.string.harvest_clusters_empty_city_sub), color = colors.inkDim, style = ZhengdianTheme.typography.caption)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A cluster's name is its city name, or the title of its flavor kind, or an empty
            // string when it has neither.
            items(clusters, key = { it.id }) { cluster ->
                val name = cluster.cityName ?: cluster.flavorKind?.let { stringResource(it.titleRes) }.orEmpty()
                // The group id is looked up from the cluster's first entry in the city snapshot,
                // and is null when the cluster has no entries or the entry has no group.
                val groupId = cluster.entries.firstOrNull()?.entry?.id?.let { cities.snapshot.groupByEntry[it] }
                // The card's column modifier goes through mainCities.track along with that group
                // id.
                Column(mainCities.track(Modifier, groupId)) {
                    HarvestCard(
                        name,
                        stringResource(R.string.harvest_cluster_spread_fmt, cluster.mealCount),
                        cluster.previewPhotos.firstOrNull()?.fileName?.let(resolvePhoto),
                    ) { onClusterSpread(cluster) }
                }
            }
        }
    }
}

@Composable
private fun HarvestCard(title: String, subtitle: String?, photo: File?, onClick: () -> Unit) {
    val colors = ZhengdianTheme.colors
    Column(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Every harvest card uses an 84 dp sticker image with the title as its description.
        StickerImage(photo, title, Modifier.size(84.dp))
        Text(title, style = ZhengdianTheme.typography.caption, color = colors.ink)
        if (subtitle != null) Text(subtitle, style = ZhengdianTheme.typography.caption, color = colors.inkDim)
    }
}

/** 一家店算作常去的最少光顾次数，首页区最多列出的常去店数。 */
private const val REGULAR_VISITS = 2
/**
 * regularStores keeps the allStores order, so the home list shows the first three stores in that
 * order, not the three with the most visits.
 */
private const val HOME_REGULAR_LIMIT = 3

/**
 * 由全部记录算出“我的”页的收获快照：总览计数、回看、店铺、城市与口味分组、全部贴纸、杯贴口袋。
 * 排序用 domain 里为这些列表写好的比较器。
 */
internal fun buildHarvestSnapshot(entries: List<EntryWithPhotos>, today: LocalDate, zone: ZoneId): HarvestSnapshot {
    // Entry times are read in the zone passed in, so the hour and day rules below follow local
    // time.
    fun dateOf(e: EntryWithPhotos) = Instant.ofEpochMilli(e.entry.datetime).atZone(zone)
    // The city is trimmed and blank counts as none, so " Shanghai" and "Shanghai" fall into one
    // group, while "" and "  " are left out.
    fun city(e: EntryWithPhotos) = e.entry.city?.trim()?.takeIf { it.isNotEmpty() }
    // This comparator is built once and reused to order store visits and cups.
    val byNewest = AllStoresLambdaIdDescComparator<EntryWithPhotos>(AllStoresLambdaDatetimeDescComparator())

    // Entries are grouped by trimmed store name, and the null key is dropped, so entries without a
    // store add to no store's count. That is why name!! below cannot meet a null.
    val allStores = entries.groupBy { HarvestEngine.trimmedStore(it) }
        .filterKeys { it != null }
        .map { (name, list) ->
            val sorted = list.sortedWith(byNewest)
            // Dishes are collected from every visit in the sorted visit order, with each visit's
            // photos kept in their own order.
            val dishes = sorted.flatMap { it.visiblePhotos }
            // Up to three dishes are shown and the rest is counted: 5 dishes give 3 shown and an
            // overflowCount of 2, while 2 dishes give an overflowCount of 0. The city is the first
            // non-blank city found among the sorted visits.
            StoreSummary(
                storeName = name!!,
                visitCount = list.size,
                latestDatetime = sorted.first().entry.datetime,
                city = sorted.firstNotNullOfOrNull { city(it) },
                entries = sorted,
                dishPhotos = dishes.take(3),
                overflowCount = (dishes.size - 3).coerceAtLeast(0),
                showEmptySlot = dishes.isEmpty(),
            )
        }
        .sortedWith(AllStoresLatestDatetimeDescComparator(AllStoresNameAscComparator(AllStoresVisitCountDescComparator())))
    // A store is a regular once it has at least REGULAR_VISITS (two) entries.
    val regularStores = allStores.filter { it.visitCount >= REGULAR_VISITS }

    // The list must not be empty, because sorted.first() throws on an empty list; callers pass
    // either group values or lists they have already checked for emptiness.
    fun cluster(id: String, mode: HarvestClusterMode, list: List<EntryWithPhotos>, cityName: String?, kind: HarvestFlavorKind?): StickerCluster {
        val sorted = list.sortedWith(CityClustersLambdaIdDescComparator(CityClustersLambdaDatetimeDescComparator()))
        // storeCount counts distinct trimmed store names and ignores entries without a store; the
        // preview takes up to three cover photos and skips entries that have none.
        return StickerCluster(
            id = id,
            mode = mode,
            cityName = cityName,
            flavorKind = kind,
            mealCount = list.size,
            storeCount = list.mapNotNull { HarvestEngine.trimmedStore(it) }.distinct().size,
            latestDatetime = sorted.first().entry.datetime,
            previewPhotos = sorted.mapNotNull { it.coverPhoto }.take(3),
            entries = sorted,
        )
    }
    // City clusters get the id "city:" plus the name, and entries with no city form no cluster.
    val cityClusters = entries.groupBy { city(it) }.filterKeys { it != null }
        .map { (name, list) -> cluster("city:$name", HarvestClusterMode.BY_CITY, list, name, null) }
        .sortedWith(CityClustersIdAscComparator(CityClustersLatestDatetimeDescComparator(CityClustersMealCountDescComparator())))
    // Each flavor kind filters all entries on its own, so one entry can land in several kinds, for
    // example a Saturday dessert at 23:00.
    val flavorClusters = HarvestFlavorKind.entries.mapNotNull { kind ->
        val list = entries.filter { e ->
            val time = dateOf(e)
            // Categories come from visible photos only, so hidden photos never make an entry sweet
            // or a drink.
            val categories = e.visiblePhotos.map { it.foodCategory }
            when (kind) {
                // Late night covers 22:00 to 03:59. An entry at 04:30 falls in neither this kind
                // nor early bird.
                HarvestFlavorKind.LATE_NIGHT -> time.hour >= 22 || time.hour < 4
                // Early bird covers 05:00 to 08:59, since the hour must be between 5 and 8
                // inclusive.
                HarvestFlavorKind.EARLY_BIRD -> time.hour in 5..8
                HarvestFlavorKind.SWEET_TOOTH -> FoodCategory.DESSERT in categories
                HarvestFlavorKind.DRINK_LOVER -> FoodCategory.DRINK in categories
                // The weekend is always Saturday and Sunday, whatever the user's week-start
                // preference.
                HarvestFlavorKind.WEEKEND_FEAST -> time.dayOfWeek == DayOfWeek.SATURDAY || time.dayOfWeek == DayOfWeek.SUNDAY
            }
        }.sortedWith(FlavorClustersIdDescComparator(FlavorClustersDatetimeDescComparator()))
        // Kinds with no matching entries are dropped, so flavor mode may show fewer than five
        // clusters.
        if (list.isEmpty()) null else cluster("flavor:${kind.id}", HarvestClusterMode.BY_FLAVOR, list, null, kind)
    }.sortedWith(CityClustersMealCountDescComparator())

    // Only cutout photos count as stickers, and each one becomes its own item tied to its entry.
    val allStickers = entries.sortedWith(AllStickersIdDescComparator(AllStickersDatetimeDescComparator()))
        .flatMap { e -> e.visiblePhotos.filter { it.isCutout }.map { StickerPhotoItem(e, it) } }

    val photos = entries.flatMap { it.visiblePhotos }
    // Each entry's local date in the zone; distinct dates give activeDays.
    val days = entries.map { dateOf(it).toLocalDate() }
    val first = entries.minByOrNull { it.entry.datetime }
    // spanDays counts days from the earliest entry's date through today inclusive, so a first meal
    // on the 1st with today the 10th gives 10. With no entries it is 0.
    val ticketSummary = TicketSummary(
        totalMeals = entries.size,
        storeCount = allStores.size,
        cityCount = cityClusters.size,
        stickerCount = allStickers.size,
        activeDays = days.distinct().size,
        spanDays = days.minOrNull()?.let { ChronoUnit.DAYS.between(it, today).toInt() + 1 } ?: 0,
        firstDateMillis = first?.entry?.datetime,
        mealPhotoCount = photos.count { it.foodCategory == FoodCategory.MEAL },
        drinkPhotoCount = photos.count { it.foodCategory == FoodCategory.DRINK },
        dessertPhotoCount = photos.count { it.foodCategory == FoodCategory.DESSERT },
        // 资源里没有画像文案，留 0：读者据此不显示画像。
        portraitStringRes = 0,
    )

    // Only entries with a non-blank pickup code count as cups, which is what lets pickupCode!!
    // hold below.
    val cups = entries.filter { !it.entry.pickupCode.isNullOrBlank() }.sortedWith(byNewest)
    // litCount counts distinct wall numbers, and codes that yield no wall number are not counted.
    // Previews are the first three cups in sort order and are never lucky. topBrands keeps up to
    // three brands by count, with ties left in the order the brands first appear among the sorted
    // cups.
    val cupPocket = CupPocketSummary(
        litCount = cups.mapNotNull { PickupCode.wallNumber(it.entry.pickupCode!!) }.distinct().size,
        totalCupEntries = cups.size,
        previewTickets = cups.take(3).map {
            CupPocketTicket(it, it.entry.pickupCode!!, isLucky = false, brand = it.pickupBrandValue, spec = it.entry.pickupSpec)
        },
        topBrands = cups.mapNotNull { it.pickupBrandValue }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }.take(3),
    )

    // Memory slices come from HarvestEngine with the same today and zone, and the home regulars
    // are the first HOME_REGULAR_LIMIT stores of regularStores.
    return HarvestSnapshot(
        ticketSummary = ticketSummary,
        memorySlices = HarvestEngine.memorySlices(entries, today, zone),
        allStores = allStores,
        regularStores = regularStores,
        homeRegularStores = regularStores.take(HOME_REGULAR_LIMIT),
        cityClusters = cityClusters,
        flavorClusters = flavorClusters,
        allStickers = allStickers,
        cupPocket = cupPocket,
    )
}
