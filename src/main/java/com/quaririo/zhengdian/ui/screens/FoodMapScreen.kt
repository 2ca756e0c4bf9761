/*
 * Shows meal entries that have valid coordinates on a MapLibre map hosted in Compose, with
 * photo-sticker pins, city pill labels, a card for the selected entry and a bottom sheet that
 * lists every place. Entries are filtered and sorted, spread into LocatedPin values, and grouped
 * into clusters from the display. Once getMapAsync delivers the map, a style load clears the
 * per-style image registries, adds the two placeholder images, mounts the layers and bumps
 * styleGeneration. Effects keyed on that generation then bake city pills and pin textures off the
 * main thread, register them and push GeoJSON, rechecking isFullyLoaded after every suspension.
 * syncZoomMode is shared by the camera listeners, the framing code and these effects; it toggles
 * layer visibility when pill mode flips and clears the selection in pill mode. The Canvas helpers
 * at the end draw the pill and sticker bitmaps and decode sampled, EXIF-rotated thumbnails.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.createBitmap
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityCluster
import com.quaririo.zhengdian.data.map.CityClusterResult
import com.quaririo.zhengdian.data.map.CityCoordinate
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityFlyTarget
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.ShikeMapContract
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import com.quaririo.zhengdian.data.map.buildCityClusters
import com.quaririo.zhengdian.data.map.cityGeometry
import com.quaririo.zhengdian.data.map.computeCityFlyTarget
import com.quaririo.zhengdian.data.map.isCityPillMode
import com.quaririo.zhengdian.ui.ObserveVisibleCityLabels
import com.quaririo.zhengdian.ui.components.ConfigureModalBottomSheetWindow
import com.quaririo.zhengdian.ui.components.EntrySticker
import com.quaririo.zhengdian.ui.theme.PaperBackground
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Image IDs registered on every freshly loaded style before any layer refers to them; the selected
 * placeholder is the icon given to a selected pin that has no photo file.
 */
private const val IMG_PIN_PLACEHOLDER = "pin-placeholder"
private const val IMG_PIN_SELECTED_PLACEHOLDER = "pin-sel-placeholder"
/**
 * Layer and source names. The click listener hit-tests the LAYER_* names, and the selected-pin
 * effect looks up SOURCE_SELECTED by name, so they must match what mountShikeMapLayers creates.
 */
private const val LAYER_CITY_ORPHANS = "city-orphans-layer"
private const val LAYER_CITY_PILLS = "city-pills-layer"
private const val LAYER_SELECTED = "entries-selected"
private const val LAYER_UNCLUSTERED = "entries-unclustered"
/**
 * Pins that need new textures are baked in groups of this size, and GeoJSON is refreshed after
 * each group; for example, 45 pins give chunks of 20, 20 and 5, which means three refreshes.
 */
private const val PIN_BAKE_CHUNK_SIZE = 20
/**
 * Feature property keys written onto GeoJSON features; the click listener reads PROP_CLUSTER_ID
 * and PROP_ENTRY_ID back from rendered features to learn what was tapped.
 */
private const val PROP_ANGLE = "angle"
private const val PROP_CLUSTER_ID = "cluster_id"
private const val PROP_ENTRY_ID = "entry_id"
private const val PROP_ICON_ID = "icon_id"
private const val SOURCE_CITY_ORPHANS = "city-orphans-source"
private const val SOURCE_CITY_PILLS = "city-pills-source"
private const val SOURCE_ENTRIES = "entries-source"
private const val SOURCE_SELECTED = "selected-entry-source"

/**
 * Month/day and 24-hour time without a year, shared by the sheet rows and the selected card;
 * DateTimeFormatter is immutable, so one top-level instance serves every composition.
 */
private val mapPreviewDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd HH:mm")

