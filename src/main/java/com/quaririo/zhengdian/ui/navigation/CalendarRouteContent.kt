/*
 * Shows the calendar route by giving CalendarScreen the shared entry list and the user's
 * week-start preference, and turning its callbacks into navigation or state changes. A day tap
 * opens the day route keyed by epoch day, and an entry tap opens the detail route. Choosing a
 * month writes it into the caller's recapMonth holder.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.CalendarScreen
import java.time.YearMonth

internal class CalendarRouteContent(
    private val entries: List<EntryWithPhotos>,
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController,
    private val prefs: State<UserPreferences>,
    private val recapMonth: MutableState<YearMonth?>
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading prefs.value inside the composable subscribes Content to preference changes, so a
        // new weekStart recomposes the calendar.
        val weekStart = prefs.value.weekStart
        // Arguments are positional, so their order must match CalendarScreen's parameters; a
        // tapped date becomes its epoch day, e.g. 1970-01-02 maps to 1.
        CalendarScreen(
            entries,
            weekStart,
            viewModel::resolvePhotoFile,
            { date -> navController.navigate(Routes.day(date.toEpochDay())) },
            { month -> recapMonth.value = month },
            { name -> navController.navigate(Routes.detail(name)) })
    }
}
