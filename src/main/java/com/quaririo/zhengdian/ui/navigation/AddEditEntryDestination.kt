/*
 * Turns a navigation back-stack entry into the add/edit entry screen, reading the optional entryId
 * argument and making back navigation pop the stack.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.AddEditEntryScreen

@Composable
internal fun AnimatedContentScope.AddEditEntryDestination(
    viewModel: ZhengdianViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing entryId argument or argument bundle passes null as editEntryId, and the back
    // lambda is remembered per controller so recomposition reuses the same instance.
    AddEditEntryScreen(
        editEntryId = entry.arguments?.getString("entryId"),
        viewModel = viewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
    )
}
