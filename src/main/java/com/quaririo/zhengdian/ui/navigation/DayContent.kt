/*
 * Shows a single day's destination. It reads the epochDay argument from the back stack entry and
 * passes it to DayScreen together with the entry list given at construction. The photo lookup,
 * back and detail callbacks are each remembered per view model or controller, so recomposition
 * passes DayScreen the same instances.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.DayScreen

internal class DayContent(
    private val entries: List<EntryWithPhotos>,
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A null arguments bundle gives 0L, and Bundle.getLong also returns 0 for a missing key,
        // so in either case the screen gets day 0.
        val epochDay = backStackEntry.arguments?.getLong("epochDay") ?: 0L
        // The list is passed on unfiltered, so this class does no selection by day.
        val allEntries = entries
        val resolvePhotoFile = remember(viewModel) { viewModel::resolvePhotoFile }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // A click pushes the route that Routes.detail builds from the entry's id onto the stack
        // above this day screen, so popping returns here.
        val onOpenDetail = remember(navController) {
            { entryId: String ->
                navController.navigate(Routes.detail(entryId))
            }
        }
        DayScreen(
            epochDay = epochDay,
            entries = allEntries,
            resolvePhoto = resolvePhotoFile,
            onBack = onBack,
            onEntryClick = onOpenDetail
        )
    }
}
