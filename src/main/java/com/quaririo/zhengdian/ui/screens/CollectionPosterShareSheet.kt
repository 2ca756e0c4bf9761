/*
 * Builds a full-screen sheet that turns a monthly, cup-wall or store-stamp target into posters,
 * one per curated template, and lets the user page between them, change the theme, QR mode, entry
 * selection and cup options, then save the current poster to the gallery or share it as a PNG. The
 * main composable derives an entry pool from the target and decodes cover photos and cup stickers
 * on IO into per-target concurrent caches: a first batch, then the rest in the background.
 * Whenever any render input changes, it re-renders every template, the visible one first, into a
 * state map that the preview reads. The control bar, the picker sheet and the customize sheet only
 * report choices back through callbacks into state held by the main composable. When the target
 * changes or the sheet leaves composition, the caches and rendered posters are cleared.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.data.map.normalizeCityDisplayName
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.HarvestEngine
import com.quaririo.zhengdian.ui.components.PresentFullscreenModal
import com.quaririo.zhengdian.ui.theme.PaperBackground
import com.quaririo.zhengdian.ui.theme.ShikeSegmented
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Hosts the whole poster flow for one target: it holds all selection and option state, runs the
 * asset-loading and rendering effects, and wires the preview, the control bar and the two bottom
 * sheets to that state. Calling onDismiss is the only way it closes itself; the caller decides
 * whether to drop it from composition.
 */
