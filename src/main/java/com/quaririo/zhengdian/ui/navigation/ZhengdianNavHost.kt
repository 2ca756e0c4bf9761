/*
 * Builds the app's root UI. ZhengdianAppRoot reads preferences and a font reload counter from the
 * view model to set up the theme. ZhengdianAppContent collects the view model flows it needs and
 * derives a locale-aware city display and overlay flags from them. It then stacks the navigation
 * host, bottom bar and overlays in one Box, drawn in order: toast, photo source sheet, add sheet,
 * recap, full-screen modals, image viewer, sync prompt. Later layers sit above earlier ones.
 * Routes request the photo source or a recap through holders that ZhengdianNavHost forwards to
 * flags owned by the root.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.cityLocale
import com.quaririo.zhengdian.data.map.cityScripts
import com.quaririo.zhengdian.domain.PostSaveToastEvent
import com.quaririo.zhengdian.ui.PostSaveToastState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.FullscreenModalController
import com.quaririo.zhengdian.ui.components.FullscreenModalHost
import com.quaririo.zhengdian.ui.components.LanSyncDiscoveryPromptHost
import com.quaririo.zhengdian.ui.components.LocalFullscreenModalController
import com.quaririo.zhengdian.ui.components.PhotoSourceSheet
import com.quaririo.zhengdian.ui.screens.FullscreenViewerController
import com.quaririo.zhengdian.ui.screens.FullscreenViewerHost
import com.quaririo.zhengdian.ui.screens.LocalFullscreenViewerController
import com.quaririo.zhengdian.ui.screens.MonthPolaroidSheet
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.PaperBackground
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import com.quaririo.zhengdian.R
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import androidx.compose.ui.input.pointer.pointerInput
import java.io.File
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * A non-null previewAppearance takes the place of prefs.appearance in the theme; with null, the
 * stored appearance is used.
 */
@Composable
fun ZhengdianAppRoot(
    viewModel: ZhengdianViewModel,
    previewAppearance: AppearancePreference? = null,
) {
    val prefs by viewModel.preferences.collectAsStateWithLifecycle()
    // Bumped when a font finishes loading, so the theme picks it up.
    val fontReloadVersion by viewModel.fontReloadVersion.collectAsStateWithLifecycle()
    ZhengdianTheme(
        appearance = previewAppearance ?: prefs.appearance,
        fontStyle = prefs.fontStyle,
        hapticsEnabled = prefs.hapticsEnabled,
        fontReloadVersion = fontReloadVersion,
    ) {
        ZhengdianAppContent(
            model = viewModel,
        )
    }
}

