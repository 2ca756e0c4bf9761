/*
 * Shows the detail screen for the entry named by the back-stack entry's entryId argument, with
 * callbacks that pop back or push the edit route for that same id.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.EntryDetailScreen

@Composable
internal fun AnimatedContentScope.EntryDetailDestination(
    viewModel: ZhengdianViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing argument or argument bundle becomes an empty string rather than null, so the
    // detail screen and the edit route always get a non-null id.
    val entryId = entry.arguments?.getString("entryId").orEmpty()
    // onEdit is keyed on entryId as well as the controller, so a new id rebuilds the lambda
    // instead of keeping one that navigates to an old edit route.
    EntryDetailScreen(
        entryId = entryId,
        viewModel = viewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
        onEdit = remember(navController, entryId) {
            { navController.navigate(Routes.edit(entryId)) }
        },
    )
}