@Composable
fun CollectionPosterShareSheet(
    target: CollectionPosterTarget,
    resolvePhoto: (String) -> File?,
    weekStart: WeekStartPreference = WeekStartPreference.SYSTEM,
    cities: CityDisplay? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val fontStyle = ZhengdianTheme.fontStyle
    val isDark = ZhengdianTheme.isDark
    val haptic = rememberShikeHaptic()
    val hostState = remember { SnackbarHostState() }
    // Taken once at first composition; every month filter and the render pass use this same zone,
    // so pool contents and poster dates always agree.
    val zoneId = remember { ZoneId.systemDefault() }
    // Keyed on the configuration so that a language change in the system settings re-resolves the
    // locale, which in turn is a key of the render effect.
    val locale = remember(configuration) {
        ShareCardTemplatesRenderer.resolveAppLocale(context)
    }
    val scene = target.scene
    // The template list depends only on the scene, so it is the same for every target of one kind;
    // the pager's page count and every index into it rely on this list.
    val templates = remember(scene) { scene.getCuratedTemplates() }
    // Only a cup wall can open on a chosen template: indexOf gives -1 when that template is not
    // among the curated ones, takeIf rejects it and the pager starts at page 0. Monthly and
    // store-stamp posters always start at the first template.
    val initialPage = remember(target.id, templates) {
        when (target) {
            is CollectionPosterTarget.CupWall ->
                templates.indexOf(target.initialTemplate).takeIf { it >= 0 } ?: 0
            is CollectionPosterTarget.Monthly,
            is CollectionPosterTarget.StoreStamp -> 0
        }
    }
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { templates.size })
    // Assumes the template list is not empty; with no templates lastIndex is -1 and coerceIn would
    // be given the range 0..-1. The clamp keeps the index inside the list even if the pager
    // reports a page past its end.
    val selectedTemplate = templates[
        pagerState.currentPage.coerceIn(
            0,
            templates.lastIndex,
        ),
    ]

    // Per-target options are remembered with target.id as key, so opening the sheet on another
    // target resets them; the starting theme follows whether the app is in dark mode at that
    // moment.
    var themeByTarget by remember(target.id) {
        mutableStateOf(if (isDark) ShareCardTheme.NIGHT else ShareCardTheme.DAY)
    }
    var showCupStickers by remember(target.id) {
        mutableStateOf(true)
    }
    var cupStyleByTarget by remember(target.id) {
        mutableStateOf(CupStickerVisualStyle.PASTEL_PAPER)
    }
    var selectedBrandId by remember(target.id) {
        mutableStateOf<String?>(null)
    }
    // The month-only filter starts switched on only for a cup wall that was opened with an initial
    // month; for every other target it is false and has no effect on the pool.
    var monthOnly by remember(target.id) {
        val cupWall = target as? CollectionPosterTarget.CupWall
        mutableStateOf(cupWall?.initialMonth != null)
    }
    // Unlike the per-target options, the QR mode is not keyed on the target: it is loaded from the
    // stored preference once and written back on every change, so it carries across targets and
    // sessions.
    var qrModeByTarget by remember {
        mutableStateOf(loadPreferredQrMode(context))
    }
    var showingCustomizeSheet by remember {
        mutableStateOf(false)
    }
    var showingPickerSheet by remember {
        mutableStateOf(false)
    }

    val initialMonthFilter = (target as? CollectionPosterTarget.CupWall)?.initialMonth
    // The pool is the list the poster may draw from. Monthly keeps entries whose local month
    // equals the target's month, oldest first. A cup wall applies the optional month filter, then
    // keeps only entries with a non-blank pickup code, newest first. A store stamp takes the
    // store's entries oldest first. The store-stamp note lookup below relies on that oldest-first
    // order.
    val cupPoolEntries = remember(monthOnly, target, zoneId) {
        when (target) {
            is CollectionPosterTarget.Monthly ->
                target.entries.filter {
                    // The month is taken in the remembered zone, not in UTC, so an entry logged
                    // just before midnight on a month's last day can count towards the next month
                    // for a user east of UTC.
                    val ym = YearMonth.from(
                        Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId),
                    )
                    ym == target.yearMonth
                }.sortedBy { it.entry.datetime }
            is CollectionPosterTarget.CupWall -> {
                target.entries
                    .let { all ->
                        if (monthOnly && initialMonthFilter != null) {
                            all.filter {
                                YearMonth.from(
                                    Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId),
                                ) == initialMonthFilter
                            }
                        } else {
                            all
                        }
                    }
                    .filter { !it.entry.pickupCode.isNullOrBlank() }
                    .sortedByDescending { it.entry.datetime }
            }
            is CollectionPosterTarget.StoreStamp ->
                target.store.entries.sortedBy { it.entry.datetime }
        }
    }
    // The starting selection is keyed only on target.id, so it survives the month-only toggle. For
    // a cup wall it holds every entry id, including ones without a pickup code or outside the
    // month; ids outside the pool do no harm because the active list below intersects them with
    // the pool.
    var selectedEntryIds by remember(target.id) {
        mutableStateOf(
            when (target) {
                is CollectionPosterTarget.Monthly ->
                    target.entries.filter {
                        val ym = YearMonth.from(
                            Instant.ofEpochMilli(it.entry.datetime).atZone(zoneId),
                        )
                        ym == target.yearMonth
                    }.map { it.entry.id }.toSet()
                is CollectionPosterTarget.CupWall ->
                    target.entries.map { it.entry.id }.toSet()
                is CollectionPosterTarget.StoreStamp ->
                    target.store.entries.map { it.entry.id }.toSet()
            },
        )
    }
    // The entries actually drawn: pool entries whose id is selected, in pool order. When the
    // selection matches none of them, for example after the user clears every tick in the picker,
    // the whole pool is used instead, so a poster is never rendered from an empty list while the
    // pool has entries.
    val activePoolEntries = remember(cupPoolEntries, selectedEntryIds) {
        cupPoolEntries.filter { it.entry.id in selectedEntryIds }.ifEmpty { cupPoolEntries }
    }
    // Brand filter groups exist only for the cup wall and are built from the whole pool, not the
    // selection, so the brand choices do not shrink when entries are unticked; 2 and 6 are passed
    // on as given.
    val cupBrandGroups = remember(scene, cupPoolEntries) {
        if (scene != CollectionPosterScene.CUP_WALL) {
            emptyList()
        } else {
            CollectionPosterLogic.brandFilterGroups(
                cupPoolEntries.map { makeCupSnapshot(it, context) },
                2,
                6,
            )
        }
    }
    // Only a store stamp gets a location QR link. It uses the first entry in the store's own list
    // order that has both coordinates and passes the coordinate check; when none does, the URL is
    // null and the QR mode falls back through the resolver below.
    val storeQrUrl: String? = remember(target) {
        val storeStamp = target as? CollectionPosterTarget.StoreStamp ?: return@remember null
        val store = storeStamp.store
        // 取第一条坐标有效的记录生成门店位置二维码
        store.entries.firstOrNull {
            val lat = it.entry.latitude
            val lng = it.entry.longitude
            lat != null && lng != null && CoordTransform.isValidCoordinate(lat, lng)
        }?.let { photos ->
            ShareLocationQr.buildAmapMarkerUrl(
                photos.entry.latitude,
                photos.entry.longitude,
                photos.entry.store,
                store.storeName,
            )
        }
    }
    // resolvedQrMode is what the posters actually use; qrModeByTarget is only the user's stored
    // wish, which may not be possible for a target without a store location.
    val hasStoreQr = storeQrUrl != null
    val resolvedQrMode = ShareCardLayoutMath.resolveEffectiveQrMode(
        qrModeByTarget,
        hasStoreQr,
    )
    // Concurrent maps because up to four decode coroutines on IO threads write into them at once
    // while composition and the render pass read them. The dish and sticker maps are keyed by
    // entry id; the second dish map is whatever key the cover decoder uses.
    val dishCache = remember(target.id) { ConcurrentHashMap<String, CollectionPosterDecodedPhoto>() }
    val dishCacheByPhoto = remember(target.id) { ConcurrentHashMap<String, CollectionPosterDecodedPhoto>() }
    val cupStickerCache = remember(target.id) { ConcurrentHashMap<String, PosterImage>() }
    // A snapshot state map, so every template output written by the render loop recomposes the
    // preview as soon as it lands. It is not keyed on the target; the dispose effect below clears
    // it.
    val rendered = remember {
        mutableStateMapOf<CollectionPosterTemplate, CollectionPosterRenderedOutput>()
    }
    // initialAssetsReady holds back rendering until the first decode batch is done;
    // dataReloadRevision is bumped only to make the render effect run again after new assets
    // arrive.
    var initialAssetsReady by remember(target.id) { mutableStateOf(false) }
    var dataReloadRevision by remember(target.id) { mutableStateOf(0) }
    var isSaving by remember {
        mutableStateOf(false)
    }
    var didSave by remember {
        mutableStateOf(false)
    }
    var isSharing by remember {
        mutableStateOf(false)
    }

    // Resolved during composition because the save and share coroutines below need plain strings
    // and cannot call stringResource.
    val toastSaved = stringResource(R.string.msg_saved_to_photos)
    val toastSaveFailed = stringResource(R.string.err_save_retry)
    val sceneTitle = stringResource(scene.navTitleRes)

    // onDispose runs both when target.id changes and when the sheet leaves composition, so decoded
    // bitmaps and rendered posters from one target never show up on another.
    DisposableEffect(target.id) {
        onDispose {
            // 关闭时释放解码缓存与已渲染的海报
            dishCache.clear()
            dishCacheByPhoto.clear()
            cupStickerCache.clear()
            rendered.clear()
        }
    }

    // snapshotFlow emits the current page right away, and drop(1) skips that first value, so only
    // a real swipe counts. After a save, moving to another page fires a haptic and clears didSave,
    // which turns the Save button back on for the new template.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .drop(1)
            .collect {
                if (didSave) {
                    haptic()
                    didSave = false
                }
            }
    }

    // The loading effect is keyed on this id list rather than on the pool itself: List equality is
    // structural, so a pool rebuilt with the same ids, as after toggling month-only with no change
    // in result, does not start decoding again.
    val sourceEntryIds = remember(cupPoolEntries) { cupPoolEntries.map { it.entry.id } }

    LaunchedEffect(sourceEntryIds) {
        // With an empty pool there is nothing to decode, but rendering must still run so the sheet
        // can show a poster instead of the spinner.
        if (cupPoolEntries.isEmpty()) {
            initialAssetsReady = true
            return@LaunchedEffect
        }
        // 月度海报条目较多时，额外优先加载默认选中的条目
        val defaultSelectedIds = if (scene == CollectionPosterScene.MONTHLY && cupPoolEntries.size > 20) {
            val snapshots = cupPoolEntries.map { item ->
                CollectionPosterLogic.MonthlySnapshot(
                    item.entry.id,
                    item.entry.datetime,
                    item.visiblePhotos.any { it.isCutout },
                    item.visiblePhotos.size,
                    !item.entry.note?.trim().isNullOrEmpty(),
                    !item.entry.pickupCode.isNullOrBlank() || !item.entry.pickupStickerFile.isNullOrBlank(),
                )
            }
            CollectionPosterLogic.defaultMonthlySelectionIDs(snapshots, 16).toSet()
        } else {
            emptySet()
        }
        // First batch is the first 20 pool entries plus any default picks, with duplicates
        // removed. With 30 entries and default picks at positions 5 and 25, the first batch holds
        // 21 entries (the first 20 plus the one at 25) and 9 remain for the background pass.
        val firstBatch = (cupPoolEntries.take(20) + cupPoolEntries.filter { it.entry.id in defaultSelectedIds })
            .distinctBy { it.entry.id }
        val firstBatchIds = firstBatch.mapTo(HashSet()) { it.entry.id }
        val remainingEntries = cupPoolEntries.filter { it.entry.id !in firstBatchIds }
        // 限制同时解码的数量
        val photoSemaphore = Semaphore(4)
        // coroutineScope returns only after every launched child has finished, so the ready flag
        // below is set only when the whole first batch has been decoded or has failed to decode.
        withContext(Dispatchers.IO) {
            coroutineScope {
                firstBatch.forEach { entryWithPhotos ->
                    launch {
                        photoSemaphore.withPermit {
                            decodePosterEntryAssets(entryWithPhotos, resolvePhoto, dishCache, dishCacheByPhoto)
                            // Cup stickers are decoded here and again for later entries in the
                            // background pass below.
                            decodeCupStickerAsset(entryWithPhotos, resolvePhoto, cupStickerCache)
                        }
                    }
                }
            }
        }
        // Setting the flag alone would not re-render when it was already true, as when this effect
        // restarts after the pool changes for the same target, so the revision is bumped too,
        // making the render effect run with the new assets.
        initialAssetsReady = true
        dataReloadRevision += 1
        // 首批就绪后先出图，其余条目在后台补齐，补到新图再触发一次重绘
        val loadedMore = AtomicBoolean(false)
        withContext(Dispatchers.IO) {
            coroutineScope {
                remainingEntries.forEach { entryWithPhotos ->
                    launch {
                        photoSemaphore.withPermit {
                            if (decodePosterEntryAssets(entryWithPhotos, resolvePhoto, dishCache, dishCacheByPhoto)) {
                                loadedMore.set(true)
                            }
                            // The presence check is taken before decoding so that only a sticker
                            // that was absent and is now in the cache counts as something new.
                            val hadSticker = cupStickerCache.containsKey(entryWithPhotos.entry.id)
                            decodeCupStickerAsset(entryWithPhotos, resolvePhoto, cupStickerCache)
                            if (!hadSticker && cupStickerCache.containsKey(entryWithPhotos.entry.id)) {
                                loadedMore.set(true)
                            }
                        }
                    }
                }
            }
        }
        // One extra render after the whole background pass, not one per entry; if nothing new was
        // decoded, no further render is triggered.
        if (loadedMore.get()) {
            dataReloadRevision += 1
        }
    }

    // The render effect is keyed on this id list so that a new but equal list of active entries
    // does not restart rendering.
    val selectedIds = remember(activePoolEntries) { activePoolEntries.map { it.entry.id } }

    // LaunchedEffect cancels a running pass and starts over whenever any key changes, so a quick
    // run of option changes ends with one complete pass for the last state.
    LaunchedEffect(
        initialAssetsReady,
        selectedIds,
        themeByTarget,
        showCupStickers,
        cupStyleByTarget,
        selectedBrandId,
        monthOnly,
        resolvedQrMode,
        fontStyle,
        weekStart,
        locale,
        dataReloadRevision,
    ) {
        // Until the first batch is decoded, the preview keeps showing the spinner or whatever was
        // rendered before.
        if (!initialAssetsReady) {
            return@LaunchedEffect
        }
        // New poster contents make an earlier save stale, so the Save button is turned back on.
        didSave = false
        // 当前页的模板优先渲染
        val currentTemplate = templates[pagerState.currentPage.coerceIn(0, templates.lastIndex)]
        val orderedTemplates = listOf(currentTemplate) + templates.filter { it != currentTemplate }
        val strings = CollectionPosterStrings.fromContext(context)
        // The QR image is built once per pass and shared by all templates, so its cost does not
        // grow with the number of templates.
        val qrImage = withContext(Dispatchers.IO) {
            CollectionPosterTemplatesRenderer.renderQrPosterImage(
                qrMode = resolvedQrMode,
                locationQrUrl = storeQrUrl,
                theme = themeByTarget,
            )
        }
        var monthlyPayload: CollectionPosterMonthlyPayload? = null
        var cupPayload: CollectionPosterCupPayload? = null
        var storePayload: CollectionPosterStorePayload? = null
        when (target) {
            is CollectionPosterTarget.Monthly -> {
                // Store and city statistics cover the whole month pool, not only the selected
                // entries; the payload gets both lists. The city label per entry comes from the
                // city display when one is given, else from the entry's own normalised city, and
                // it is trimmed, with blank labels dropped.
                val stores = cupPoolEntries.mapNotNull { HarvestEngine.trimmedStore(it) }.toSet()
                val cityByEntry = HashMap<String, String>()
                val cityCounts = LinkedHashMap<String, Int>()
                for (item in cupPoolEntries) {
                    val label = (cities?.labelForEntry(item.entry.id) ?: normalizeCityDisplayName(item.entry.city))
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                    if (label != null) {
                        cityByEntry[item.entry.id] = label
                        cityCounts[label] = (cityCounts[label] ?: 0) + 1
                    }
                }
                // topCity is the label with the highest count, ties broken by label order: counts
                // A=3, B=3, C=1 give A. With no labelled entries both the city count and the top
                // city are empty, 0 and null.
                val cityCount = cityByEntry.values.toSet().size
                val topCity = cityCounts.entries
                    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                    .firstOrNull()
                    ?.key
                monthlyPayload = CollectionPosterMonthlyPayload(
                    target.yearMonth,
                    activePoolEntries,
                    cupPoolEntries,
                    stores.size,
                    cityCount,
                    topCity,
                    cityByEntry,
                )
            }
            is CollectionPosterTarget.CupWall -> {
                // Cup-wall statistics are computed over the selected entries only, filtered by the
                // chosen brand, with 6 and 2 passed on as given; the payload also carries a lookup
                // of the entries by id.
                val snapshots = activePoolEntries.map { makeCupSnapshot(it, context) }
                val stats = CollectionPosterLogic.cupWallStats(snapshots, selectedBrandId, 6, 2)
                cupPayload = CollectionPosterCupPayload(
                    activePoolEntries,
                    selectedBrandId,
                    stats,
                    activePoolEntries.associateBy { it.entry.id },
                )
            }
            is CollectionPosterTarget.StoreStamp -> {
                // Dishes for the store stamp come from the selected entries; entries without a
                // title fall back to the localised default meal name.
                val topDishes = CollectionPosterTemplatesRenderer.buildTopDishes(
                    activePoolEntries,
                    strings.fallbackMealTitle,
                )
                // 取最近一条非空备注
                val latestNote = activePoolEntries.asReversed().asSequence()
                    .mapNotNull { photos -> photos.entry.note?.trim()?.takeIf { it.isNotEmpty() } }
                    .firstOrNull()
                storePayload = CollectionPosterStorePayload(
                    target.store.storeName,
                    target.store.city,
                    activePoolEntries,
                    topDishes,
                    latestNote,
                )
            }
        }
        // Templates render one after another on IO. Each finished output is stored right away, so
        // the preview updates template by template. If the pass is cancelled midway, outputs from
        // an earlier pass stay in the map until a later pass overwrites them.
        for (template in orderedTemplates) {
            rendered[template] = withContext(Dispatchers.IO) {
                renderOutput(
                    context = context,
                    scene = scene,
                    template = template,
                    qrMode = resolvedQrMode,
                    qrImage = qrImage,
                    decodedDishCache = dishCache,
                    decodedDishByPhotoCache = dishCacheByPhoto,
                    decodedCupSticker = cupStickerCache,
                    weekStart = weekStart,
                    strings = strings,
                    locale = locale,
                    zoneId = zoneId,
                    monthlyPayload = monthlyPayload,
                    cupPayload = cupPayload,
                    storePayload = storePayload,
                    fontStyle = fontStyle,
                    theme = themeByTarget,
                    showCupStickers = showCupStickers,
                    cupStyle = cupStyleByTarget,
                )
            }
        }
    }

    // Null until the selected template has been rendered at least once; it may come from an
    // earlier pass while a new one is still running.
    val content = rendered[selectedTemplate]

    PresentFullscreenModal(!isDark, onDismiss) {
        PaperBackground {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    CollectionPosterNavHeader(
                        title = sceneTitle,
                        onBack = onDismiss,
                    )
                    SnackbarHost(
                        hostState = hostState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 50.dp),
                    )
                    // While the selected template has no output yet, a small spinner with the
                    // rendering text takes the preview's place.
                    if (content != null) {
                        CollectionPosterPreview(
                            content = content,
                            template = selectedTemplate,
                            pagerState = pagerState,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = colors.textTertiary,
                                )
                                Text(
                                    text = stringResource(R.string.share_rendering),
                                    color = colors.textTertiary,
                                    style = typography.body.copy(
                                        fontSize = 12.sp,
                                    ),
                                )
                            }
                        }
                    }
                }
                // Most controls write straight into this composable's state, which then drives the
                // render effect; only the QR mode is also persisted. The share and save handlers
                // both bail out while no poster exists for the current template.
                CollectionPosterControlBar(
                    scene = scene,
                    templates = templates,
                    selectedTemplate = selectedTemplate,
                    pagerState = pagerState,
                    selectedTheme = themeByTarget,
                    qrModeByTarget = qrModeByTarget,
                    onThemeChange = { themeByTarget = it },
                    onQrModeChange = {
                        qrModeByTarget = it
                        savePreferredQrMode(context, it)
                    },
                    hasStoreQr = hasStoreQr,
                    resolvedQrMode = resolvedQrMode,
                    onEditCupAssets = { showingCustomizeSheet = true },
                    onShowEntryPicker = { showingPickerSheet = true },
                    monthOnly = monthOnly,
                    onMonthOnlyChange = { monthOnly = it },
                    canToggleMonthOnly = initialMonthFilter != null,
                    sharing = isSharing,
                    saving = isSaving,
                    saved = didSave,
                    onShare = {
                        if (content == null) return@CollectionPosterControlBar
                        isSharing = true
                        scope.launch {
                            // The outer runCatching covers writing the PNG and building the
                            // chooser intent; any failure there shows the exception's message, or
                            // the generic save error when it has none. The file name depends only
                            // on the template, so each share of a template overwrites the previous
                            // file for it.
                            runCatching {
                                val temp = withContext(Dispatchers.IO) {
                                    savePoster(context, content.bitmap, sanitize(content.template.rawValue))
                                }
                                val intent = CollectionPosterExport.chooser(
                                    context = context,
                                    file = temp,
                                    chooserTitle = sceneTitle,
                                )
                                // A failure to start the chooser is handled apart from the write:
                                // the written file is deleted and the launch error is shown with
                                // the exception message.
                                runCatching {
                                    context.startActivity(intent)
                                }.onFailure {
                                    runCatching { temp.delete() }
                                    hostState.showSnackbar(
                                        context.getString(R.string.err_share_launch_failed, it.message ?: ""),
                                    )
                                }
                            }.onFailure {
                                hostState.showSnackbar(
                                    it.message ?: toastSaveFailed,
                                )
                            }
                            // showSnackbar suspends until the snackbar goes away, so after a
                            // failure the Share button stays disabled until then.
                            isSharing = false
                        }
                    },
                    onSave = {
                        if (content == null) return@CollectionPosterControlBar
                        isSaving = true
                        scope.launch {
                            // The display name adds the current time in milliseconds to the
                            // sanitised template name, so repeated saves of one template get
                            // distinct names. An exception and a false result from the gallery
                            // write both count as a failed save.
                            val ok = runCatching {
                                withContext(Dispatchers.IO) {
                                    savePosterToGallery(
                                        context = context,
                                        bitmap = content.bitmap,
                                        displayName = "${sanitize(content.template.rawValue)}-${System.currentTimeMillis()}",
                                    )
                                }
                            }.getOrDefault(false)
                            // The snackbar is awaited first, so the Saved label and the haptic
                            // come only after it goes away; the Save button stays disabled the
                            // whole time because isSaving is still true.
                            hostState.showSnackbar(if (ok) toastSaved else toastSaveFailed)
                            // A successful save disables the Save button until the user swipes to
                            // another page or the poster is re-rendered.
                            didSave = ok
                            if (ok) {
                                haptic()
                            }
                            isSaving = false
                        }
                    },
                )
            }
            // The picker works on the full pool and the current selection, and its confirmed set
            // replaces the selection, which then re-filters the active entries and triggers a new
            // render.
            if (showingPickerSheet) {
                CollectionPosterEntryPickerSheet(
                    scene = scene,
                    entries = cupPoolEntries,
                    selectedIds = selectedEntryIds,
                    decodedDishByEntry = dishCache,
                    decodedCupStickers = cupStickerCache,
                    onConfirm = {
                        selectedEntryIds = it
                        showingPickerSheet = false
                    },
                    onDismiss = { showingPickerSheet = false },
                )
            }
            // Brand filter, sticker visibility and sticker style picked here are keys of the
            // render effect, so each change re-renders every template.
            if (showingCustomizeSheet) {
                CollectionPosterCustomizeSheet(
                    scene = scene,
                    activeTemplate = selectedTemplate,
                    cupBrandGroups = cupBrandGroups,
                    selectedBrandFilter = selectedBrandId,
                    onBrandFilterChange = { selectedBrandId = it },
                    showCupStickers = showCupStickers,
                    onShowCupStickersChange = { showCupStickers = it },
                    cupStyle = cupStyleByTarget,
                    onCupStyleChange = { cupStyleByTarget = it },
                    locale = locale,
                    onDismiss = { showingCustomizeSheet = false },
                )
            }
        }
    }
}