/**
 * Entry point of the map screen. resolvePhoto maps a stored photo file name to a File or null, and
 * onEntryClick receives the entry id as a string, the same form used as LocatedPin.entryId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoodMapScreen(
    entries: List<EntryWithPhotos>,
    display: CityDisplay?,
    presentation: CityPresentation?,
    cityCache: CityLabelCache,
    isActive: Boolean,
    resolvePhoto: (String) -> File?,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val dark = ZhengdianTheme.isDark
    val triggerHaptic = rememberShikeHaptic()
    val defaultTitle = stringResource(R.string.default_meal_title)

    // Keeps only entries whose coordinates pass isValidCoordinate, newest first by datetime; this
    // order drives both the pin list and the sheet list. It is recomputed only when entries
    // changes by equality.
    val locatedEntries = remember(entries) {
        entries
            .filter { CoordTransform.isValidCoordinate(it.entry.latitude, it.entry.longitude) }
            .sortedByDescending { it.entry.datetime }
    }
    // With nothing to place, the screen returns before any map state is remembered, so no MapView
    // is created and no MapLibre initialisation happens.
    if (locatedEntries.isEmpty()) {
        PaperBackground {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(bottom = 84.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Outlined.Map,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = colors.inkFaint,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.empty_map),
                        color = colors.inkDim,
                        style = typography.sectionTitle,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.empty_map_hint),
                        color = colors.inkFaint,
                        style = typography.body,
                    )
                }
            }
        }
        return
    }

    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The contract is loaded once per context. The language code also depends on configuration, so
    // a locale change produces a new code, and the style effect keyed on it reloads the whole
    // style.
    val contract = remember(context) { ShikeMapStyleLoader.loadContract(context) }
    val languageCode = remember(context, configuration) {
        ShikeMapStyleLoader.resolveContractLanguageCode(context)
    }

    // The MutableState object is kept as well as the delegated var so that syncZoomMode, which is
    // not composable, can clear the selection by writing holder.value.
    val selectedEntryIdHolder = remember { mutableStateOf<String?>(null) }
    var selectedEntryId by selectedEntryIdHolder
    var showPlacesSheet by remember { mutableStateOf(false) }
    // Pins are rebuilt only when the located entries or the contract change; resolvePhoto is not a
    // key, so a new lambda alone reuses the old pins. A null cover file name short-circuits to
    // null without calling resolvePhoto.
    val pins = remember(locatedEntries, contract) {
        buildSpreadWgs84Pins(locatedEntries, contract.pin) { it?.let(resolvePhoto) }
    }
    // Without a display, the empty result means there are no pills and no orphan pins.
    val clusterResult = remember(display) {
        display?.let { buildCityClusters(it) } ?: CityClusterResult(emptyList(), emptyList())
    }
    val clusters = clusterResult.clusters
    val clustersById = remember(clusters) { clusters.associateBy { it.id } }
    // Orphan pins are the pins whose entry id appears in orphanPointIds; the ids go into a hash
    // set so that each pin check is a constant-time lookup.
    val orphanPins = remember(pins, clusterResult.orphanPointIds) {
        val ids = clusterResult.orphanPointIds
        if (ids.isEmpty()) {
            emptyList()
        } else {
            val idSet = ids.toHashSet()
            pins.filter { it.entryId in idSet }
        }
    }
    // Null both when nothing is selected and when the selected id no longer matches any pin, for
    // example after that entry lost its coordinates.
    val selectedPin = remember(pins, selectedEntryId) {
        selectedEntryId?.let { id -> pins.firstOrNull { it.entryId == id } }
    }
    // Keeps the last non-null selected pin, so the card can still draw its content while
    // AnimatedVisibility plays the exit after selectedPin has become null.
    var displayedSelectedPin by remember { mutableStateOf<LocatedPin?>(null) }
    if (selectedPin != null) {
        displayedSelectedPin = selectedPin
    }
    // The texture cache is bounded by the contract's maxCachedTextures and is replaced with an
    // empty one when the contract changes.
    val pinTextureCache = remember(contract) { PinTextureMemoryCache(contract.pin.maxCachedTextures) }
    // 会按 Style.setStyle 边界清空，表示当前 style 上已注册的正常态图标 ID
    val registeredNormalIds = remember { LinkedHashSet<String>() }
    // 会按 Style.setStyle 边界清空，表示当前 style 上已注册的选中态图标 ID
    val registeredSelectedIds = remember { LinkedHashSet<String>() }
    // 会按 Style.setStyle 边界清空；值为当前 style 上已注册的城市圆心图标 ID（供 diff 移除）
    val registeredCityPillIds = remember { HashSet<String>() }

    // Holds lastAppliedPillMode, which is written on style mount and by syncZoomMode, so
    // visibility is reapplied only when the mode actually flips, unless forced.
    val zoomModeState = remember { ZoomModeState() }

    // mapLibreMap is set by getMapAsync and nulled on dispose. activeStyle is set only inside the
    // setStyle callback. styleGeneration increments on every style load so that style-dependent
    // effects relaunch each time.
    var mapLibreMap by remember { mutableStateOf<MapLibreMap?>(null) }
    var activeStyle by remember { mutableStateOf<Style?>(null) }
    var styleGeneration by remember { mutableIntStateOf(0) }
    // The first framing moves the camera instantly; once this is true, later framings animate.
    var hasFramedInitialCamera by remember { mutableStateOf(false) }
    var mapSize by remember { mutableStateOf(IntSize.Zero) }
    // Starts as true so that visibleGroupIds stays empty until the camera has settled at least
    // once.
    var cameraIsMoving by remember { mutableStateOf(true) }
    // Incremented on every settle. Camera zoom and projection are not snapshot state, so this
    // counter is what makes the derived value below recompute after each move; 0 means the camera
    // has never settled.
    var settledCameraRevision by remember { mutableIntStateOf(0) }

    // 仅在相机停稳后读取最新 snapshot 与 projection。
    val groupingSnapshot by rememberUpdatedState(display?.snapshot)
    // In pill mode, each group centre is projected to screen space, groups off-screen are dropped,
    // and the rest are ordered top to bottom, then left to right. For example, centres at
    // (100,50), (20,50) and (10,300) yield the second, first, third. Otherwise the list is just
    // the selected entry's group, or empty.
    val visibleGroupIds by remember {
        derivedStateOf {
            val currentMap = mapLibreMap
            if (currentMap == null || activeStyle == null || cameraIsMoving || settledCameraRevision == 0) {
                emptyList()
            } else if (isCityPillMode(currentMap.cameraPosition.zoom)) {
                groupingSnapshot?.groups?.values?.mapNotNull { group ->
                    val center = group.geometry?.center ?: return@mapNotNull null
                    val screen = currentMap.projection.toScreenLocation(LatLng(center.lat, center.lon))
                    // Both range checks are inclusive. Before the first onSizeChanged the size is
                    // zero, so only a point at exactly (0,0) would pass.
                    if (screen.x !in 0f..mapSize.width.toFloat() || screen.y !in 0f..mapSize.height.toFloat()) {
                        null
                    } else {
                        group.id to screen
                    }
                }
                    ?.sortedWith(compareBy({ it.second.y }, { it.second.x }))
                    ?.map { it.first }
                    ?: emptyList()
            } else {
                val groupId = selectedEntryId?.let { entryId ->
                    groupingSnapshot?.groupByEntry?.get(entryId)
                }
                listOfNotNull(groupId)
            }
        }
    }

    // Theme colours are converted to ARGB ints during composition so that the bitmap bakers
    // running on background dispatchers receive plain values.
    val paperArgb = colors.paper.toArgb()
    val cellArgb = colors.cell.toArgb()
    val softShadowArgb = colors.softShadow.toArgb()
    val cardArgb = colors.card.toArgb()
    val lineArgb = colors.line.toArgb()
    val accentArgb = colors.accent.toArgb()
    val inkArgb = colors.ink.toArgb()
    // City labels are observed only while the screen is active and the places sheet is closed.
    val zoomModeActive = isActive && !showPlacesSheet

    // Receives a lambda rather than the list, so visibleGroupIds is read wherever
    // ObserveVisibleCityLabels invokes it.
    ObserveVisibleCityLabels(
        cityCache,
        presentation,
        zoomModeActive,
        { visibleGroupIds },
    )

    // MapLibre is initialised before the first MapView is built. onCreate gets null because no
    // saved instance state is kept, and the view is reused for as long as the context stays the
    // same.
    val view = remember(context) {
        ShikeMapStyleLoader.ensureMapLibreInitialized(context)
        MapView(context, ShikeMapStyleLoader.createMapOptions(context, paperArgb)).apply {
            onCreate(null)
        }
    }
    // Forwards start, resume, pause and stop to the MapView. Create and destroy are ignored
    // because onCreate already ran and onDestroy runs in onDispose. addObserver replays events up
    // to the owner's current state, so an already resumed owner starts and resumes the view at
    // once.
    DisposableEffect(owner, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        // Only low-memory signals are forwarded; configuration changes reach the screen through
        // LocalConfiguration instead.
        val memoryCallbacks = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
            override fun onLowMemory() = view.onLowMemory()
        }
        owner.lifecycle.addObserver(observer)
        context.registerComponentCallbacks(memoryCallbacks)

        // Teardown always runs pause, stop and destroy in that order, whatever lifecycle state the
        // owner is in, after both callbacks are unregistered.
        onDispose {
            context.unregisterComponentCallbacks(memoryCallbacks)
            owner.lifecycle.removeObserver(observer)
            view.onPause()
            view.onStop()
            view.onDestroy()
        }
    }
    // 始终持有最新数据的引用，供地图回调读取
    val pinsState = rememberUpdatedState(pins)
    // The map listeners are registered once per view, so they read these holders to see the latest
    // clusters, style, selection, density and haptic without re-registering.
    val clustersState = rememberUpdatedState(clustersById)
    val activeStyleState = rememberUpdatedState(activeStyle)
    val selectedEntryIdState = rememberUpdatedState(selectedEntryId)
    val densityState = rememberUpdatedState(density.density)
    val hapticState = rememberUpdatedState(triggerHaptic)

    // 绑定地图实例与相机/点击监听，离开时解除。
    DisposableEffect(view) {
        // Null until getMapAsync fires and again after dispose; every listener returns early while
        // it is null.
        var boundMap: MapLibreMap? = null
        // Any camera motion empties visibleGroupIds through cameraIsMoving.
        val moveStartedListener = MapLibreMap.OnCameraMoveStartedListener {
            cameraIsMoving = true
        }
        // On idle, visibility is updated only if pill mode changed, and then the settle is
        // recorded so that the visible groups are re-derived with the new projection.
        val idleListener = MapLibreMap.OnCameraIdleListener {
            val map = boundMap ?: return@OnCameraIdleListener
            syncZoomMode(zoomModeState, activeStyleState, selectedEntryIdState, selectedEntryIdHolder, map, false)
            cameraIsMoving = false
            settledCameraRevision += 1
        }
        // Pills are hit-tested before pins, so a tap over both zooms into the city. Among entry
        // layers, the selected layer is listed first. A tap on empty space with a selection only
        // clears it and consumes the event; with no selection the event is passed on.
        val clickListener = MapLibreMap.OnMapClickListener { latLng ->
            val map = boundMap ?: return@OnMapClickListener false
            if (activeStyleState.value == null) return@OnMapClickListener false
            // 以触点为中心放宽命中范围
            val point = map.projection.toScreenLocation(latLng)
            // Hit radius of 12 dp in pixels; at density 3 the query box is 72 px square, centred
            // on the tap.
            val radius = 12f * densityState.value
            val box = RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius)
            val clusterId = map.queryRenderedFeatures(box, LAYER_CITY_PILLS)
                .firstOrNull()
                ?.getStringProperty(PROP_CLUSTER_ID)
            // The pill id is compared as text against each cluster's id.toString(), so a stale
            // feature left from an earlier cluster set is ignored.
            if (clusterId != null && clustersState.value.values.any { it.id.toString() == clusterId }) {
                hapticState.value.invoke()
                // Zooms in two levels around the tap point, for example from 9.5 to 11.5, rather
                // than flying to the cluster bounds.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.cameraPosition.zoom + 2.0))
                return@OnMapClickListener true
            }
            val entryId = map.queryRenderedFeatures(box, LAYER_SELECTED, LAYER_UNCLUSTERED, LAYER_CITY_ORPHANS)
                .firstOrNull()
                ?.getStringProperty(PROP_ENTRY_ID)
            // The id must still belong to a current pin; features from an older GeoJSON push are
            // ignored.
            if (entryId != null && pinsState.value.any { it.entryId == entryId }) {
                hapticState.value.invoke()
                selectedEntryId = entryId
                true
            } else if (selectedEntryId != null) {
                selectedEntryId = null
                true
            } else {
                false
            }
        }
        // Assigning mapLibreMap is what launches the style-loading and framing effects.
        view.getMapAsync { map ->
            boundMap = map
            map.addOnCameraMoveStartedListener(moveStartedListener)
            map.addOnCameraIdleListener(idleListener)
            map.addOnMapClickListener(clickListener)
            mapLibreMap = map
        }
        // Resetting mapLibreMap and activeStyle makes every effect keyed on them see null and stop
        // working with the old map.
        onDispose {
            boundMap?.let { map ->
                map.removeOnCameraMoveStartedListener(moveStartedListener)
                map.removeOnCameraIdleListener(idleListener)
                map.removeOnMapClickListener(clickListener)
            }
            boundMap = null
            mapLibreMap = null
            activeStyle = null
        }
    }

    // Any change of map, theme, language or contract reloads the full style. Steps run in order:
    // the JSON is read on IO, placeholder bitmaps are baked on Default, and setStyle runs back on
    // the main thread; a key change cancels whichever step is pending.
    LaunchedEffect(mapLibreMap, dark, languageCode, contract) {
        val map = mapLibreMap ?: return@LaunchedEffect
        // 1. IO 线程读 style JSON（asset 读取，不阻塞主线程）
        val styleJson = withContext(Dispatchers.IO) {
            ShikeMapStyleLoader.loadLocalizedStyleJson(context, dark, languageCode)
        }
        // 2. Default 线程烘焙占位图标
        val baseStyleBitmaps = withContext(Dispatchers.Default) {
            buildBaseStyleBitmaps(
                contract,
                dark,
                cellArgb,
                softShadowArgb,
            )
        }
        // 3. 回主线程挂载新底图 + 注册占位图标 + 挂层
        val builder = Style.Builder().fromJson(styleJson)
        // The callback runs only once the new style has loaded; images and layers must be added
        // there, not before.
        map.setStyle(builder) { style ->
            // 底图刚换入：所有上一 style 上的任何图标/pill 注册表一律作废。
            registeredNormalIds.clear()
            registeredSelectedIds.clear()
            registeredCityPillIds.clear()
            // 正常态默认占位图
            style.addImage(IMG_PIN_PLACEHOLDER, baseStyleBitmaps.pinPlaceholder)
            // 选中态默认占位图
            style.addImage(IMG_PIN_SELECTED_PLACEHOLDER, baseStyleBitmaps.pinSelectedPlaceholder)
            // The pill mode at mount time is stored in zoomModeState, so the next idle reapplies
            // visibility only if the zoom actually crosses into the other mode.
            val pillModeOnMount = isCityPillMode(map.cameraPosition.zoom)
            mountShikeMapLayers(
                style,
                contract,
                pillModeOnMount,
            )
            zoomModeState.lastAppliedPillMode = pillModeOnMount

            // activeStyle is published last, after the images and layers exist, so effects that
            // wake on it find the sources in place.
            activeStyle = style
            styleGeneration += 1
        }
    }

    // 地图就绪或标点坐标变化时重新取景。
    val pinsKey = remember(pins) {
        // The key lists id, latitude and longitude for each pin, joined with "|", for example
        // "7:31.2:121.4|9:30.5:120.1". Changes to photo paths or angles therefore do not reframe
        // the camera.
        pins.joinToString("|") { "${it.entryId}:${it.latLng.latitude}:${it.latLng.longitude}" }
    }
    // The first run frames without animation and then calls onSettled at once; later runs animate
    // and settle through the callback. The flag is set after the call returns, while an animation
    // may still be running.
    LaunchedEffect(mapLibreMap, pinsKey) {
        val map = mapLibreMap ?: return@LaunchedEffect
        map.fitMapToPins(
            pins,
            hasFramedInitialCamera,
            density.density,
        ) {
            syncZoomMode(zoomModeState, activeStyleState, selectedEntryIdState, selectedEntryIdHolder, map, true)
            cameraIsMoving = false
            settledCameraRevision += 1
        }
        hasFramedInitialCamera = true
    }

    // 城市标签：移除过期的 pill 图标，按需烘焙缺失的图标后刷新 GeoJSON。
    LaunchedEffect(activeStyle, styleGeneration, clusters, dark, languageCode, density.density) {
        val style = activeStyle
        // Images can only be added to a style that has finished loading; if it has not, the effect
        // waits for the next activeStyle or styleGeneration change.
        if (style == null || !style.isFullyLoaded) return@LaunchedEffect
        val themeSuffix = if (dark) "d" else "l"
        // Density as an integer in hundredths, for example 2.625 becomes 263, so pills baked for
        // another density get different IDs.
        val densityBucket = (density.density * 100f).roundToInt()
        val renderSpecs = clusters.map { cluster ->
            val countText = context.resources.getQuantityString(R.plurals.meals_count, cluster.count, cluster.count)
            val text = "${cluster.displayName} · $countText"
            // The ID encodes theme, language, density bucket, cluster id and the full label text,
            // so any change in name or count yields a new ID and the old one becomes stale. For
            // example, dark at density 3 for cluster 5 gives "city-pill-d-<lang>-300-5-<text>".
            val imageId = "city-pill-$themeSuffix-$languageCode-$densityBucket-${cluster.id}-$text"
            CityPillRenderSpec(cluster, imageId, text)
        }
        val wantedIds = renderSpecs.mapTo(HashSet(renderSpecs.size)) { it.imageId }
        // filter copies the stale IDs into a list first, so removing from the registry inside the
        // loop does not modify the set while it is being iterated.
        val staleIds = registeredCityPillIds.filter { it !in wantedIds }
        for (staleId in staleIds) {
            style.removeImage(staleId)
            registeredCityPillIds.remove(staleId)
        }
        val missingSpecs = renderSpecs.filter { it.imageId !in registeredCityPillIds }
        if (missingSpecs.isNotEmpty()) {
            // Only pills missing on this style are drawn, on the Default dispatcher; IDs already
            // registered are reused as they are.
            val fresh = withContext(Dispatchers.Default) {
                bakeCityPills(
                    missingSpecs,
                    density,
                    cardArgb,
                    lineArgb,
                    accentArgb,
                    inkArgb,
                    softShadowArgb,
                )
            }
            // 烘焙期间 style 可能已被新的 setStyle 替换。
            if (!style.isFullyLoaded) return@LaunchedEffect
            // The registry records exactly the IDs that were added, so a later run can diff
            // against it.
            if (fresh.isNotEmpty()) {
                style.addImages(fresh)
                registeredCityPillIds.addAll(fresh.keys)
            }
        }
        // Checked again because addImages may have been skipped after a style swap, and the
        // GeoJSON must not be written onto a replaced style.
        if (!style.isFullyLoaded) return@LaunchedEffect
        updateCityPillsGeoJson(style, renderSpecs)
        val currentMap = mapLibreMap ?: return@LaunchedEffect
        // Forced so that layer visibility is reapplied after the pill data changes, even when the
        // zoom mode is the same.
        syncZoomMode(zoomModeState, activeStyleState, selectedEntryIdState, selectedEntryIdHolder, currentMap, true)
    }

    // 按需烘焙标点纹理：已缓存的立即注册，其余分批烘焙后注册并刷新 GeoJSON。
    LaunchedEffect(activeStyle, styleGeneration, pins, orphanPins, dark, contract) {
        val style = activeStyle
        // Same loaded-style guard as for the pills; a relaunch arrives with the next activeStyle
        // or styleGeneration.
        if (style == null || !style.isFullyLoaded) return@LaunchedEffect

        val themeSuffix = if (dark) "d" else "l"
        // The registry limit never drops below 32: a contract value of 16 becomes 32, while 100
        // stays 100.
        val normalMaxTextures = contract.pin.maxCachedTextures.coerceAtLeast(32)
        // Border colours are picked for the current theme and parsed to ARGB once per run, outside
        // the baking loop.
        val borderArgb = ShikeMapStyleLoader.parseHexColorArgb(contract.pin.borderColor.forTheme(dark))
        val selectedBorderArgb = ShikeMapStyleLoader.parseHexColorArgb(contract.pin.selectedBorderColor.forTheme(dark))

        // Splits pins into textures that can be registered at once from the memory cache and pins
        // that must be decoded and drawn.
        val immediate = HashMap<String, Bitmap>()
        val needBake = ArrayList<LocatedPin>()
        for (pin in pins) {
            // Pins without a usable photo file never get a texture of their own here.
            val cachedPath = pin.photoPath ?: continue
            val iconId = pin.pinIconId
            // Icons already on this style are skipped; the registries are cleared at every
            // setStyle, so a new style starts with none.
            if (iconId in registeredNormalIds) continue
            // The cache key includes theme, entry, path and lastModified, so a rewritten photo
            // file or a theme switch misses the cache and is baked again.
            val cacheKey = "$themeSuffix|${pin.entryId}|$cachedPath|${pin.photoLastModified}"
            val cached = pinTextureCache.getNormal(cacheKey)
            if (cached != null) {
                immediate[iconId] = cached
            } else {
                needBake.add(pin)
            }
        }
        // Cached textures are registered before the first GeoJSON push, so those pins appear with
        // their photos immediately.
        if (immediate.isNotEmpty() && style.isFullyLoaded) {
            registerPinTexturesWithLru(style, immediate, registeredNormalIds, normalMaxTextures)
        }
        // 先用已注册的纹理刷新一次 GeoJSON。
        updateEntriesGeoJson(style, pins, registeredNormalIds)
        // Pushed right after the entries source so both sources reflect the same registry before
        // any baking starts.
        updateOrphanPinsGeoJson(style, orphanPins, registeredNormalIds)
        if (needBake.isEmpty()) return@LaunchedEffect

        val chunkSize = PIN_BAKE_CHUNK_SIZE
        // Each chunk is baked on IO because it reads and decodes photo files; the chunk results
        // are registered and published one chunk at a time.
        for (chunk in needBake.chunked(chunkSize)) {
            val fresh = withContext(Dispatchers.IO) {
                PinChunkBaker(
                    chunk,
                    themeSuffix,
                    pinTextureCache,
                    contract,
                    borderArgb,
                    selectedBorderArgb,
                    cellArgb,
                    softShadowArgb,
                ).bake()
            }
            // If the style was replaced during a chunk, the remaining chunks are abandoned; the
            // new style relaunches this effect with empty registries.
            if (!style.isFullyLoaded) break
            // A chunk that produced no bitmaps changes nothing on the map, so neither registration
            // nor GeoJSON refresh runs.
            if (fresh.isEmpty()) continue
            registerPinTexturesWithLru(style, fresh, registeredNormalIds, normalMaxTextures)
            // 批次完成后立刻刷新 Feature。
            updateEntriesGeoJson(style, pins, registeredNormalIds)
            updateOrphanPinsGeoJson(style, orphanPins, registeredNormalIds)
        }
    }

    // 选中标点：按需烘焙选中态纹理并写入选中 source。
    LaunchedEffect(activeStyle, styleGeneration, selectedPin, dark, contract) {
        val style = activeStyle
        if (style == null || !style.isFullyLoaded) return@LaunchedEffect
        // Without the selected source there is nowhere to draw the highlight, so nothing is done.
        val selectedSrc = style.getSourceAs<GeoJsonSource>(SOURCE_SELECTED) ?: return@LaunchedEffect
        val pin = selectedPin
        // Clearing the selection empties the selected source instead of leaving the last
        // highlighted pin on the map.
        if (pin == null) {
            selectedSrc.setGeoJson(FeatureCollection.fromFeatures(emptyArray<Feature>()))
            return@LaunchedEffect
        }

        val themeSuffix = if (dark) "d" else "l"
        val cachedPath = pin.photoPath
        // With no photo file, the selected placeholder icon is used. An icon already registered on
        // this style is reused. Otherwise it is baked with a key prefixed "sel|", so selected
        // textures never collide with normal ones in the shared cache.
        val iconId = when {
            cachedPath == null -> IMG_PIN_SELECTED_PLACEHOLDER
            else -> pin.selectedIconId.takeIf { it in registeredSelectedIds } ?: run {
                val borderArgb = ShikeMapStyleLoader.parseHexColorArgb(contract.pin.borderColor.forTheme(dark))
                val selectedBorderArgb = ShikeMapStyleLoader.parseHexColorArgb(contract.pin.selectedBorderColor.forTheme(dark))
                val fresh = withContext(Dispatchers.IO) {
                    loadPinBitmap(
                        pinTextureCache,
                        "sel|$themeSuffix|${pin.entryId}|$cachedPath|${pin.photoLastModified}",
                        cachedPath,
                        contract,
                        borderArgb,
                        selectedBorderArgb,
                        cellArgb,
                        softShadowArgb,
                    )
                }
                if (!style.isFullyLoaded) return@LaunchedEffect
                // Selected icons are kept in their own registry with a limit of 24, separate from
                // the normal icons.
                registerPinTexturesWithLru(style, mapOf(pin.selectedIconId to fresh), registeredSelectedIds, 24)
                pin.selectedIconId
            }
        }

        if (!style.isFullyLoaded) return@LaunchedEffect
        // One feature holding the pin's position, entry id, chosen icon and tilt angle replaces
        // the whole selected source.
        val feat = Feature.fromGeometry(Point.fromLngLat(pin.latLng.longitude, pin.latLng.latitude))
        feat.addStringProperty(PROP_ENTRY_ID, pin.entryId)
        feat.addStringProperty(PROP_ICON_ID, iconId)
        feat.addNumberProperty(PROP_ANGLE, pin.angleDeg)
        selectedSrc.setGeoJson(FeatureCollection.fromFeatures(arrayOf(feat)))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.paper),
    ) {
        // The factory hands back the remembered MapView. Its measured size feeds the on-screen
        // check in visibleGroupIds.
        AndroidView(
            factory = { view },
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { mapSize = it },
        )

        // A 64 dp scrim fades from 72% paper to transparent across the top edge of the map.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(64.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.paper.copy(alpha = 0.72f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )

        // Floating controls sit 104 dp above the navigation bar, inset 16 dp on each side.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 104.dp),
        ) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.End,
            ) {
                // Recentre clears the selection and animates to fit every pin; on finish or cancel
                // it forces a zoom-mode sync for the new camera.
                MapFloatingActionCircle(
                    {
                        triggerHaptic()
                        selectedEntryId = null
                        val map = mapLibreMap
                        if (map != null) {
                            map.fitMapToPins(pins, true, density.density) {
                                syncZoomMode(zoomModeState, activeStyleState, selectedEntryIdState, selectedEntryIdHolder, map, true)
                            }
                        }
                    },
                ) {
                    Icon(
                        Icons.Outlined.MyLocation,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colors.inkDim,
                    )
                }

                // Visibility follows selectedPin while content comes from displayedSelectedPin, so
                // the card keeps its content during the shrink-and-fade exit.
                AnimatedVisibility(
                    visible = selectedPin != null,
                    enter = expandVertically(expandFrom = Alignment.Bottom) + fadeIn(),
                    exit = shrinkVertically(shrinkTowards = Alignment.Bottom) + fadeOut(),
                ) {
                    displayedSelectedPin?.let { pin ->
                        Column(horizontalAlignment = Alignment.Start) {
                            Spacer(Modifier.height(12.dp))
                            val label = display?.labelForEntry(pin.entryId)
                            MapSelectedEntryCard(
                                pin.item,
                                label,
                                defaultTitle,
                                resolvePhoto,
                                {
                                    triggerHaptic()
                                    selectedEntryId = null
                                },
                                {
                                    // Opening the entry is allowed only while a pin is still
                                    // selected, which ignores taps during the exit animation.
                                    if (selectedPin != null) {
                                        triggerHaptic()
                                        onEntryClick(pin.entryId)
                                    }
                                },
                            )
                        }
                    }
                }
            }

            // The places pill shows only when nothing is selected; its count is the number of
            // entries with valid coordinates.
            AnimatedVisibility(
                visible = selectedPin == null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 50.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 42.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        modifier = Modifier
                            .shadow(
                                6.dp,
                                CircleShape,
                                clip = false,
                                ambientColor = colors.softShadow,
                                spotColor = colors.softShadow,
                            )
                            .border(0.8.dp, colors.line, CircleShape)
                            .clip(CircleShape)
                            .clickable {
                                triggerHaptic()
                                showPlacesSheet = true
                            },
                        shape = CircleShape,
                        color = colors.card.copy(alpha = 0.96f),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(R.string.title_places_eaten),
                                color = colors.ink,
                                style = typography.body,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                pluralStringResource(R.plurals.meals_count, locatedEntries.size, locatedEntries.size),
                                color = colors.inkDim,
                                style = typography.caption,
                            )
                        }
                    }
                }
            }
        }
    }

    // 已吃地点列表底部弹层
    if (showPlacesSheet) {
        // The sheet and its state exist only while showPlacesSheet is true, so each opening starts
        // from a fresh state.
        val sheetState = rememberModalBottomSheetState()
        // Window insets are zeroed on the sheet and the navigation bar padding is applied to the
        // inner column instead.
        ModalBottomSheet(
            onDismissRequest = { showPlacesSheet = false },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = colors.paper,
            contentColor = colors.ink,
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        ) {
            ConfigureModalBottomSheetWindow(!dark)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text(
                            stringResource(R.string.title_places_eaten),
                            color = colors.ink,
                            style = typography.sectionTitle,
                        )
                        Text(
                            pluralStringResource(R.plurals.meals_count, locatedEntries.size, locatedEntries.size),
                            color = colors.inkDim,
                            style = typography.caption,
                        )
                    }
                    IconButton(onClick = { showPlacesSheet = false }) {
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = null,
                            tint = colors.inkDim,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by entry id. The id is converted to a string so it matches
                    // LocatedPin.entryId when looking up the pin.
                    items(locatedEntries, key = { it.entry.id }) { item ->
                        val entryId = item.entry.id.toString()
                        val label = display?.labelForEntry(entryId)
                        PlacesEatenRow(
                            photos = item,
                            fallbackTitle = defaultTitle,
                            areaName = label,
                            resolvePhoto = resolvePhoto,
                            onLocate = {
                                triggerHaptic()
                                showPlacesSheet = false
                                selectedEntryId = entryId
                                val map = mapLibreMap
                                val pin = pins.firstOrNull { it.entryId == entryId }
                                if (map != null && pin != null) {
                                    // Pans to the pin at the current zoom. The sync right after it
                                    // runs against the zoom before the animation ends.
                                    map.animateCamera(CameraUpdateFactory.newLatLng(pin.latLng))
                                    syncZoomMode(zoomModeState, activeStyleState, selectedEntryIdState, selectedEntryIdHolder, map, true)
                                }
                            },
                            onClick = {
                                triggerHaptic()
                                onEntryClick(entryId)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reads pill mode from the current zoom. The layers are updated only when the mode differs from
 * the last applied one, or when forced after style and data changes. Entering pill mode with a
 * selection clears it through the holder; for example, zooming out past the threshold hides the
 * pins and deselects.
 */
