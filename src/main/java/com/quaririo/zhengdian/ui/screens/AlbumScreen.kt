/*
 * Renders the album: entries grouped into month chapters, newest first, under a stats summary,
 * with each chapter laid out as a three-column masonry grid. AlbumScreen builds the chapters and
 * stats. It scrolls to a highlighted entry and later clears it, then hands each chapter's entries
 * to ThreeColumnMasonry. That grid uses distributeToThreeColumns to drop each card into the column
 * with the smallest estimated height. Card height comes from a cover aspect ratio read from the
 * image bounds and EXIF orientation, memoized in a process-wide concurrent cache keyed by path,
 * modification time, size and cutout flag.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityGroupId
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.components.EntryDisplayCard
import com.quaririo.zhengdian.ui.theme.FilmGrainOverlay
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import kotlinx.coroutines.delay
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** 抠图卡片宽高比的上下限。 */
const val COMPACT_CUTOUT_MAX_ASPECT = 1.32f
const val COMPACT_CUTOUT_MIN_ASPECT = 0.78f

/** 按文件路径、修改时间、大小与是否抠图缓存相册封面宽高比。 */
private object AlbumPhotoAspectCache {
    /**
     * The map is private and nothing removes entries. A changed file gets a new key because
     * modification time and size are part of it, and its old key stays in the map.
     */
    private val map = ConcurrentHashMap<String, Float>()
    fun get(key: String): Float? = map[key]
    fun put(key: String, ratio: Float) {
        map[key] = ratio
    }
}

/**
 * True only for a COVER-style entry with exactly one visible photo that is a cutout. Such entries
 * get a clamped aspect ratio and a smaller text-height estimate in the grid.
 */
private fun isSingleCutoutAlbumEntry(item: EntryWithPhotos): Boolean {
    return item.resolvedDisplayStyle == EntryDisplayStyle.COVER &&
        item.visiblePhotos.size == 1 &&
        item.visiblePhotos[0].isCutout
}

@Composable
internal fun AlbumScreen(
    entries: List<EntryWithPhotos>,
    cityGroups: Map<String, CityGroupId>,
    resolvePhoto: (String?) -> File?,
    onEntryClick: (String) -> Unit,
    totalCount: Int = entries.size,
    highlightedEntryId: String? = null,
    listState: LazyListState = rememberLazyListState(),
    onMonthVisible: (YearMonth) -> Unit = {},
    onClearHighlight: () -> Unit = {},
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val zone = ZoneId.systemDefault()
    val haptic = rememberShikeHaptic()

    // groupBy keeps the input order inside each group, so each chapter's entries stay newest
    // first. Months are taken in the system default zone, so an entry near midnight at a month
    // boundary can land in a different chapter under another zone.
    val chapters = remember(entries) {
        entries
            .sortedByDescending { it.entry.datetime }
            .groupBy { YearMonth.from(Instant.ofEpochMilli(it.entry.datetime).atZone(zone)) }
            .entries
            .sortedByDescending { it.key }
            .map { (month, items) -> AlbumMonthChapter(yearMonth = month, entries = items) }
    }
    // Year of the newest chapter, or null when there are none. Headers show a year only for other
    // years: if the newest month is 2025-03, a 2024-12 chapter reads "2024 · December" while
    // 2025-01 reads just "January".
    val chapterYear = remember(chapters) { chapters.firstOrNull()?.yearMonth?.year }

    // Stores are trimmed, and blank or null ones are dropped before distinct counting. Cities
    // count distinct CityGroupId values looked up by entry id, and entries without a group are
    // skipped.
    val stats = remember(entries, cityGroups) {
        AlbumSummaryStats(
            mealCount = entries.size,
            storeCount = entries.mapNotNull { it.entry.store?.trim()?.takeIf(String::isNotEmpty) }.toHashSet().size,
            cityCount = entries.mapNotNull { cityGroups[it.entry.id] }.toHashSet().size,
        )
    }

    // Restarts whenever the highlighted id or chapters change. A restart cancels a pending delay,
    // so the earlier run never calls onClearHighlight.
    LaunchedEffect(highlightedEntryId, chapters) {
        if (highlightedEntryId == null) return@LaunchedEffect
        val targetChapterIndex = chapters.indexOfFirst { chapter ->
            chapter.entries.any { it.entry.id == highlightedEntryId }
        }
        // An id that is in no chapter is cleared at once rather than left dangling.
        if (targetChapterIndex < 0) {
            onClearHighlight()
            return@LaunchedEffect
        }
        // Lazy index 0 is the stats item, so chapter i sits at index i + 1.
        listState.animateScrollToItem(targetChapterIndex + 1)
        haptic()
        // The highlight stays visible for 1600 ms after the scroll and haptic pulse, then is
        // cleared.
        delay(1600)
        onClearHighlight()
    }

    // 粘性头部阴影：滚动后才显示，避免与首屏内容发糊。
    val isScrolled by remember(listState) {
        derivedStateOf {
            // A scroll offset of 6 px or less within the first item still counts as unscrolled.
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 6
        }
    }

    Box(Modifier.fillMaxSize().clipToBounds()) {
        if (entries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, top = 80.dp, bottom = 84.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Entries are empty here. A positive totalCount means there is data but
                    // nothing matches, which gives the search icon and no-results text; otherwise
                    // the first-meal empty state is shown.
                    val hasResults = totalCount > 0
                    Icon(
                        imageVector = if (hasResults) Icons.Outlined.Search else Icons.Outlined.Restaurant,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = colors.inkFaint,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (hasResults) stringResource(R.string.empty_no_results) else stringResource(R.string.empty_hungry),
                        style = typography.sectionTitle,
                        color = colors.inkDim,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (hasResults) stringResource(R.string.empty_try_other_word) else stringResource(R.string.empty_first_meal_hint),
                        style = typography.body,
                        color = colors.inkFaint,
                    )
                }
            }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 108.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                item(key = "album_stats") {
                    StatsSummaryItem(stats, typography, colors)
                }

                // Keys look like "month-2024-09" and are unique because each chapter is a distinct
                // month.
                items(
                    count = chapters.size,
                    key = { index -> "month-${chapters[index].yearMonth}" },
                ) { index ->
                    val chapter = chapters[index]
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        AlbumChapterHeader(
                            month = chapter.yearMonth,
                            year = chapterYear,
                            mealCount = chapter.entries.size,
                            onClick = {
                                haptic()
                                onMonthVisible(chapter.yearMonth)
                            },
                        )
                        ThreeColumnMasonry(
                            entries = chapter.entries,
                            highlightedEntryId = highlightedEntryId,
                            resolvePhoto = resolvePhoto,
                            onEntryClick = onEntryClick,
                        )
                    }
                }
            }
        }

        // 顶部柔阴影：分隔统计条与滚动内容。
        if (isScrolled && entries.isNotEmpty()) {
            // A 14 dp gradient from the paper colour to fully transparent paper, pinned to the top
            // over the list.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(colors.paper, colors.paper.copy(alpha = 0f))
                        )
                    )
            )
        }

        // Drawn last, so the grain lies over the list, the empty state and the shadow.
        FilmGrainOverlay(intensity = 0.055f)
    }
}