/**
 * Maps each cup-sticker style to its label string; the when covers every style, so a new style
 * must be added here too.
 */
@StringRes
internal fun cupStylePosterLabelRes(style: CupStickerVisualStyle): Int = when (style) {
    CupStickerVisualStyle.MONO_PAPER -> R.string.zd_8979d85e58
    CupStickerVisualStyle.PASTEL_PAPER -> R.string.zd_e482b132c6
    CupStickerVisualStyle.RAW_STICKER -> R.string.zd_63bf5b72f9
}

/**
 * Reduces an entry to what the cup-wall logic needs. When the entry has a brand value, its
 * localised label is passed to the drink-name lookup; a missing pickup code becomes an empty
 * string, and hasStickerImage is true only for a non-blank sticker file name.
 */
private fun makeCupSnapshot(item: EntryWithPhotos, context: Context): CollectionPosterLogic.CupSnapshot {
    val brand = item.pickupBrandValue
    val rawName = resolveCupDrinkName(item, brand?.let { context.getString(it.labelRes) })
    return CollectionPosterLogic.CupSnapshot(
        id = item.entry.id,
        datetimeMillis = item.entry.datetime,
        pickupCode = item.entry.pickupCode ?: "",
        store = item.entry.store,
        drinkName = rawName,
        pickupBrandRaw = item.entry.pickupBrand,
        hasStickerImage = !item.entry.pickupStickerFile.isNullOrBlank(),
    )
}

