package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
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
    val zoneId = remember { ZoneId.systemDefault() }
    val locale = remember(configuration) {
        ShareCardTemplatesRenderer.resolveAppLocale(context)
    }
    val scene = target.scene
    val templates = remember(scene) { scene.curatedTemplates }
    // For CupWall this uses the index of initialTemplate among the curated templates, falling back
    // to page 0 when the template is not listed.
    val initialPage = remember(target.id, templates) {
        when (target) {
            is CollectionPosterTarget.CupWall ->
                templates.indexOf(target.initialTemplate).takeIf { it >= 0 } ?: 0
            is CollectionPosterTarget.Monthly,
            is CollectionPosterTarget.StoreStamp -> 0
        }
    }
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { templates.size })
    // Clamping keeps the page a valid index into templates.
    val selectedTemplate = templates[
        pagerState.currentPage.coerceIn(
            0,
            templates.lastIndex,
        ),
    ]

    // State keyed on target.id resets when the target changes. The theme starts from dark mode at
    // that moment and does not follow later theme changes.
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
    // Only a CupWall opened with an initialMonth starts in month-only mode.
    var monthOnly by remember(target.id) {
        val cupWall = target as? CollectionPosterTarget.CupWall
        mutableStateOf(cupWall?.initialMonth != null)
    }
    // This is not keyed on target.id. It starts from the stored preference and is written back
    // whenever the user changes it.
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
    // Monthly keeps only the target month, oldest first. CupWall may narrow to initialMonth and
    // keeps only entries with a pickup code, newest first. StoreStamp keeps all store entries,
    // oldest first.
    val cupPoolEntries = remember(monthOnly, target, zoneId) {
        when (target) {
            is CollectionPosterTarget.Monthly ->
                target.entries.filter {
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
    // For CupWall this starts with every target entry, including ones with no pickup code. Those
    // entries fall away when intersected with the pool.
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
    // An empty selection falls back to the whole pool. A poster is therefore never built from zero
    // entries unless the pool itself is empty.
    val activePoolEntries = remember(cupPoolEntries, selectedEntryIds) {
        cupPoolEntries.filter { it.entry.id in selectedEntryIds }.ifEmpty { cupPoolEntries }
    }
    // Brand groups come from the whole pool, not the selection, so the filter options do not
    // shrink as entries are picked.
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
    // The location QR uses the first entry with valid coordinates. With none, storeQrUrl is null
    // and the effective QR mode is resolved without a store QR.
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
    val hasStoreQr = storeQrUrl != null
    val resolvedQrMode = ShareCardLayoutMath.resolveEffectiveQrMode(
        qrModeByTarget,
        hasStoreQr,
    )
    // Decode coroutines on IO threads write these maps concurrently, hence ConcurrentHashMap.
    val dishCache = remember(target.id) { ConcurrentHashMap<String, CollectionPosterDecodedPhoto>() }
    val dishCacheByPhoto = remember(target.id) { ConcurrentHashMap<String, CollectionPosterDecodedPhoto>() }
    val cupStickerCache = remember(target.id) { ConcurrentHashMap<String, PosterImage>() }
    // Unlike the caches, this map is not keyed on target.id. It is emptied only by the dispose
    // block below.
    val rendered = remember {
        mutableStateMapOf<CollectionPosterTemplate, CollectionPosterRenderedOutput>()
    }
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

    val toastSaved = stringResource(R.string.msg_saved_to_photos)
    val toastSaveFailed = stringResource(R.string.err_save_retry)
    val sceneTitle = stringResource(scene.navTitleRes)

    // This runs when the target changes or the sheet leaves composition, dropping decoded bitmaps
    // and rendered posters.
    DisposableEffect(target.id) {
        onDispose {
            // 关闭时释放解码缓存与已渲染的海报
            dishCache.clear()
            dishCacheByPhoto.clear()
            cupStickerCache.clear()
            rendered.clear()
        }
    }

    // drop(1) skips the page value present at launch, so only a real swipe clears the saved state.
    // Leaving a saved page also gives a haptic tick.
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

    // Keying on the id list restarts decoding only when the pool's membership or order changes.
    val sourceEntryIds = remember(cupPoolEntries) { cupPoolEntries.map { it.entry.id } }

    // An empty pool still has to mark assets ready, or the render effect would never run.
    LaunchedEffect(sourceEntryIds) {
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
        // The first batch is the first 20 pool entries plus the prioritised ones, without
        // duplicates. For example, with 30 entries and 16 defaults of which 10 fall in the first
        // 20, the batch holds 26 entries and 4 remain for the background pass.
        val firstBatch = (cupPoolEntries.take(20) + cupPoolEntries.filter { it.entry.id in defaultSelectedIds })
            .distinctBy { it.entry.id }
        val firstBatchIds = firstBatch.mapTo(HashSet()) { it.entry.id }
        val remainingEntries = cupPoolEntries.filter { it.entry.id !in firstBatchIds }
        // 限制同时解码的数量
        val photoSemaphore = Semaphore(4)
        withContext(Dispatchers.IO) {
            coroutineScope {
                firstBatch.forEach { entryWithPhotos ->
                    launch {
                        photoSemaphore.withPermit {
                            decodePosterEntryAssets(entryWithPhotos, resolvePhoto, dishCache, dishCacheByPhoto)
                            // Cup stickers are decoded only in this first batch. The background
                            // pass below decodes entry assets alone, so stickers for later entries
                            // never reach cupStickerCache here.
                            decodeCupStickerAsset(entryWithPhotos, resolvePhoto, cupStickerCache)
                        }
                    }
                }
            }
        }
        // Marking ready and bumping the revision starts the render effect as soon as the first
        // batch is in memory.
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
                        }
                    }
                }
            }
        }
        if (loadedMore.get()) {
            dataReloadRevision += 1
        }
    }

    val selectedIds = remember(activePoolEntries) { activePoolEntries.map { it.entry.id } }

    // Any key change cancels the running pass and starts over. Templates already stored in
    // rendered keep showing until they are overwritten.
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
        // Nothing renders until the first decode batch is done.
        if (!initialAssetsReady) {
            return@LaunchedEffect
        }
        // Any option change makes the previous save stale.
        didSave = false
        // 当前页的模板优先渲染
        val currentTemplate = templates[pagerState.currentPage.coerceIn(0, templates.lastIndex)]
        val orderedTemplates = listOf(currentTemplate) + templates.filter { it != currentTemplate }
        val strings = CollectionPosterStrings.fromContext(context)
        // The QR image is built once per pass and shared by every template.
        val qrImage = withContext(Dispatchers.IO) {
            qrPosterImage(
                mode = resolvedQrMode,
                storeQrUrl = storeQrUrl,
                theme = themeByTarget,
            )
        }
        var monthlyPayload: CollectionPosterMonthlyPayload? = null
        var cupPayload: CollectionPosterCupPayload? = null
        var storePayload: CollectionPosterStorePayload? = null
        when (target) {
            is CollectionPosterTarget.Monthly -> {
                // Store and city counts use the whole month pool, even when the picker narrows the
                // selection.
                val stores = cupPoolEntries.mapNotNull { HarvestEngine.trimmedStore(it) }.toSet()
                val cityByEntry = HashMap<String, String>()
                val cityCounts = LinkedHashMap<String, Int>()
                for (item in cupPoolEntries) {
                    // The label from cities wins over the entry's own city. Blank labels are
                    // dropped and count toward nothing.
                    val label = (cities?.labelForEntry(item.entry.id) ?: normalizeCityDisplayName(item.entry.city))
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                    if (label != null) {
                        cityByEntry[item.entry.id] = label
                        cityCounts[label] = (cityCounts[label] ?: 0) + 1
                    }
                }
                val cityCount = cityByEntry.values.toSet().size
                // The city with the most entries wins, with ties broken alphabetically. For
                // example, {A:3, B:3, C:1} gives A. The result is null when no entry has a label.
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
                // Cup wall stats use the current selection and brand filter.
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
        // Each result is stored as soon as it finishes, so the preview fills in template by
        // template rather than all at once.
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

    // This stays null until the selected template's first render finishes, and the spinner shows
    // meanwhile.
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
                                        fontFamily = fontStyle.bodyFont,
                                    ),
                                )
                            }
                        }
                    }
                }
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
                            runCatching {
                                // The temp file is deleted only when launching the chooser fails.
                                // Any earlier failure shows its message, or the generic save error
                                // when there is none.
                                val temp = withContext(Dispatchers.IO) {
                                    savePoster(content.rendered.bitmap, sanitize(content.fileName))
                                }
                                val intent = CollectionPosterExport.chooser(
                                    context = context,
                                    file = temp,
                                    chooserTitle = sceneTitle,
                                )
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
                            // runCatching absorbs failures, so this reset runs after both success
                            // and error.
                            isSharing = false
                        }
                    },
                    onSave = {
                        if (content == null) return@CollectionPosterControlBar
                        isSaving = true
                        scope.launch {
                            // Any exception during the gallery save counts as a failed save.
                            val ok = runCatching {
                                withContext(Dispatchers.IO) {
                                    savePosterToGallery(
                                        context = context,
                                        bitmap = content.rendered.bitmap,
                                        displayName = "${sanitize(content.fileName)}-${System.currentTimeMillis()}",
                                    )
                                }
                            }.getOrDefault(false)
                            hostState.showSnackbar(if (ok) toastSaved else toastSaveFailed)
                            // showSnackbar suspends until the snackbar is dismissed. The saved
                            // state and the haptic therefore arrive only after the message goes
                            // away.
                            didSave = ok
                            if (ok) {
                                haptic()
                            }
                            isSaving = false
                        }
                    },
                )
            }
            if (showingPickerSheet) {
                // The picker lists the whole pool and reuses the already decoded images for
                // thumbnails.
                CollectionPosterEntryPickerSheet(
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
            if (showingCustomizeSheet) {
                CollectionPosterCustomizeSheet(
                    scene = scene,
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
