/*
 * Builds the main screen body: a NavHost holding every route, padded to clear the scaffold's bars,
 * with a gradient scrim and a floating pill tab bar laid over its bottom edge when the bottom bar
 * is shown. Plain values such as entries, cities and citySurfaceVisible are keys of the remembered
 * graph builder, so a change in them rebuilds it. State holders are passed into destinations,
 * which read them while composing. Tab taps go through navController with each tab's back stack
 * saved and restored. The FAB callback warms up the sticker engine and then sets the shared
 * showPhotoSource flag.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.time.YearMonth

@Composable
internal fun ZhengdianAppContentInner(
    innerPadding: PaddingValues,
    isMapRoute: Boolean,
    showBottomBar: Boolean,
    navController: NavHostController,
    entries: List<EntryWithPhotos>,
    cities: CityDisplay,
    prefs: State<UserPreferences>,
    highlightedEntryId: State<String?>,
    viewModel: ZhengdianViewModel,
    cityPresentation: CityPresentation,
    cityCache: CityLabelCache,
    citySurfaceVisible: Boolean,
    pairedPeerCount: State<Int>,
    wenkaiState: State<FontDownloadState>,
    updateState: State<AppUpdateState>,
    updateDownloadState: State<AppUpdateDownloadState>,
    lanSyncState: State<LanSyncUiState>,
    currentDestination: NavDestination?,
    triggerHaptic: () -> Unit,
    recapMonth: MutableState<YearMonth?>,
    showPhotoSource: MutableState<Boolean>,
    showStickerPhotoSource: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The map runs under the top bar; the floating bar overlays content at the bottom.
        val topPad = if (isMapRoute) 0.dp else innerPadding.calculateTopPadding()
        // When the floating bar is shown, content runs to the screen bottom beneath it, so the
        // bottom padding is 0.dp. Otherwise the scaffold's bottom inset is applied.
        val bottomPad = if (showBottomBar) 0.dp else innerPadding.calculateBottomPadding()

        // The remember keys are the State holders themselves, not their values, so a new prefs
        // value does not rebuild the builder. Only a new holder instance or a change in a plain
        // value does. recapMonth, showPhotoSource and showStickerPhotoSource are captured but are
        // not keys, so the builder keeps the holders it was last built with.
        val navGraphBuilder: NavGraphBuilder.() -> Unit = remember<NavGraphBuilder.() -> Unit>(
            highlightedEntryId,
            entries,
            cities,
            prefs,
            cityCache,
            cityPresentation,
            viewModel,
            pairedPeerCount,
            wenkaiState,
            updateState,
            updateDownloadState,
            lanSyncState,
            navController,
            citySurfaceVisible,
        ) {
            {
                composable("feed") {
                    // prefs and highlightedEntryId are passed as holders, so their values are read
                    // inside the feed's own composition.
                    FeedDestination(entries, cities, viewModel, navController, prefs, highlightedEntryId, recapMonth, showPhotoSource, it)
                }
                composable("calendar") {
                    CalendarRouteContent(entries, viewModel, navController, prefs, recapMonth).Content(this, it)
                }
                composable("map") {
                    FoodMapRoute(entries, cities, cityPresentation, cityCache, citySurfaceVisible, viewModel, navController)(this, it)
                }
                composable("me") {
                    // prefs.value is read inside this destination's lambda, so a preference change
                    // recomposes this route without rebuilding the graph.
                    MeContent(entries, cities, cityPresentation, cityCache, citySurfaceVisible, viewModel, navController, prefs.value, recapMonth, showPhotoSource)
                }
                composable("settings") {
                    SettingsContent(viewModel, entries, navController, prefs.value, pairedPeerCount.value, wenkaiState.value, updateState.value, updateDownloadState.value)
                }
                composable("device_sync") {
                    DeviceSyncContent(viewModel, navController, lanSyncState.value)
                }
                // The epochDay segment is declared as a Long, so callers must put a whole number
                // there, for example "day/19800".
                composable(
                    route = "day/{epochDay}",
                    arguments = listOf(navArgument("epochDay") { type = NavType.LongType }),
                ) {
                    DayContent(entries, viewModel, navController)(this, it)
                }
                composable("add") {
                    AddEditEntryContent(viewModel, navController)(this, it)
                }
                composable(
                    route = "edit/{entryId}",
                    arguments = listOf(navArgument("entryId") { type = NavType.StringType }),
                ) {
                    AddEditEntryDestination(viewModel, navController, it)
                }
                composable(
                    route = "detail/{entryId}",
                    arguments = listOf(navArgument("entryId") { type = NavType.StringType }),
                ) {
                    EntryDetailDestination(viewModel, navController, it)
                }
                composable("cup_wall") {
                    CupWallRouteContent(viewModel, entries, navController, cities, prefs, showStickerPhotoSource).Content(this, it)
                }
                // This route is separate from the plain "cup_wall" route above. Only paths with a
                // code segment, such as "cup_wall/ABC", match it.
                composable(
                    route = "cup_wall/{code}",
                    arguments = listOf(navArgument("code") { type = NavType.StringType }),
                ) {
                    CupCodeRouteContent(entries, viewModel, navController).Content(this, it)
                }
            }
        }

        // The start route "feed" is also the destination that findStartDestination resolves to in
        // onTabSelected. It must stay a route declared in the builder.
        NavHost(
            navController = navController,
            startDestination = "feed",
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPad, bottom = bottomPad),
            builder = navGraphBuilder,
        )

        // Without the bottom bar, no scrim or pill bar is drawn, and the NavHost keeps the
        // scaffold's bottom padding.
        if (!showBottomBar) return@Box

        // The gradient and the inset strip share one colour, 78% opaque paper, so the fade meets
        // the strip without a visible edge.
        val pillBg = ZhengdianTheme.colors.paper.copy(alpha = 0.78f)
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A 36dp band fades from transparent to pillBg. Content scrolling under the pill bar
            // dims gradually instead of being cut off.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, pillBg),
                        ),
                    ),
            )
            // The strip's height equals the system navigation bar inset. Where that inset is zero,
            // only the gradient band shows.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsBottomHeight(WindowInsets.navigationBars)
                    .background(pillBg),
            )
        }

        // currentRoute is null until the NavHost has a current destination.
        val currentRoute = currentDestination?.route
        // A tab counts as active when the current destination, or any graph that contains it, has
        // that route. A null destination makes every tab inactive.
        val activePill = remember(currentDestination) {
            { route: String -> currentDestination?.hierarchy?.any { it.route == route } == true }
        }
        val onTabSelected = remember(triggerHaptic, navController) {
            { tab: BottomTab ->
                triggerHaptic()
                // Navigation pops back to the start destination and saves the popped entries'
                // state. launchSingleTop stops a second copy of the tab from being pushed.
                // restoreState brings back whatever was saved for the target tab. For example,
                // feed → day/19800 → map tab → feed tab returns to the day screen.
                navController.navigate(tab.route) {
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
        // The steps run in order: haptic feedback, engine warm-up, then the flag that shows the
        // photo-source picker. The same showPhotoSource holder is passed to the feed and me
        // routes.
        val onFabWarmUp = remember(triggerHaptic, viewModel) {
            {
                triggerHaptic()
                viewModel.warmUpCupStickerEngine()
                showPhotoSource.value = true
            }
        }
        // navigationBarsPadding lifts the bar above the system navigation area. The extra 12dp
        // vertical padding places it inside the scrim drawn above.
        FloatingPillBottomBar(
            currentRoute,
            activePill,
            onTabSelected,
            onFabWarmUp,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
}