/**
 * 月份章节头：同年省略「年」；与相册月分组节奏一致。
 */
@Composable
private fun AlbumChapterHeader(
    month: YearMonth,
    year: Int?,
    mealCount: Int,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The year is hidden when there are no chapters (year is null) or when the month is in the
    // newest chapter's year.
    val monthLabel = remember(month, year) {
        formatChapterMonthLabel(
            yearMonth = month,
            showYear = year != null && month.year != year,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = monthLabel,
            style = typography.sectionTitle.copy(fontSize = 21.sp, lineHeight = 27.sp),
            color = colors.ink,
        )
        // Only the count and icon are clickable, not the month label. A click fires a haptic and
        // reports this chapter's month through onMonthVisible.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 2.dp),
        ) {
            // mealCount is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(
                pluralStringResource(R.plurals.meals_count, mealCount, mealCount),
                style = typography.caption.copy(fontSize = 12.5.sp),
                color = colors.inkDim,
            )
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.Outlined.Layers,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.inkDim,
            )
        }
    }
}

/**
 * estimatedHeight is in units of column width, so it can be summed across cards without knowing
 * pixel sizes.
 */
private data class AlbumCardPlacement(
    val item: EntryWithPhotos,
    val seed: Int,
    val aspectRatio: Float,
    val estimatedHeight: Float,
)

/**
 * 固定三列：每列独立纵向流式。
 * 每次新增条目总是放入**当前最矮的那一列**。
 */
@Composable
private fun ThreeColumnMasonry(
    entries: List<EntryWithPhotos>,
    highlightedEntryId: String?,
    resolvePhoto: (String?) -> File?,
    onEntryClick: (String) -> Unit,
) {
    /**
     * Recomputed whenever entries or the resolvePhoto instance changes. Recomputing runs the file
     * decodes and EXIF reads during composition, except for cache hits.
     */
    val columns = remember(entries, resolvePhoto) {
        distributeToThreeColumns(entries, resolvePhoto)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on each column splits the row width equally among the three.
        columns.forEach { column ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A card is drawn as hero when its entry id matches the highlighted id.
                column.forEach { placement ->
                    EntryDisplayCard(
                        item = placement.item,
                        resolvePhoto = resolvePhoto,
                        seed = placement.seed,
                        fixedPhotoAspectRatio = placement.aspectRatio,
                        isHero = placement.item.entry.id == highlightedEntryId,
                        isAlbumTile = true,
                        onClick = { onEntryClick(placement.item.entry.id) },
                    )
                }
            }
        }
    }
}

