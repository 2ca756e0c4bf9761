/*
 * Shows the cup wall route together with a photo-source sheet for adding a cup sticker, linked
 * through the shared showingStickerPhotoSource flag. The add-sticker callback warms up the sticker
 * engine and sets the flag. The sheet reads that flag for its visibility and clears it on dismiss.
 * It hands either a camera file path or picked URIs to the view model's add sheet with
 * startWithSticker set. Visual style and week start come from preferences, and style changes are
 * written back through the view model.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.PhotoSourceSheet
import com.quaririo.zhengdian.ui.screens.CupWallScreen

internal class CupWallRouteContent(
    private val viewModel: ZhengdianViewModel,
    private val entries: List<EntryWithPhotos>,
    private val navController: NavHostController,
    private val cities: CityDisplay,
    private val prefs: State<UserPreferences>,
    private val showingStickerPhotoSource: MutableState<Boolean>
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading preferences here makes a style change made through setCupWallVisualStyle
        // recompose the wall once the stored preference updates.
        val cupWallVisualStyle = prefs.value.cupWallVisualStyle
        // Entry taps open the detail route and code taps open the cup code route. The engine
        // warm-up is requested before the flag is set, so it starts while the user is still
        // choosing a photo source.
        CupWallScreen(
            entries = entries,
            onBack = { navController.popBackStack() },
            onEntryClick = { name -> navController.navigate(Routes.detail(name)) },
            onCodeClick = { code -> navController.navigate(Routes.cupCodeDetail(code)) },
            resolvePhoto = viewModel::resolvePhotoFile,
            onAddCupSticker = {
                viewModel.warmUpCupStickerEngine()
                showingStickerPhotoSource.value = true
            },
            visualStyle = cupWallVisualStyle,
            onVisualStyleChange = viewModel::setCupWallVisualStyle,
            weekStart = prefs.value.weekStart,
            cityDisplay = cities,
        )
        // Reading the flag subscribes Content to it, so setting it true in onAddCupSticker
        // recomposes and shows the sheet.
        val showingStickerSource = showingStickerPhotoSource.value
        // Only onDismiss clears the flag here; the camera and picker callbacks open the add sheet
        // without resetting it themselves.
        PhotoSourceSheet(
            isVisible = showingStickerSource,
            onDismiss = { showingStickerPhotoSource.value = false },
            onCameraPhotoPath = { path ->
                viewModel.openAddSheet(
                    capturedFilePath = path,
                    startWithSticker = true
                )
            },
            onPickedUris = { uris ->
                viewModel.openAddSheet(
                    uris = uris,
                    startWithSticker = true
                )
            },
        )
    }
}