/**
 * Owns every overlay flag and controller for the app, and derives from them both the blocking flag
 * reported to the view model and the visibility flag passed to the city surfaces.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ZhengdianAppContent(
    model: ZhengdianViewModel,
) {
    val nav = rememberNavController()
    val cityJournal by model.cityJournal.collectAsStateWithLifecycle()
    // Until the journal loads, this is an empty list, so hasMappableEntries is false and the recap
    // gets no entries.
    val allEntries = cityJournal?.entries ?: emptyList()
    val prefs by model.preferences.collectAsStateWithLifecycle()
    val highlightedEntryId by model.highlightedEntryId.collectAsStateWithLifecycle()
    val wenkaiDownloadState by model.wenkaiDownloadState.collectAsStateWithLifecycle()
    val updateState by model.updateState.collectAsStateWithLifecycle()
    val updateDownloadState by model.updateDownloadState.collectAsStateWithLifecycle()
    val lanSyncState by model.lanSyncState.collectAsStateWithLifecycle()
    val pairedPeerCount by model.pairedPeerCount.collectAsStateWithLifecycle()
    val addSession by model.activeAddSession.collectAsStateWithLifecycle()
    val postSaveToast by model.postSaveToast.collectAsStateWithLifecycle()
    // The cache's records flow feeds citiesDisplay, so a newly cached label recomputes the display
    // without the grouping changing.
    val labelCache = model.cityLabelCache
    val cacheRecords by labelCache.records.collectAsStateWithLifecycle()

    // City names follow the chosen app language; Chinese script variants use their raw tag,
    // and an empty tag falls back to the system's first locale.
    val configuration = LocalConfiguration.current
    // Keyed on the configuration as well as the language, so a system locale change is picked up
    // while the app follows the system. The chosen Locale goes through cityLocale before use, e.g.
    // rawValue "zh-Hant" builds Locale.forLanguageTag("zh-Hant") regardless of bcp47Tag.
    val currentLocale = remember(configuration, prefs.language) {
        val bcp47Tag = prefs.language.bcp47Tag
        val rawValue = prefs.language.rawValue
        val locale = if (rawValue == "zh-Hans" || rawValue == "zh-Hant") {
            Locale.forLanguageTag(prefs.language.rawValue)
        } else if (bcp47Tag.isEmpty()) {
            val locales = configuration.locales
            // Locale.getDefault() covers both an empty locale list and a null first element.
            if (!locales.isEmpty()) locales.get(0) ?: Locale.getDefault() else Locale.getDefault()
        } else {
            Locale.forLanguageTag(bcp47Tag)
        }
        cityLocale(locale)
    }
    val cityGrouping = cityJournal?.grouping
    // Stays null until the journal supplies a grouping; cityScripts is derived from the same
    // locale, so both change together.
    val cityPresentation = remember(cityGrouping, currentLocale) {
        cityGrouping?.let { CityPresentation(it, currentLocale, cityScripts(currentLocale)) }
    }
    // Join the grouping with the cached city labels once for every surface.
    val citiesDisplay = remember(cityPresentation, cacheRecords) {
        // A null presentation gives a null display, which ZhengdianNavHost treats as not ready and
        // renders nothing for.
        cityPresentation?.display(cacheRecords)
    }

    val backStack by nav.currentBackStackEntryAsState()
    val destination = backStack?.destination
    // Built once from the tab enum. The bar shows only when the current route string equals a tab
    // route exactly, so every other route hides it.
    val bottomBarRoutes = remember { BottomTab.entries.map { it.route }.toSet() }
    val showBottomBar = destination?.route in bottomBarRoutes
    val isMapRoute = destination?.route == "map"
    // Recomputed only when a new list instance arrives; one entry with a valid coordinate is
    // enough to make this true.
    val hasMappableEntries = remember(allEntries) {
        allEntries.any { CoordTransform.isValidCoordinate(it.entry.latitude, it.entry.longitude) }
    }
    // Grain is dropped only on the map route when something can be plotted. For example, the map
    // with zero valid coordinates still shows the grain, while the map with one plotted entry gets
    // the flat paper color.
    val showOuterPaperGrain = !isMapRoute || !hasMappableEntries
    // Both photo source flags are owned here; the nested host sets them through its open-change
    // callbacks.
    var photoSourceShowing by remember { mutableStateOf(false) }
    var stickerPhotoSourceShowing by remember { mutableStateOf(false) }
    // The monthly recap overlay; non-null = open for that month.
    var recapMonth by remember { mutableStateOf<YearMonth?>(null) }

    // Controllers for the full-screen modal layer and the image viewer above it.
    val modals = remember { FullscreenModalController() }
    // The modal and viewer controllers are remembered once for the whole content. They are exposed
    // through the composition locals below, and their isShowing values feed both overlay flags.
    val imageViewer = remember { FullscreenViewerController() }

    val currentRoute = destination?.route
    val isDeviceSyncRoute = currentRoute == "device_sync"
    // Unlike citySurfaceVisible, this also counts the add and edit routes, compared against the
    // destination's route pattern, so the sync prompt context sees the form screens as blocking.
    val hasBlockingModal = addSession != null ||
            photoSourceShowing ||
            stickerPhotoSourceShowing ||
            recapMonth != null ||
            modals.isShowing ||
            imageViewer.isShowing ||
            currentRoute == "add" ||
            currentRoute == "edit/{entryId}"

    // True while no sheet, picker, recap or modal covers the city surfaces.
    val citySurfaceVisible = !photoSourceShowing &&
            !stickerPhotoSourceShowing &&
            recapMonth == null &&
            addSession == null &&
            !modals.isShowing &&
            !imageViewer.isShowing

    // Forward app foreground/background transitions to the view model.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer, and onDispose removes the old one.
    // Adding an observer replays events up to the current state, so an already started owner
    // triggers onAppForeground right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    model.onAppForeground()
                }

                Lifecycle.Event.ON_STOP -> {
                    model.onAppBackground()
                }

                else -> Unit
            }
        }
        // Must be added before onDispose is declared, because removal pairs with this exact
        // observer instance.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keep the sync prompt context in step with the current route and blocking overlays.
    LaunchedEffect(isDeviceSyncRoute, hasBlockingModal) {
        // Runs on first composition and again whenever either flag flips; the same value twice
        // does not relaunch it.
        model.updateSyncPromptContext(
            isOnDeviceSyncPage = isDeviceSyncRoute,
            isBlockingModalActive = hasBlockingModal,
        )
    }

    // Used only by the add button below; the toast host gets its own haptic.
    val haptic = rememberShikeHaptic()

    // Descendants inside this Box, including the add sheet body, reach the same controllers
    // through these locals.
    CompositionLocalProvider(
        LocalFullscreenModalController provides modals,
        LocalFullscreenViewerController provides imageViewer,
    ) {
        Box(Modifier.fillMaxSize()) {
            // The nav host and the bottom bar share the backdrop's BoxScope, so the bar can align
            // to BottomCenter over the route content.
            ScreenBackdrop(showOuterPaperGrain) {
                ZhengdianNavHost(
                    model = model,
                    nav = nav,
                    cityEntries = allEntries,
                    cities = citiesDisplay,
                    cityPresentation = cityPresentation,
                    labelCache = labelCache,
                    preferences = prefs,
                    highlightedEntryId = highlightedEntryId,
                    isMapRoute = isMapRoute,
                    citySurfaceVisible = citySurfaceVisible,
                    pairedPeerCount = pairedPeerCount,
                    wenkaiDownloadState = wenkaiDownloadState,
                    updateState = updateState,
                    updateDownloadState = updateDownloadState,
                    lanSyncState = lanSyncState,
                    onPhotoSourceOpenChange = { showing -> photoSourceShowing = showing },
                    onStickerPhotoSourceOpenChange = { showing -> stickerPhotoSourceShowing = showing },
                    onOpenRecap = { month -> recapMonth = month },
                )
                // launchSingleTop keeps a tab tap on the current tab from stacking a duplicate
                // destination. isSelected checks the destination hierarchy, so a parent graph with
                // the tab's route also counts as selected.
                if (showBottomBar) {
                    FloatingPillBottomBar(
                        currentRoute = destination?.route,
                        isSelected = { route -> destination?.hierarchy?.any { it.route == route } == true },
                        onSelectTab = { tab -> nav.navigate(tab.route) { launchSingleTop = true } },
                        onAdd = {
                            haptic()
                            photoSourceShowing = true
                        },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding(),
                    )
                }
            }

            // Post-save harvest confirmation toast, pinned to the top of the screen.
            PostSaveHarvestToastHost(
                state = postSaveToast,
                resolvePhoto = { path -> model.resolvePhotoFile(path) },
                onDismiss = { model.dismissPostSaveToast(it) },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )

            // Picking a photo or a capture opens the add sheet with it.
            PhotoSourceSheet(
                photoSourceShowing,
                { photoSourceShowing = false },
                { filePath -> model.openAddSheet(capturedFilePath = filePath) },
                { uris -> model.openAddSheet(uris) },
            )

            // The AddEntry form is raised as a bottom sheet, keyed by its session token.
            addSession?.let { session ->
                key(session.token) {
                    // Everything here sits inside key(session.token), so a new session discards
                    // the remembered lock and sheet state and starts unlocked.
                    val colors = ZhengdianTheme.colors
                    val compact by session.compact.collectAsStateWithLifecycle()
                    // The body sets this through onDismissLockedChange; it blocks both the
                    // swipe-to-hide and the outside or back dismissal below.
                    var dismissLocked by remember { mutableStateOf(false) }
                    // With skipPartiallyExpanded, the sheet opens fully expanded with no
                    // half-height stop.
                    val sheetState = rememberModalBottomSheetState(
                        skipPartiallyExpanded = true,
                        // Swiping the sheet away is refused while dismissal is locked.
                        confirmValueChange = { value -> value != SheetValue.Hidden || !dismissLocked },
                    )
                    // Zero content insets leave all inset handling to the drag handle padding and
                    // the body.
                    ModalBottomSheet(
                        onDismissRequest = { if (!dismissLocked) model.dismissAddSession() },
                        sheetState = sheetState,
                        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                        containerColor = colors.paper,
                        contentColor = colors.ink,
                        dragHandle = {
                            Box(
                                Modifier.padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                                content = { SheetGrabberDots(colors, session, compact) },
                            )
                        },
                        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
                    ) {
                        // Receives the controllers directly as well as through the locals, along
                        // with the lock callback that gates dismissal.
                        AddEntrySheetBody(
                            session = session,
                            model = model,
                            modals = modals,
                            imageViewer = imageViewer,
                            onDismissLockedChange = { locked -> dismissLocked = locked },
                        )
                    }
                }
            }

            // The monthly recap overlays the whole screen.
            recapMonth?.let { month ->
                MonthPolaroidSheet(
                    allEntries,
                    month,
                    model::resolvePhotoFile,
                    onDismiss = { recapMonth = null },
                    weekStart = prefs.weekStart,
                    cities = citiesDisplay,
                    onEntryClick = { id ->
                        recapMonth = null
                        nav.navigate(Routes.detail(id))
                    },
                )
            }

            // Full-screen overlay modals, hidden while the image viewer is on top.
            FullscreenModalHost(modals, viewerShowing = imageViewer.isShowing)

            // Fullscreen image viewer, one layer above the modal host.
            FullscreenViewerHost(imageViewer)

            // LAN-sync discovery prompt, drawn last so it sits above everything else.
            val discoveryPrompt = lanSyncState.discoveryPrompt
            // The prompt is passed even when null; the host decides whether anything is shown.
            LanSyncDiscoveryPromptHost(
                state = discoveryPrompt,
                onSyncNow = { model.confirmDiscoveryPromptSync() },
                onDismiss = { model.dismissDiscoveryPrompt() },
            )
        }
    }
}

/**
 * The routes under a transparent Scaffold: hands the values of [ZhengdianAppContent] to
 * [ZhengdianAppContentInner] as the state holders its route contents read, and hands the photo
 * source, sticker source and recap the routes open back to the overlays the caller holds. The
 * caller draws the bottom bar, so the inner one stays hidden.
 */
