/*
 * Shows the route that lists the entries sharing one cup code. The code is read from the
 * navigation arguments, and the full entry list is passed on for the screen to work with. Back
 * pops the stack, and an entry tap opens its detail route.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.CupCodeEntriesScreen

internal class CupCodeRouteContent(
    private val entries: List<EntryWithPhotos>,
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When the back stack entry has no arguments or no "code" key, the screen receives an
        // empty code instead of null, so it still renders.
        val code = entry.arguments?.getString("code").orEmpty()
        CupCodeEntriesScreen(
            code = code,
            entries = entries,
            resolvePhoto = viewModel::resolvePhotoFile,
            onBack = { navController.popBackStack() },
            onEntryClick = { name -> navController.navigate(Routes.detail(name)) },
        )
    }
}
