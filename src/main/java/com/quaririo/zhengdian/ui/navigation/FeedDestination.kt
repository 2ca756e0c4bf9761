/*
 * Connects the journal feed screen to the view model, the navigation controller and state held by
 * the caller. Preferences and the highlighted id are read from State holders, while the month
 * recap and photo-source flags are written back through MutableState holders that the caller owns.
 * Tapping a date pushes the day route and tapping an entry pushes the detail route. Starting a new
 * entry warms an engine on the view model and then sets the photo-source flag.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.FeedScreen
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun AnimatedContentScope.FeedDestination(
    entries: List<EntryWithPhotos>,
    cities: CityDisplay,
    viewModel: ZhengdianViewModel,
    navController: NavHostController,
    prefs: State<UserPreferences>,
    highlightedEntryId: State<String?>,
    recapMonth: MutableState<YearMonth?>,
    showingPhotoSource: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // Reading prefs.value and highlightedEntryId.value here subscribes this composable to those
    // states, so a change to either recomposes the feed. Dates travel as epoch-day counts, so
    // 1970-01-02 becomes day 1 in the day route.
    FeedScreen(
        entries = entries,
        display = cities,
        mode = prefs.value.homeJournalMode,
        preference = prefs.value.weekStart,
        highlightId = highlightedEntryId.value,
        resolvePhoto = remember(viewModel) { viewModel::resolvePhotoFile },
        onSelectMode = remember(viewModel) { viewModel::setHomeJournalMode },
        onOpenMonthRecap = remember { { month: YearMonth -> recapMonth.value = month } },
        onSelectDate = remember(navController) { { date: LocalDate -> navController.navigate(Routes.day(date.toEpochDay())) } },
        onEntryClick = remember(navController) { { entryId: String -> navController.navigate(Routes.detail(entryId)) } },
        onNewEntry = remember(viewModel) {
            {
                // The warm-up call runs before the flag flips, so it has already started when the
                // caller reacts to showingPhotoSource becoming true.
                viewModel.warmUpCupStickerEngine()
                showingPhotoSource.value = true
            }
        },
        onClearHighlight = remember(viewModel) { viewModel::clearHighlight },
    )
}