private fun syncZoomMode(
    zoomModeState: ZoomModeState,
    styleState: State<Style?>,
    selectedIdState: State<String?>,
    selectedIdHolder: MutableState<String?>,
    map: MapLibreMap,
    force: Boolean = false,
) {
    val pillMode = isCityPillMode(map.cameraPosition.zoom)
    if (zoomModeState.lastAppliedPillMode != pillMode || force) {
        zoomModeState.lastAppliedPillMode = pillMode
        applyMapZoomModeVisibility(styleState.value, pillMode)
        if (pillMode && selectedIdState.value != null) {
            selectedIdHolder.value = null
        }
    }
}

/**
 * 吃过的地方中的一行：可点击的餐食卡片，旁边是定位按钮。
 */
@Composable
private fun PlacesEatenRow(
    photos: EntryWithPhotos,
    areaName: String?,
    fallbackTitle: String,
    resolvePhoto: (String) -> File?,
    onClick: () -> Unit,
    onLocate: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The row's timestamp is rendered in the device zone; the remember is keyed on both datetime
    // and zone.
    val zone = ZoneId.systemDefault()
    val date = remember(photos.entry.datetime, zone) {
        Instant.ofEpochMilli(photos.entry.datetime).atZone(zone).format(mapPreviewDateFormatter)
    }
    // Store and area are trimmed and dropped when blank, then joined with " · ". A blank store and
    // the area "Xuhui" give just "Xuhui", and two blanks give an empty string, which hides the
    // label.
    val secondaryLabel = remember(photos.entry.store, areaName) {
        val storeName = photos.entry.store?.trim()?.takeIf { it.isNotEmpty() }
        val locationLabel = areaName?.trim()?.takeIf { it.isNotEmpty() }
        listOfNotNull(storeName, locationLabel).joinToString(" · ")
    }

    val rowShape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Surface(
            modifier = Modifier
                .weight(1f)
                .clip(rowShape)
                .clickable(onClick = onClick),
            shape = rowShape,
            color = colors.card,
            border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.6f)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EntrySticker(
                    photos = photos,
                    resolvePhoto = resolvePhoto,
                    sizeDp = 54.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = photos.displayTitle(fallbackTitle),
                        color = colors.ink,
                        style = typography.mealTitle.copy(fontSize = 15.5.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = date,
                            color = colors.inkDim,
                            style = typography.shikeDate.copy(fontSize = 12.sp),
                            maxLines = 1,
                        )
                        if (secondaryLabel.isNotEmpty()) {
                            Text(
                                text = stringResource(R.string.fmt_middle_dot_item, secondaryLabel),
                                color = colors.inkDim,
                                style = typography.caption,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                        }
                    }
                }
                // A photo count badge appears only for entries with more than one photo.
                if (photos.photos.size > 1) {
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
                            text = photos.photos.size.toString(),
                            color = colors.inkDim,
                            style = typography.caption.copy(fontSize = 12.5.sp),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Locating is a separate 40 dp button, so tapping the card body opens the entry while this
        // one flies to it.
        IconButton(onClick = onLocate, modifier = Modifier.size(40.dp)) {
            Icon(
                Icons.Outlined.Place,
                contentDescription = stringResource(R.string.label_location),
                modifier = Modifier.size(20.dp),
                tint = colors.inkDim,
            )
        }
    }
}