/** 由主图 [width]×[height] 与 EXIF 方向推算相册卡片宽高比。 */
internal fun computeAlbumPhotoAspectRatio(
    width: Int,
    height: Int,
    exifOrientation: Int = ExifInterface.ORIENTATION_NORMAL,
    isCutout: Boolean = false,
): Float {
    // Missing or invalid dimensions fall back to a square.
    if (width <= 0 || height <= 0) return 1f
    // These four EXIF orientations turn the image a quarter turn, so the displayed width and
    // height are swapped.
    val rotate90 = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ||
        exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE
    val displayW = if (rotate90) height else width
    val displayH = if (rotate90) width else height
    if (displayW <= 0 || displayH <= 0) return 1f
    // Cutout example: 4000×3000 gives 1.333, which is clamped to 1.32.
    if (isCutout) {
        // 抠图比例保持原始形状，只限制极端异形比例避免破坏网格。
        return (displayW.toFloat() / displayH).coerceIn(COMPACT_CUTOUT_MIN_ASPECT, COMPACT_CUTOUT_MAX_ASPECT)
    }
    // 精修图：高宽比限制在 0.82–1.3 之间后取倒数。
    return 1f / (displayH.toFloat() / displayW).coerceIn(0.82f, 1.3f)
}

/** 从封面图读取解码尺寸与 EXIF 方向推算宽高比，结果按文件缓存。 */
private fun resolveAlbumCoverAspectRatio(
    item: EntryWithPhotos,
    resolvePhoto: (String?) -> File?,
): Float {
    val mainPhoto = item.coverPhoto
    val isCutout = isSingleCutoutAlbumEntry(item)
    // Without a resolvable file the ratio is 1 and nothing is cached.
    val file = resolvePhoto(mainPhoto?.fileName) ?: return 1f
    // For a file that does not exist, lastModified and length return 0, so it still gets a stable
    // key.
    val cacheKey = "${file.absolutePath}:${file.lastModified()}:${file.length()}:$isCutout"
    AlbumPhotoAspectCache.get(cacheKey)?.let { return it }

    // Any exception yields 1, and that fallback is cached like a real ratio.
    val ratio = runCatching {
        if (!file.exists() || !file.isFile) return@runCatching 1f
        // With inJustDecodeBounds only the header is read and no pixels are allocated. On failure
        // outWidth and outHeight are -1, which the next check turns into 1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) return@runCatching 1f
        // An unreadable EXIF block is treated as normal orientation instead of failing the whole
        // ratio.
        val exifOrt = runCatching {
            ExifInterface(file).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        computeAlbumPhotoAspectRatio(
            width = w,
            height = h,
            exifOrientation = exifOrt,
            isCutout = isCutout,
        )
    }.getOrDefault(1f)

    AlbumPhotoAspectCache.put(cacheKey, ratio)
    return ratio
}

private fun distributeToThreeColumns(
    entries: List<EntryWithPhotos>,
    resolvePhoto: (String?) -> File?,
): List<List<AlbumCardPlacement>> {
    val columns = MutableList(3) { mutableListOf<AlbumCardPlacement>() }
    val heights = FloatArray(3)

    entries.forEachIndexed { index, item ->
        val seed = index * 31 xor item.entry.id.hashCode()
        val isCutout = isSingleCutoutAlbumEntry(item)
        // Cutout ratios are clamped to the compact range here as well.
        val aspectRatio = resolveAlbumCoverAspectRatio(item, resolvePhoto)
            .let { if (isCutout) it.coerceIn(COMPACT_CUTOUT_MIN_ASPECT, COMPACT_CUTOUT_MAX_ASPECT) else it }
        // 卡片总高 ≈ 照片框（width / aspect）+ 文字与内边距的估算
        val cardHeightUnits = 1f / aspectRatio + if (isCutout) 0.22f else 0.28f
        // Ties go to the lowest index. The first three cards therefore fill columns 0, 1 and 2 in
        // order, since each remaining column is still at height 0.
        var shortest = 0
        for (i in 1 until 3) {
            if (heights[i] < heights[shortest]) shortest = i
        }
        columns[shortest].add(
            AlbumCardPlacement(
                item = item,
                seed = seed,
                aspectRatio = aspectRatio,
                estimatedHeight = cardHeightUnits,
            ),
        )
        heights[shortest] += cardHeightUnits
    }

    // Each column keeps the input order, so cards read newest first from top to bottom within a
    // column.
    return columns
}

/**
 * 月份章节标题：仅一个 `MMMM`（如八月），或 `yyyy · MMMM`（如 2024 · 九月），按 [locale] 本地化。
 */
internal fun formatChapterMonthLabel(
    yearMonth: YearMonth,
    showYear: Boolean = false,
    locale: Locale = Locale.getDefault(),
): String {
    // FULL_STANDALONE gives the standalone month name in the given locale, for example "August" in English.
    val month = yearMonth.month.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, locale)
    // Example in English: showYear gives "2024 · September", otherwise just "September".
    return if (showYear) "${yearMonth.year} · $month" else month
}
