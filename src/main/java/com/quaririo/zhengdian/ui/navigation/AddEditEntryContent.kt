/*
 * Shows the add/edit entry destination by calling AddEditEntryScreen with the shared view model
 * and a back action that pops the navigation stack.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.AddEditEntryScreen

internal class AddEditEntryContent(
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keying remember on navController keeps one lambda across recompositions, so the screen
        // gets a new onBack only when the controller changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // editEntryId is always null here, because the back stack arguments are never read.
        AddEditEntryScreen(
            editEntryId = null,
            viewModel = viewModel,
            onBack = onBack
        )
    }
}