// A circular floating action button that draws its content centred on a
// card-coloured, shadowed surface.
@Composable
private fun MapFloatingActionCircle(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val colors = ZhengdianTheme.colors
    // A 42 dp circle: a soft shadow, a thin line-coloured border, and content clipped to the
    // circle and centred.
    Surface(
        modifier = Modifier
            .size(42.dp)
            .shadow(
                elevation = 6.dp,
                shape = CircleShape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow
            )
            .border(0.8.dp, colors.line, CircleShape)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = colors.card.copy(alpha = 0.95f)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

/**
 * Card for the selected pin: a sticker, the title, the date with store and area, and an optional
 * one-line note. Tapping the card calls onClick, while the trailing close button calls onDismiss.
 */
@Composable
private fun MapSelectedEntryCard(
    photos: EntryWithPhotos,
    area: String?,
    fallbackTitle: String,
    resolvePhoto: (String) -> File?,
    onDismiss: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val zone = ZoneId.systemDefault()
    val dateText = remember(photos.entry.datetime, zone) {
        Instant.ofEpochMilli(photos.entry.datetime).atZone(zone).format(mapPreviewDateFormatter)
    }
    // The store is trimmed and dropped when empty, while the area is included whenever it is not
    // null; the result is empty only when both are missing.
    val placeLabel = remember(area, photos.entry.store) {
        listOfNotNull(
            photos.entry.store?.trim()?.ifEmpty { null },
            area,
        ).joinToString(" · ")
    }
    // A blank note is treated as absent, so the note line is not drawn at all.
    val note = photos.entry.note?.trim()?.ifEmpty { null }
    val cardShape = RoundedCornerShape(18.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = cardShape,
                clip = false,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            )
            .border(0.8.dp, colors.line, cardShape)
            .clip(cardShape)
            .clickable(onClick = onClick),
        shape = cardShape,
        color = colors.card.copy(alpha = 0.98f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 6.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EntrySticker(
                photos = photos,
                resolvePhoto = resolvePhoto,
                sizeDp = 56.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = photos.displayTitle(fallbackTitle),
                    color = colors.ink,
                    style = typography.mealTitle.copy(fontSize = 15.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = dateText,
                        color = colors.inkDim,
                        style = typography.shikeDate.copy(fontSize = 12.sp),
                        maxLines = 1,
                    )
                    if (placeLabel.isNotEmpty()) {
                        Text(
                            text = stringResource(R.string.fmt_middle_dot_item, placeLabel),
                            color = colors.inkDim,
                            style = typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                if (note != null) {
                    Text(
                        text = note,
                        color = colors.inkDim,
                        style = typography.shikeNote.copy(
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(34.dp),
            ) {
                // The call returns a composable function, which is invoked in place to draw the
                // icon.
                MapSelectedEntryCloseIcon(colors)()
            }
        }
    }
}

/**
 * Entries missing either coordinate are dropped. The rest go through spreadSameCoordinateWgs84
 * with the contract's settings, and the result is read by index, so it must hold one pair per
 * input in the same order. Pins keep the entries' order, newest first.
 */
private fun buildSpreadWgs84Pins(
    entries: List<EntryWithPhotos>,
    pinContract: ShikeMapContract.PinContract,
    resolvePhoto: (String?) -> File?,
): List<LocatedPin> {
    val withCoord = entries.mapNotNull { e ->
        val lat = e.entry.latitude ?: return@mapNotNull null
        val lon = e.entry.longitude ?: return@mapNotNull null
        e to (lat to lon)
    }
    if (withCoord.isEmpty()) return emptyList()
    val wgs84 = withCoord.map { it.second }
    val spread = ShikeMapStyleLoader.spreadSameCoordinateWgs84(wgs84, pinContract.spreadSameCoordinate)
    // A negative contract value is raised to 0, which forces every tilt to 0.
    val maxAngle = pinContract.maxAngleDegrees.toFloat().coerceAtLeast(0f)
    return withCoord.mapIndexed { index, (e, _) ->
        val (lat, lon) = spread[index]
        // The photo is used only if it is an existing, non-empty file. lastModified is 0 when
        // there is no photo, and the texture cache key includes it.
        val cover = e.coverPhoto
        val photo = resolvePhoto(cover?.fileName)
            ?.takeIf { it.isFile && it.length() > 0L }
        LocatedPin(
            e,
            LatLng(lat, lon),
            photo?.absolutePath,
            photo?.lastModified() ?: 0L,
            shikeAngle(e.entry.id.hashCode()).coerceIn(-maxAngle, maxAngle),
        )
    }
}

/**
 * Frames the camera on every pin. A single pin, or pins spanning less than 0.0005 degrees in both
 * directions, gets a centred zoom of 15; otherwise the geometry bounds are fitted with padding.
 * Nothing happens when the list is empty.
 */
private fun MapLibreMap.fitMapToPins(
    pins: List<LocatedPin>,
    animate: Boolean,
    density: Float,
    onSettled: () -> Unit = {},
) {
    if (pins.isEmpty()) return
    val update = when {
        pins.size == 1 -> CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(pins.first().latLng)
                .zoom(15.0)
                .build(),
        )

        else -> {
            val coords = pins.map { CityCoordinate(it.latLng.latitude, it.latLng.longitude) }
            // A null geometry throws, which the caller does not catch.
            val geometry = cityGeometry(coords)
                ?: throw IllegalArgumentException("Required value was null.")
            if (
                geometry.north - geometry.south < 0.0005 &&
                geometry.longitudeSpan < 0.0005
            ) {
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(geometry.center.lat, geometry.center.lon))
                        .zoom(15.0)
                        .build(),
                )
            } else {
                // The east edge is derived as west plus longitudeSpan instead of being read from
                // the geometry.
                val bounds = LatLngBounds.from(
                    geometry.north,
                    geometry.west + geometry.longitudeSpan,
                    geometry.south,
                    geometry.west,
                )
                // Padding is left 56, top 112, right 56 and bottom 176 dp, which keeps pins clear
                // of the floating controls; at density 2.75 that is 154, 308, 154 and 484 px.
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    (56f * density).roundToInt(),
                    (112f * density).roundToInt(),
                    (56f * density).roundToInt(),
                    (176f * density).roundToInt(),
                )
            }
        }
    }
    // Animated framing settles through the callback after 450 ms; instant framing runs onSettled
    // right after moveCamera.
    if (animate) {
        animateCamera(update, 450, cameraSettledCallback(onSettled))
    } else {
        moveCamera(update)
        onSettled()
    }
}

/**
 * Both cancel and finish call onSettled, so an animation interrupted by a gesture still records
 * the camera as settled.
 */
private fun cameraSettledCallback(onSettled: () -> Unit): MapLibreMap.CancelableCallback =
    object : MapLibreMap.CancelableCallback {
        override fun onCancel() = onSettled()
        override fun onFinish() = onSettled()
    }

/**
 * Flies to a city cluster: either a direct centre and zoom, or a padded bounds fit that never ends
 * below the target's minZoom.
 */
private fun MapLibreMap.flyToCityCluster(
    cluster: CityCluster,
    density: Float,
    onSettled: () -> Unit,
) {
    when (val target = computeCityFlyTarget(cluster)) {
        is CityFlyTarget.CenterZoom ->
            animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(target.lat, target.lon), target.zoom),
                450,
                cameraSettledCallback(onSettled),
            )

        is CityFlyTarget.Bounds -> {
            // 跨越反经线时东边界加 360°，保证东边界在西边界之后
            val east = if (target.east < target.west) target.east + 360.0 else target.east
            val bounds = LatLngBounds.from(target.north, east, target.south, target.west)
            val padH = (64f * density).roundToInt()
            val padTop = (112f * density).roundToInt()
            val padBottom = (176f * density).roundToInt()
            // The padding array is in left, top, right, bottom order, using 64, 112, 64 and 176
            // dp.
            val fittedPosition = getCameraForLatLngBounds(
                bounds,
                intArrayOf(padH, padTop, padH, padBottom),
            )
            if (fittedPosition != null) {
                // If the fitted camera has no target, the cluster's own centre is used, and the
                // fitted zoom is raised to at least minZoom.
                val center = fittedPosition.target ?: LatLng(target.centerLat, target.centerLon)
                val zoom = fittedPosition.zoom.coerceAtLeast(target.minZoom)
                animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(center)
                            .zoom(zoom)
                            .build(),
                    ),
                    450,
                    cameraSettledCallback(onSettled),
                )
            } else {
                // Without a precomputed camera, the map fits the bounds first, and only after that
                // 450 ms move does it check the zoom and add a 250 ms zoom to minZoom if needed.
                animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, padH, padTop, padH, padBottom),
                    450,
                    cameraSettledCallback {
                        val z = cameraPosition.zoom
                        if (z < target.minZoom) {
                            animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(target.centerLat, target.centerLon),
                                    target.minZoom,
                                ),
                                250,
                                cameraSettledCallback(onSettled),
                            )
                        } else {
                            onSettled()
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws a pill label: a rounded card with a drop shadow, a thin border, a leading dot and bold
 * text. Each size is in dp scaled by density, never below 1. Extra transparent margin is reserved
 * on every side for the shadow.
 */
internal fun createCityPillBitmap(
    label: String,
    density: Float,
    bgColor: Int,
    borderColor: Int,
    dotColor: Int,
    textColor: Int,
    shadowColor: Int,
): Bitmap {
    val scale = density.coerceAtLeast(1f)
    val dotSize = 8f * scale
    val paddingStart = 10f * scale
    val paddingEnd = 12f * scale
    val gap = 6f * scale
    val paddingV = 6.5f * scale
    val border = 1f * scale
    val shadowSpread = 5f * scale
    val shadowDy = 2f * scale
    // Worked at density 2: shadowPad = ceil(10 + 4) = 14 px on each side, top pad = 2 + max(10 -
    // 4, 4) = 8 px, and bottom pad = ceil(10 + 4 + 4) = 18 px, because the shadow is shifted down.
    val shadowPad = ceil(shadowSpread + shadowDy)
    // 阴影向上溢出须留边
    val shadowTopPad = border + (shadowSpread - shadowDy).coerceAtLeast(shadowDy)
    val shadowBottomPad = ceil(shadowSpread + shadowDy + shadowDy)
    val contentTop = ceil(shadowTopPad)
    val dotRadius = dotSize * 0.5f

    val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = textColor
        textSize = 13f * scale
        // From API 28 a weight of 600 is requested; older versions fall back to plain bold.
        typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.SANS_SERIF, 600, false)
        } else {
            @Suppress("DEPRECATION")
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
    }
    val textWidth = textPaint.measureText(label)
    val textMetrics = textPaint.fontMetrics
    val textHeight = textMetrics.descent - textMetrics.ascent
    // The height is the text height plus vertical padding, but never less than 28 dp or the dot
    // plus padding. At density 2 with 30 px text, that is max(56, 56) = 56 px.
    val contentHeight = maxOf(
        textHeight + paddingV * 2f,
        maxOf(paddingV * 2f + dotSize, 28f * scale),
    )
    // Width is the start padding, dot, gap, text and end padding, so at density 2 it is 72 px plus
    // the measured text width.
    val contentWidth = paddingStart + dotSize + gap + textWidth + paddingEnd

    val bitmapWidth = ceil(contentWidth + shadowPad * 2f).toInt().coerceAtLeast(1)
    val bitmapHeight = ceil(contentTop + contentHeight + shadowBottomPad).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).apply {
        // The bitmap is tagged with scale × 160 dpi, never below DENSITY_LOW, so it reports the
        // density it was drawn for.
        this.density = (scale * android.util.DisplayMetrics.DENSITY_DEFAULT)
            .roundToInt()
            .coerceAtLeast(android.util.DisplayMetrics.DENSITY_LOW)
    }
    val canvas = Canvas(bitmap)

    val cardRect = RectF(shadowPad, contentTop, shadowPad + contentWidth, contentTop + contentHeight)
    // The radius is half the card height, giving fully round ends.
    val radius = cardRect.height() * 0.5f

    val fillPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.FILL
        color = bgColor
        setShadowLayer(shadowSpread, 0f, shadowDy, shadowColor)
    }
    canvas.drawRoundRect(cardRect, radius, radius, fillPaint)

    // The stroke is inset by half its width so the whole border line lies inside the card edge.
    val inset = border * 0.5f
    val strokeRect = RectF(
        cardRect.left + inset,
        cardRect.top + inset,
        cardRect.right - inset,
        cardRect.bottom - inset,
    )
    val strokePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = border
        color = borderColor
    }
    canvas.drawRoundRect(strokeRect, strokeRect.height() * 0.5f, strokeRect.height() * 0.5f, strokePaint)

    val dotPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.FILL
        color = dotColor
    }
    val dotCx = cardRect.left + paddingStart + dotRadius
    val dotCy = cardRect.centerY()
    canvas.drawCircle(dotCx, dotCy, dotRadius, dotPaint)

    val textX = cardRect.left + paddingStart + dotSize + gap
    // Centres the text box vertically: with ascent -24 and descent 6 the baseline lands 9 px below
    // the card centre.
    val baseline = cardRect.centerY() - (textMetrics.ascent + textMetrics.descent) * 0.5f
    canvas.drawText(label, textX, baseline, textPaint)

    return bitmap
}