@Composable
private fun ZhengdianNavHost(
    model: ZhengdianViewModel,
    nav: NavHostController,
    cityEntries: List<EntryWithPhotos>,
    cities: CityDisplay?,
    cityPresentation: CityPresentation?,
    labelCache: CityLabelCache,
    preferences: UserPreferences,
    highlightedEntryId: String?,
    isMapRoute: Boolean,
    citySurfaceVisible: Boolean,
    pairedPeerCount: Int,
    wenkaiDownloadState: FontDownloadState,
    updateState: AppUpdateState,
    updateDownloadState: AppUpdateDownloadState,
    lanSyncState: LanSyncUiState,
    onPhotoSourceOpenChange: (Boolean) -> Unit,
    onStickerPhotoSourceOpenChange: (Boolean) -> Unit,
    onOpenRecap: (YearMonth) -> Unit,
) {
    // These holders are handed to the route content, which writes them; the effects below read
    // them and forward the results upward.
    val recapMonth = remember { mutableStateOf<YearMonth?>(null) }
    val showPhotoSource = remember { mutableStateOf(false) }
    val showStickerPhotoSource = remember { mutableStateOf(false) }
    // A recap or photo source opened by a route is handed on once and the holder reset, so the
    // next open is a change again; the caller closes its own overlay.
    LaunchedEffect(recapMonth.value) { recapMonth.value?.let(onOpenRecap); recapMonth.value = null }
    // Only a true value is forwarded. Resetting to false relaunches the effect once with false,
    // which does nothing, so the next true is again a change and reopens the sheet.
    LaunchedEffect(showPhotoSource.value) {
        if (showPhotoSource.value) onPhotoSourceOpenChange(true)
        showPhotoSource.value = false
    }
    // The cup wall shows and closes its own sticker source; the caller only follows it.
    LaunchedEffect(showStickerPhotoSource.value) { onStickerPhotoSourceOpenChange(showStickerPhotoSource.value) }
    // Each rememberUpdatedState keeps one State object across recompositions and refreshes its
    // value every time. Inner content reading .value therefore sees the latest preferences,
    // highlight and sync state without the argument itself changing.
    val prefsState = rememberUpdatedState(preferences)
    val highlightState = rememberUpdatedState(highlightedEntryId)
    val peerCountState = rememberUpdatedState(pairedPeerCount)
    val wenkaiState = rememberUpdatedState(wenkaiDownloadState)
    val updateStateHolder = rememberUpdatedState(updateState)
    val updateDownloadStateHolder = rememberUpdatedState(updateDownloadState)
    val lanSyncStateHolder = rememberUpdatedState(lanSyncState)
    // The routes need the journal's city grouping; until it loads there is nothing to show.
    if (cities == null || cityPresentation == null) return
    // The transparent container lets the caller's backdrop show through; innerPadding is passed on
    // for the routes to apply.
    Scaffold(containerColor = Color.Transparent) { innerPadding ->
        ZhengdianAppContentInner(
            innerPadding, isMapRoute, false, nav, cityEntries, cities, prefsState, highlightState, model,
            cityPresentation, labelCache, citySurfaceVisible, peerCountState, wenkaiState, updateStateHolder,
            updateDownloadStateHolder, lanSyncStateHolder, null, {}, recapMonth, showPhotoSource, showStickerPhotoSource,
        )
    }
}