/**
 * A rounded pill with an optional coloured dot, used for brand filters and, in the control bar,
 * for the template tabs. Selection only changes its colours and weight; the click is always
 * handled by the caller.
 */
@Composable
internal fun BrandFilterPill(
    title: String,
    dotColor: Color?,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val text = ZhengdianTheme.typography
    Surface(
        modifier = Modifier
            .clip(CircleShape)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = if (isSelected) colors.accent.copy(alpha = 0.15f) else colors.cell.copy(alpha = 0.8f),
        border = BorderStroke(
            0.9.dp,
            if (isSelected) colors.accent.copy(alpha = 0.75f) else colors.line,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Optional brand colour dot in front of the label
            if (dotColor != null) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(dotColor)
                )
            }
            Text(
                title,
                style = text.caption.copy(
                    fontSize = 11.5.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                ),
                color = if (isSelected) colors.ink else colors.inkDim,
                maxLines = 1,
            )
        }
    }
}

// Bottom panel for customizing the collection poster: theme, scene filters and QR mode.
@Composable
private fun CollectionPosterCustomizePanel(
    scene: CollectionPosterScene,
    template: CollectionPosterTemplate,
    theme: ShareCardTheme,
    onThemeChange: (ShareCardTheme) -> Unit,
    sourceCount: Int,
    selectedCount: Int,
    onOpenPicker: () -> Unit,
    initialCupMonth: YearMonth,
    selectedMonthOnlyForCups: Boolean,
    onToggleMonthOnlyForCups: () -> Unit,
    cupBrandGroups: List<CollectionPosterLogic.BrandFilterGroup>,
    selectedBrandFilter: String,
    onSelectBrandFilter: (String) -> Unit,
    showCupStickers: Boolean,
    onToggleCupStickers: () -> Unit,
    cupVisualStyle: CupStickerVisualStyle,
    onSelectCupVisualStyle: (CupStickerVisualStyle) -> Unit,
    hasStoreLocation: Boolean,
    effectiveQrMode: ShareQrMode,
    onSelectQrMode: (ShareQrMode) -> Unit,
    locale: Locale,
    onDismiss: () -> Unit,
) {
    // Each section below is its own card; the scene section is left out when there is neither a
    // choice of entries nor cup options to offer.
    val context = LocalContext.current
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val panelShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
    val sectionShape = RoundedCornerShape(16.dp)
    // Scene controls appear when there is more than one source entry to choose from, or for a cup
    // wall even with a single entry.
    val hasSceneControls = sourceCount > 1 || scene == CollectionPosterScene.CUP_WALL
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Swallows taps so they don't reach the scrim behind the panel.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        shape = panelShape,
        color = colors.paper,
        shadowElevation = 14.dp,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp)
                .navigationBarsPadding(),
        ) {
            // The small bar at the top is a visual handle only; no drag handling is attached to
            // it.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 2.dp)
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(colors.inkFaint.copy(alpha = 0.45f)),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                Text(
                    text = stringResource(R.string.label_card_preview),
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.ink,
                    style = typography.sectionTitle.copy(fontSize = 17.sp),
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Text(
                        text = stringResource(R.string.action_done),
                        color = colors.qing,
                        style = typography.body.copy(fontSize = 15.sp),
                    )
                }
            }
            HorizontalDivider(
                thickness = 0.6.dp,
                color = colors.line.copy(alpha = 0.65f),
            )
            // Only the section list scrolls; the handle, title row and divider stay fixed, and the
            // outer column caps the panel at 580dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = sectionShape,
                    color = colors.card,
                    border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The button for the theme already in use is disabled, so only a different
                        // theme can be chosen.
                        ShareCardTheme.entries.forEach { option ->
                            TextButton(
                                onClick = { onThemeChange(option) },
                                enabled = option != theme,
                            ) {
                                Text(text = option.name)
                            }
                        }
                    }
                }
                if (hasSceneControls) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = sectionShape,
                        color = colors.card,
                        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Shows the selection as selected over total, for example 3/12,
                            // formatted in the given locale; tapping it opens the entry picker.
                            if (sourceCount > 1) {
                                TextButton(onClick = onOpenPicker) {
                                    Text(
                                        text = String.format(locale, "%d/%d", selectedCount, sourceCount),
                                        color = colors.ink,
                                        style = typography.sectionTitle,
                                    )
                                }
                            }
                            // Cup-wall-only rows: the month switch labelled with the initial
                            // month, the sticker switch and one button per sticker style with the
                            // active one in ink. Each switch ignores the value it is given and
                            // calls its toggle callback.
                            if (scene == CollectionPosterScene.CUP_WALL) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = initialCupMonth.toString(),
                                        color = colors.ink,
                                    )
                                    Switch(
                                        checked = selectedMonthOnlyForCups,
                                        onCheckedChange = { onToggleMonthOnlyForCups() },
                                    )
                                }
                                Switch(
                                    checked = showCupStickers,
                                    onCheckedChange = { onToggleCupStickers() },
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    CupStickerVisualStyle.entries.forEach { option ->
                                        TextButton(onClick = { onSelectCupVisualStyle(option) }) {
                                            Text(
                                                text = option.name,
                                                color = if (option == cupVisualStyle) colors.ink else colors.inkFaint,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = sectionShape,
                    color = colors.card,
                    border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Without a store location every QR option except the mode in effect is
                        // disabled, so a location-based mode cannot be chosen for a target that
                        // has no coordinates.
                        ShareQrMode.entries.forEach { option ->
                            TextButton(
                                onClick = { onSelectQrMode(option) },
                                enabled = hasStoreLocation || option == effectiveQrMode,
                            ) {
                                Text(
                                    text = option.name,
                                    color = if (option == effectiveQrMode) colors.ink else colors.inkFaint,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Draws a soft, blurred rounded shadow behind a clipped box that holds the supplied content.
@Composable
internal fun CollectionPosterPreviewShadowBox(
    template: CollectionPosterTemplate,
    collapsed: Boolean,
    shapeDp: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Collapsed and expanded looks differ only in colour and in how alpha, blur and offset grow
    // with shapeDp. At shapeDp 1 the expanded shadow gets alpha (0.35 + 0.65) × 0.16 = 0.16, a
    // 12dp blur and a 5dp drop, while the collapsed one gets alpha 0.56, a 16dp blur and an 8dp
    // drop.
    val density = LocalDensity.current
    val shadowCol =
        if (collapsed) Color.Black else ZhengdianTheme.colors.softShadow
    val outerAlpha =
        if (collapsed) { 0.26f * shapeDp + 0.3f } else { (0.35f * shapeDp + 0.65f) * 0.16f }
    val blurRadiusDp =
        if (collapsed) { 10f * shapeDp + 6f } else { 6f * shapeDp + 6f }
    val yOffsetDp =
        if (collapsed) { 5f * shapeDp + 3f } else { 2f * shapeDp + 3f }
    val blurPx = with(density) { blurRadiusDp.dp.toPx() }
    val offsetYPx = with(density) { yOffsetDp.dp.toPx() }
    // Alpha is clamped to 0..1 because the collapsed formula passes 1 once shapeDp goes above
    // about 2.7.
    val shadowArgb = shadowCol.copy(alpha = outerAlpha.coerceIn(0f, 1f)).toArgb()
    // The draw lambda is remembered on the resolved colour, blur and offset, so drawBehind keeps
    // the same lambda across recompositions until one of them changes.
    val drawShadowCanvas = remember<DrawScope.() -> Unit>(shadowArgb, blurPx, offsetYPx) {
        drawShadow@{
            val w = size.width
            val h = size.height
            // Skips drawing before the box has a real size, so no path or paint is built for a
            // zero-size layout.
            if (w <= 1f || h <= 1f) return@drawShadow
            // Corner radius scales with width: 16 at a 340-wide reference.
            val r = w / 340f * 16
            val clip = Path().apply {
                addRoundRect(RectF(0f, 0f, w, h), r, r, Path.Direction.CW)
            }
            val canvas = drawContext.canvas
            // The blur is done by the platform Paint's mask filter on the native canvas; the
            // radius is kept at no less than 1px so a tiny density or shapeDp still yields a blur.
            val paint = Paint().apply {
                isAntiAlias = true
                color = shadowArgb
                maskFilter = BlurMaskFilter(
                    blurPx.coerceAtLeast(1f),
                    BlurMaskFilter.Blur.NORMAL,
                )
            }
            // save and restore wrap the vertical shift so the offset applies only to the shadow
            // path and not to anything drawn after it.
            canvas.nativeCanvas.apply {
                save()
                translate(0f, offsetYPx)
                drawPath(clip, paint)
                restore()
            }
        }
    }
    // The shadow is drawn behind the outer box, and the content is clipped separately to a 16dp
    // rounded rectangle on top of it.
    Box(modifier = modifier.drawBehind(drawShadowCanvas)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp)),
        ) {
            content()
        }
    }
}

/**
 * The picker's body: a header with a Done button and a three-column grid of entries. The selection
 * itself lives in the caller; every tap goes out through onSelectionChange and the grid shows
 * whatever selectedIds comes back.
 */
@Composable
internal fun PosterEntryPickerPanel(
    scene: CollectionPosterScene,
    pool: List<EntryWithPhotos>,
    selectedIds: Set<String>,
    decodedDishByEntry: Map<String, CollectionPosterDecodedPhoto>,
    decodedCupStickers: Map<String, PosterImage>,
    onSelectionChange: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    val zoneId = remember { ZoneId.systemDefault() }
    // Dates in the picker cells show month-day and hour:minute in the system zone.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("MM-dd HH:mm") }
    val fallbackTitle = stringResource(R.string.default_meal_title)
    val sceneTitle = stringResource(
        if (scene == CollectionPosterScene.CUP_WALL) R.string.zd_773d105705 else R.string.zd_6c546c3017,
    )

    Surface(
        // A no-op click consumes taps on the panel so they don't reach what lies behind it.
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        shape = RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp),
        color = colors.paper,
        shadowElevation = 16.dp,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .navigationBarsPadding(),
        ) {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 2.dp)
                    .size(36.dp, 4.dp)
                    .clip(CircleShape)
                    .background(colors.inkFaint.copy(alpha = 0.45f))
                    .align(Alignment.CenterHorizontally),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Text(
                    text = sceneTitle,
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.ink,
                    style = typography.sectionTitle,
                )
                // Done fires the haptic before handing over; in the picker sheet this onDismiss
                // confirms the picked set.
                TextButton(
                    onClick = {
                        haptic()
                        onDismiss()
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Text(stringResource(R.string.action_done), color = colors.accent)
                }
            }
            HorizontalDivider(color = colors.line)
            // The cell content is built once per composition as a lambda and handed to the grid,
            // which calls it with each index.
            val itemContent = PosterEntryPickerItem(
                items = pool,
                selectedIds = selectedIds,
                colors = colors,
                triggerHaptic = haptic,
                onSelectionChange = onSelectionChange,
                fallbackTitle = fallbackTitle,
                typography = typography,
                zone = zoneId,
                dateFmt = dateFormatter,
                scene = scene,
                decodedCupStickers = decodedCupStickers,
                decodedDishByEntry = decodedDishByEntry,
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The select-all row is offered only for monthly posters with more than one entry
                // and spans all three columns.
                if (scene == CollectionPosterScene.MONTHLY && pool.size > 1) {
                    item(span = { GridItemSpan(3) }) {
                        posterEntryPickerSelectAll(
                            pool = pool,
                            selectedIds = selectedIds,
                            triggerHaptic = haptic,
                            onSelectionChange = onSelectionChange,
                            colors = colors,
                            typography = typography,
                        )
                    }
                }
                // Cells are keyed by entry id so each keeps its identity in the grid when the
                // pool's order or contents change.
                items(pool.size, key = { i -> pool[i].entry.id }, itemContent = itemContent)
            }
        }
    }
}

/**
 * Decodes [item]'s cover into both caches. The caller already holds a permit of its own
 * semaphore, so the helper's semaphore here is a private one that never blocks. Returns true when
 * the entry's cover was not decoded before and now is.
 */
private suspend fun decodePosterEntryAssets(
    item: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
): Boolean {
    // An entry without a cover, or one whose cover is already cached, reports nothing new, which
    // keeps the background pass from asking for another render on its account.
    val cover = item.coverPhoto ?: return false
    if (decodedDishByEntry.containsKey(item.entry.id)) return false
    decodeCollectionPosterCover(Semaphore(1), resolvePhoto, cover, decodedDishByEntry, item, decodedDishByPhoto)
    // The result is read back from the cache, so a decode that failed or stored nothing returns
    // false.
    return decodedDishByEntry.containsKey(item.entry.id)
}

/** Decodes [item]'s cup sticker into [decodedCupStickers], when it has one not decoded yet. */
private suspend fun decodeCupStickerAsset(
    item: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    decodedCupStickers: ConcurrentHashMap<String, PosterImage>,
) {
    // A missing or blank sticker file name means there is nothing to decode; an entry already in
    // the cache is not decoded twice.
    val sticker = item.entry.pickupStickerFile?.takeIf { it.isNotBlank() } ?: return
    if (decodedCupStickers.containsKey(item.entry.id)) return
    decodeCollectionPosterSticker(Semaphore(1), resolvePhoto, sticker, decodedCupStickers, item)
}

/** Keeps letters, digits, dot, dash and underscore of a file name; anything else becomes "_". */
private fun sanitize(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

/** Writes [bitmap] as a PNG under the cache's share/ folder, which the FileProvider serves. */
private fun savePoster(context: Context, bitmap: Bitmap, name: String): File {
    // mkdirs makes the folder on first use. The same name overwrites the earlier file, and check
    // throws with the "PNG write failed" message when compress reports failure, which the share
    // handler shows in its snackbar.
    val file = File(File(context.cacheDir, "share").apply { mkdirs() }, "$name.png")
    file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG write failed" } }
    return file
}

/** Saves [bitmap] into the gallery under [displayName]; false when the write fails. */
private fun savePosterToGallery(context: Context, bitmap: Bitmap, displayName: String): Boolean =
    saveCardToGallery(context, bitmap, displayName).isSuccess

/** The system share sheet for a saved poster file. */
private object CollectionPosterExport {
    fun chooser(context: Context, file: File, chooserTitle: String): Intent {
        // The content URI comes from the FileProvider registered under the app's package name plus
        // ".updates"; the file must sit in a folder that provider serves.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI is also put in ClipData so the read permission granted by the flag below
            // reaches the app picked in the chooser, not only the chooser itself.
            clipData = ClipData.newRawUri(chooserTitle, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        return Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/** The sheet's 52dp top bar: a close button and the scene's title, centred. */
@Composable
private fun CollectionPosterNavHeader(title: String, onBack: () -> Unit) {
    // The close button and the title share one 52dp row under the status bar; the title is
    // ellipsised on one line so a long scene title cannot push into the button.
    val colors = ZhengdianTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp)
            .padding(horizontal = 12.dp),
    ) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.action_done), tint = colors.ink)
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = colors.ink,
            style = ZhengdianTheme.typography.sectionTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Pages through the templates; the current page shows [content], the rendered poster of
 * [template], fitted into the page at the poster's own aspect ratio.
 */
@Composable
private fun CollectionPosterPreview(
    content: CollectionPosterRenderedOutput,
    template: CollectionPosterTemplate,
    pagerState: PagerState,
    modifier: Modifier = Modifier,
) {
    // Every page takes part in swiping, but only the current page draws a poster, and only when
    // the output belongs to the selected template; other pages stay empty.
    HorizontalPager(
        state = pagerState,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 12.dp),
        pageSpacing = 16.dp,
    ) { page ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (page == pagerState.currentPage && content.template == template) {
                CollectionPosterPreviewShadowBox(
                    template = template,
                    collapsed = false,
                    shapeDp = 1f,
                    modifier = Modifier.aspectRatio(content.widthPt / content.heightPt.coerceAtLeast(1f)),
                ) {
                    Image(
                        bitmap = content.bitmap.asImageBitmap(),
                        contentDescription = stringResource(template.labelRes),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

/**
 * The controls under the preview: the template's name, day or night paper, the QR code, the
 * entry picker, the cup options and the month-only switch where they apply, then save and share.
 */
@Composable
private fun CollectionPosterControlBar(
    scene: CollectionPosterScene,
    templates: List<CollectionPosterTemplate>,
    selectedTemplate: CollectionPosterTemplate,
    pagerState: PagerState,
    selectedTheme: ShareCardTheme,
    qrModeByTarget: ShareQrMode,
    onThemeChange: (ShareCardTheme) -> Unit,
    onQrModeChange: (ShareQrMode) -> Unit,
    hasStoreQr: Boolean,
    resolvedQrMode: ShareQrMode,
    onEditCupAssets: () -> Unit,
    onShowEntryPicker: () -> Unit,
    monthOnly: Boolean,
    onMonthOnlyChange: (Boolean) -> Unit,
    canToggleMonthOnly: Boolean,
    sharing: Boolean,
    saving: Boolean,
    saved: Boolean,
    onShare: () -> Unit,
    onSave: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // A scope of its own so tapping a template tab can animate the pager.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        ) {
            // One pill per template, in pager order; tapping one scrolls the pager to its index,
            // and the render effect is not restarted by that.
            templates.forEachIndexed { index, template ->
                BrandFilterPill(
                    title = stringResource(template.labelRes),
                    dotColor = null,
                    isSelected = template == selectedTemplate,
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                )
            }
        }
        ShikeSegmented(
            options = ShareCardTheme.entries.map { it to stringResource(it.labelRes) },
            selected = selectedTheme,
            onSelect = onThemeChange,
            modifier = Modifier.fillMaxWidth(),
        )
        // The stored choice shows as selected only while it is in effect.
        CollectionPosterCustomizePanelQrOptions(
            mode = if (qrModeByTarget == resolvedQrMode) qrModeByTarget else resolvedQrMode,
            onSelectQrMode = onQrModeChange,
            hasStoreLocation = hasStoreQr,
            colors = colors,
        )
        // Shown only when the cup wall was opened with a month. The switch is labelled as the
        // all-time view, so it is on when month-only is off, and each tap flips month-only.
        if (canToggleMonthOnly) {
            ShareCustomizeToggleRow(
                label = stringResource(R.string.filter_all_time),
                checked = !monthOnly,
                onToggle = { onMonthOnlyChange(!monthOnly) },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onShowEntryPicker) {
                Text(
                    text = stringResource(
                        if (scene == CollectionPosterScene.CUP_WALL) R.string.zd_773d105705 else R.string.zd_6c546c3017,
                    ),
                    color = colors.accent,
                    style = typography.body,
                )
            }
            // Only the cup wall has extra assets to customize, so only it gets this button.
            if (scene == CollectionPosterScene.CUP_WALL) {
                TextButton(onClick = onEditCupAssets) {
                    Text(stringResource(R.string.share_customize), color = colors.accent, style = typography.body)
                }
            }
            Spacer(Modifier.weight(1f))
            // Save stays disabled while a save runs and after a successful one, until didSave is
            // cleared by a swipe or a new render.
            OutlinedButton(onClick = onSave, enabled = !saving && !saved) {
                Text(
                    text = stringResource(if (saved) R.string.share_img_saved else R.string.action_save),
                    color = colors.ink,
                )
            }
            // Share stays disabled until the running share, including any error snackbar, has
            // finished.
            Button(
                onClick = onShare,
                enabled = !sharing,
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
            ) {
                Text(stringResource(R.string.action_share))
            }
        }
    }
}

/** A scrim over the sheet with [content] at the bottom; a tap on the scrim calls [onDismiss]. */
@Composable
private fun PosterBottomSheetFrame(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Taps on the dim scrim dismiss the sheet, while the panels placed in it swallow their own
    // taps with a no-op click, so tapping inside a panel does not close it.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.36f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        Box(modifier = Modifier.align(Alignment.BottomCenter)) { content() }
    }
}

/** Picks the pool entries the poster shows; the choice is handed on when the picker closes. */
@Composable
private fun CollectionPosterEntryPickerSheet(
    scene: CollectionPosterScene,
    entries: List<EntryWithPhotos>,
    selectedIds: Set<String>,
    decodedDishByEntry: Map<String, CollectionPosterDecodedPhoto>,
    decodedCupStickers: Map<String, PosterImage>,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet keeps its own copy of the selection, seeded once when it opens. Done passes that
    // copy on through onConfirm; a tap on the scrim calls onDismiss and throws the changes away.
    var picked by remember { mutableStateOf(selectedIds) }
    PosterBottomSheetFrame(onDismiss = onDismiss) {
        PosterEntryPickerPanel(
            scene = scene,
            pool = entries,
            selectedIds = picked,
            decodedDishByEntry = decodedDishByEntry,
            decodedCupStickers = decodedCupStickers,
            onSelectionChange = { picked = it },
            onDismiss = { onConfirm(picked) },
        )
    }
}

/** The cup-wall options: brand filter, cup stickers and their paper style. */
@Composable
private fun CollectionPosterCustomizeSheet(
    scene: CollectionPosterScene,
    activeTemplate: CollectionPosterTemplate,
    cupBrandGroups: List<CollectionPosterLogic.BrandFilterGroup>,
    selectedBrandFilter: String?,
    onBrandFilterChange: (String?) -> Unit,
    showCupStickers: Boolean,
    onShowCupStickersChange: (Boolean) -> Unit,
    cupStyle: CupStickerVisualStyle,
    onCupStyleChange: (CupStickerVisualStyle) -> Unit,
    locale: Locale,
    onDismiss: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    PosterBottomSheetFrame(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = colors.paper,
            border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
        ) {
            Column(modifier = Modifier.navigationBarsPadding()) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(
                        text = stringResource(R.string.share_customize_title),
                        modifier = Modifier.align(Alignment.Center),
                        color = colors.ink,
                        style = ZhengdianTheme.typography.sectionTitle,
                    )
                    TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd)) {
                        Text(stringResource(R.string.action_done), color = colors.accent)
                    }
                }
                // The section is given zero counts, no month and no-op picker and month callbacks,
                // and the sticker toggle inverts the current value; brand filter and sticker style
                // go straight back to the caller.
                CollectionPosterCupCustomizeSection(
                    scene = scene,
                    sourceCount = 0,
                    selectedCount = 0,
                    onOpenPicker = {},
                    activeTemplate = activeTemplate,
                    showCupStickers = showCupStickers,
                    onToggleCupStickers = { onShowCupStickersChange(!showCupStickers) },
                    cupVisualStyle = cupStyle,
                    onSelectCupVisualStyle = onCupStyleChange,
                    selectedMonthOnlyForCups = false,
                    initialCupMonth = null,
                    onToggleMonthOnlyForCups = {},
                    cupBrandGroups = cupBrandGroups,
                    selectedBrandFilter = selectedBrandFilter,
                    onSelectBrandFilter = onBrandFilterChange,
                    typography = ZhengdianTheme.typography,
                    colors = colors,
                    context = LocalContext.current,
                    locale = locale,
                    isDark = ZhengdianTheme.isDark,
                )
            }
        }
    }
}

/** The picker's "all" row: selects every pool entry, or clears the selection when all are. */
@Composable
private fun posterEntryPickerSelectAll(
    pool: List<EntryWithPhotos>,
    selectedIds: Set<String>,
    triggerHaptic: () -> Unit,
    onSelectionChange: (Set<String>) -> Unit,
    colors: ZhengdianColors,
    typography: ShikeTypography,
) {
    // allSelected means the selection holds every pool id; a tap then clears it to an empty set,
    // else selects every pool id. With 5 entries all ticked, one tap empties the selection, and
    // since an empty selection falls back to the whole pool, the poster still shows all 5.
    val allIds = pool.map { it.entry.id }.toSet()
    val allSelected = selectedIds.containsAll(allIds)
    ShareCustomizeToggleRow(
        label = stringResource(R.string.zd_512e4a15c5, pool.size),
        checked = allSelected,
        onToggle = {
            triggerHaptic()
            onSelectionChange(if (allSelected) emptySet() else allIds)
        },
    )
}