/**
 * Draws a square sticker texture: a rounded border card with a shadow, the photo centre-cropped
 * inside it, an accent dot when there is no thumbnail, and an accent ring when selected.
 */
internal fun createFoodStickerPinBitmap(
    photoPath: String?,
    pinContract: ShikeMapContract.PinContract,
    isSelected: Boolean,
    borderColor: Int,
    accentColor: Int,
    placeholderBgColor: Int,
    shadowColor: Int,
): Bitmap {
    // Texture sizes are kept between 64 and 192 px.
    val sizePx = pinContract.textureSizePx.coerceIn(64, 192)
    val sizeF = sizePx.toFloat()

    // The margin is 8.5% of the size but at least 6 px. At 128 px it is 11 px, which leaves 106 px
    // for the card, and ptScale is 106 divided by sizePt.
    val borderPx = (sizeF * 0.085f).roundToInt().coerceAtLeast(6).toFloat()
    val innerPx = sizeF - borderPx * 2f
    val ptScale = innerPx / pinContract.sizePt.toFloat().coerceAtLeast(1f)

    val out = createBitmap(sizePx, sizePx)
    // At 160 × ptScale dpi, the 106 px card measures sizePt density-independent units; the tag is
    // never below 120.
    out.setDensity((160f * ptScale).roundToInt().coerceAtLeast(120))
    val canvas = Canvas(out)

    val cardRect = RectF(borderPx, borderPx, borderPx + innerPx, borderPx + innerPx)

    val outerCornerPx = pinContract.cornerRadiusPt.toFloat() * ptScale

    val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = borderColor
        setShadowLayer(3.2f * ptScale, 0f, 1.5f * ptScale, shadowColor)
    }

    canvas.drawRoundRect(cardRect, outerCornerPx, outerCornerPx, outerPaint)

    val pw = pinContract.borderWidthPt.toFloat() * ptScale
    val photoRect = RectF(cardRect.left + pw, cardRect.top + pw, cardRect.right - pw, cardRect.bottom - pw)
    // The photo corner is slightly tighter than the outer corner, never below 2 px.
    val photoCorner = (outerCornerPx - pw * 0.7f).coerceAtLeast(2f)

    val photoClip = Path().apply { addRoundRect(photoRect, photoCorner, photoCorner, Path.Direction.CW) }

    val placePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = placeholderBgColor }
    // The placeholder colour is painted first, so transparent or missing photo areas show it.
    canvas.drawPath(photoClip, placePaint)

    // The thumbnail is requested at the card's inner width; decodeSampledThumbnail clamps that to
    // 64–240.
    val thumb = photoPath?.let { decodeSampledThumbnail(it, innerPx.toInt()) }

    if (thumb != null) {
        canvas.save()
        canvas.clipPath(photoClip)
        // Center-crop the thumbnail to a square
        val s = minOf(thumb.width, thumb.height)
        val xo = (thumb.width - s) / 2
        val yo = (thumb.height - s) / 2
        canvas.drawBitmap(
            thumb,
            Rect(xo, yo, xo + s, yo + s),
            photoRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()
        // The thumbnail is recycled as soon as it has been drawn into the texture, because only
        // the texture is kept.
        thumb.recycle()
    } else {
        val fallback = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor }
        canvas.drawCircle(photoRect.centerX(), photoRect.centerY(), photoRect.width() * 0.22f, fallback)
    }

    if (isSelected) {
        // The ring is 2.5 pt wide and inset by half its width, so it stays inside the card edge.
        val strokePx = 2.5f * ptScale
        val strokeHalf = strokePx * 0.5f
        val ring = RectF(
            cardRect.left + strokeHalf,
            cardRect.top + strokeHalf,
            cardRect.right - strokeHalf,
            cardRect.bottom - strokeHalf,
        )
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokePx
            color = accentColor
        }
        canvas.drawRoundRect(ring, outerCornerPx, outerCornerPx, ringPaint)
    }

    return out
}