/**
 * Either draws the grain through PaperBackground or a full-size Box filled with the flat paper
 * color; both receive the same BoxScope content.
 */
@Composable
private fun ScreenBackdrop(
    showPaperGrain: Boolean,
    content: @Composable BoxScope.() -> Unit,
) {
    if (showPaperGrain) {
        PaperBackground(content = content)
    } else {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ZhengdianTheme.colors.paper),
            content = content,
        )
    }
}

/**
 * A weighted pill holding every tab fills the width left over after the fixed 58 dp add button,
 * with a 10 dp gap between them.
 */
@Composable
internal fun FloatingPillBottomBar(
    currentRoute: String?,
    isSelected: (String) -> Boolean,
    onSelectTab: (BottomTab) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(60.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = CircleShape,
                    ambientColor = colors.softShadow,
                    spotColor = colors.softShadow,
                )
                .border(0.8.dp, colors.line, CircleShape),
            shape = CircleShape,
            color = colors.card,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BottomTab.entries.forEach { tab ->
                    val selected = isSelected(tab.route) || currentRoute == tab.route
                    // Background and foreground colors animate over 200 ms each, so switching tabs
                    // fades one pill out as the next fades in.
                    val tabBg by animateColorAsState(
                        targetValue = if (selected) colors.cell else Color.Transparent,
                        animationSpec = tween(200),
                        label = "tab_bg",
                    )
                    val tabFg by animateColorAsState(
                        targetValue = if (selected) colors.accent else colors.inkDim,
                        animationSpec = tween(200),
                        label = "tab_fg",
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .background(tabBg)
                            .clickable { onSelectTab(tab) }
                            .padding(horizontal = 2.dp, vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The same label string serves as the icon's content description and the
                        // visible caption.
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = stringResource(tab.labelRes),
                            modifier = Modifier.size(20.dp),
                            tint = tabFg,
                        )
                        Spacer(Modifier.height(1.dp))
                        Text(
                            text = stringResource(tab.labelRes),
                            color = tabFg,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = typography.caption.copy(
                                fontSize = 10.5.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                lineHeight = 13.sp,
                            ),
                        )
                    }
                }
            }
        }
        // Clipping before clickable keeps the touch ripple inside the circle; the shadow is
        // applied first so it is not clipped away.
        Surface(
            modifier = Modifier
                .size(58.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = CircleShape,
                    ambientColor = colors.softShadow,
                    spotColor = colors.softShadow,
                )
                .clip(CircleShape)
                .clickable(onClick = onAdd),
            shape = CircleShape,
            color = colors.accent,
            contentColor = colors.onAccent,
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize(),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = stringResource(R.string.action_add_entry),
                    modifier = Modifier.size(26.dp),
                    tint = colors.onAccent,
                )
            }
        }
    }
}

/**
 * The add sheet's drag handle: a row of dots. While the form is compact, dragging up from the
 * dots expands it.
 */
@Composable
private fun SheetGrabberDots(
    colors: ZhengdianColors,
    session: AddEntrySession,
    compact: Boolean,
) {
    // The drag handler exists only while compact, and keying on the session restarts it for a new
    // session.
    val dragToExpand = if (compact) Modifier.pointerInput(session) { awaitDragToExpand(session) } else Modifier
    Row(
        modifier = dragToExpand.padding(horizontal = 24.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Three 5 dp dots spaced 4 dp apart, inside 24 dp of horizontal padding.
        repeat(3) {
            Box(
                Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(colors.inkFaint),
            )
        }
    }
}

/**
 * Top-floating post-save harvest confirmation toast.
 *
 * A small card that drops in from the top of the screen after an entry is saved. A new
 * [PostSaveToastState.token] fires the haptic, replays the sticker pop and restarts the
 * auto-dismiss timer.
 */
@Composable
private fun PostSaveHarvestToastHost(
    state: PostSaveToastState?,
    resolvePhoto: (String) -> File?,
    onDismiss: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme values are read once at the top, so the toast content below uses the same colors and
    // typography as the rest of the app.
    val colors = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val haptic = rememberShikeHaptic()

    // Keep the most recent non-null state rendered while AnimatedVisibility plays its
    // dismiss (state goes null then), so the card content stays composed for the exit.
    var lastRendered by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<PostSaveToastState?>(null) }
    // This writes remembered state during composition and only ever replaces it with non-null, so
    // the last toast stays available after state turns null.
    if (state != null) lastRendered = state

    // Auto-dismiss timer + haptic, restarted whenever a new toast token arrives.
    androidx.compose.runtime.LaunchedEffect(state?.token) {
        // A change of key cancels the previous run, including its pending delay. For example,
        // token 5 arriving at 0 ms and token 6 at 1000 ms means token 5 is never dismissed by its
        // timer, and token 6 gets a full 2400 ms.
        val current = state ?: return@LaunchedEffect
        haptic()
        delay(POST_SAVE_TOAST_DURATION_MS)
        // Passes the token this timer was started for, not whatever state holds by then.
        onDismiss(current.token)
    }

    // Sticker pop: snaps to a smaller scale and springs back to full size on every new toast.
    val stampScale = androidx.compose.runtime.remember { Animatable(0.65f) }
    androidx.compose.runtime.LaunchedEffect(state?.token) {
        if (state == null) return@LaunchedEffect
        // Snapping first makes the pop replay from 0.65 even if the previous spring had not
        // settled.
        stampScale.snapTo(0.65f)
        // A damping ratio of 0.5 is underdamped, so the emblem overshoots past full size before
        // settling at 1.
        stampScale.animateTo(
            targetValue = 1f,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        )
    }

    // Each offset lambda gets the card's full height in pixels, so the card slides from its height
    // plus 24 px above its resting spot. It leaves the same way as it fades.
    AnimatedVisibility(
        visible = state != null,
        modifier = modifier,
        enter = slideInVertically(tween(280)) { -it - 24 } +
            fadeIn(tween(220)),
        exit = slideOutVertically(tween(240)) { -it - 24 } +
            fadeOut(tween(200)),
    ) {
        // Reads lastRendered, not state, so during the exit, when state is null, the card still
        // has content; it returns early only if nothing was ever shown.
        val shown = lastRendered ?: return@AnimatedVisibility
        val title: String
        val sub: String
        val event = shown.event
        // Title and sub are vals assigned once in each branch, so this when must cover every event
        // case for the code to compile.
        when (event) {
            is PostSaveToastEvent.NewCity -> {
                title = stringResource(R.string.harvest_toast_new_city_title_fmt, event.city)
                sub = stringResource(R.string.harvest_toast_new_city_sub_fmt, event.city)
            }
            is PostSaveToastEvent.RegularStore -> {
                title = stringResource(
                    R.string.harvest_toast_regular_store_title_fmt,
                    event.storeName,
                    event.visitCount,
                )
                sub = stringResource(R.string.harvest_toast_regular_store_sub)
            }
            is PostSaveToastEvent.NewCupCode -> {
                title = stringResource(R.string.harvest_toast_new_cup_title_fmt, event.code)
                sub = stringResource(R.string.harvest_toast_new_cup_sub_fmt, event.litCount)
            }
            is PostSaveToastEvent.DefaultEntry -> {
                title = stringResource(R.string.harvest_toast_default_title_fmt, event.totalMeals)
                sub = stringResource(R.string.harvest_toast_default_sub)
            }
        }

        // Fills the width but caps it at 368 dp. For example, a 411 dp screen minus 32 dp of
        // padding gives 379 dp, which is capped to 368.
        androidx.compose.material3.Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = TOAST_MAX_WIDTH)
                .shadow(
                    elevation = 14.dp,
                    shape = TOAST_SHAPE,
                    ambientColor = colors.softShadow,
                    spotColor = colors.softShadow,
                )
                .border(width = 1.dp, color = colors.line, shape = TOAST_SHAPE),
            shape = TOAST_SHAPE,
            color = colors.card,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // The scale is read inside the graphicsLayer block, so the spring redraws only the
                // emblem without recomposing the card.
                Box(
                    modifier = Modifier.graphicsLayer {
                        scaleX = stampScale.value
                        scaleY = stampScale.value
                    },
                ) {
                    HarvestEmblem(
                        event = event,
                        isDark = isDark,
                        resolvePhoto = resolvePhoto,
                        size = 48.dp,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = title,
                        color = colors.ink,
                        style = type.body.copy(lineHeight = 18.sp, fontWeight = FontWeight.Medium),
                    )
                    // The subtitle is capped at two lines with an ellipsis, while the title may
                    // wrap freely.
                    Text(
                        text = sub,
                        color = colors.inkSoft,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = type.caption.copy(lineHeight = 16.sp),
                    )
                }
            }
        }
    }
}

/**
 * Each toast stays 2.4 seconds from its token's arrival unless a newer token replaces it first.
 */
private val POST_SAVE_TOAST_DURATION_MS = 2_400L
private val TOAST_SHAPE = RoundedCornerShape(18.dp)
private val TOAST_MAX_WIDTH = 368.dp