private fun decodeSampledThumbnail(path: String, targetPx: Int): Bitmap? {
    // Reads only the bounds first; unreadable files or zero dimensions return null. Any exception
    // also ends as null through getOrNull.
    val target = targetPx.coerceIn(64, 240)
    return runCatching {
        val opts =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeFile(path, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        // Largest power-of-two sample that keeps both sides at or above the target
        var sample = 1
        // Doubles the sample while both halved sides stay at or above the target. For 4000×3000
        // with target 106 it stops at 16, which decodes to 250×187.
        while (opts.outWidth / (sample * 2) >= target && opts.outHeight / (sample * 2) >= target) {
            sample *= 2
        }

        val decodeOpts =
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        var bitmap = BitmapFactory.decodeFile(path, decodeOpts) ?: return null
        val rotation = readExifRotationDegrees(path)
        if (rotation != 0) {
            val matrix =
                Matrix().apply {
                    postRotate(rotation.toFloat())
                }
            val rotated =
                Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true,
                )
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != bitmap) {
                bitmap.recycle()
            }
            bitmap = rotated
        }
        bitmap
    }.getOrNull()
}

/**
 * Only the three plain rotation orientations map to degrees; mirrored orientations, missing tags
 * and read errors all give 0.
 */
private fun readExifRotationDegrees(path: String): Int =
    runCatching {
        val exif = ExifInterface(path)
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)
