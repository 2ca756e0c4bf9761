/*
 * Supplies the content of the map destination. It is built once with the entries, city data, view
 * model and nav controller, then invoked by navigation with a scope and a back-stack entry, which
 * it does not use. Each composition reuses two cached callbacks and passes everything to
 * FoodMapScreen. A click on an entry pushes that entry's detail route. Changed data needs a new
 * instance.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.FoodMapScreen

// 地图页的路由内容：回调按依赖缓存在组合中，点击条目跳转到详情页。
internal class FoodMapRoute(
    private val entries: List<EntryWithPhotos>,
    private val cities: CityDisplay,
    private val cityPresentation: CityPresentation,
    private val cityCache: CityLabelCache,
    private val citySurfaceVisible: Boolean,
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // A new reference is made on first composition or when the view model instance changes.
        // Otherwise the same object is reused, so the callback never points at an old view model.
        val resolvePhotoFile = remember(viewModel) { viewModel::resolvePhotoFile }
        // Rebuilt only when the navController instance changes, so the screen gets the same lambda
        // across recompositions.
        val onEntryClick = remember(navController) {
            { id: String -> navController.navigate(Routes.detail(id)) }
        }
        // Arguments are positional, so any change to FoodMapScreen's parameter order must be made
        // here too.
        FoodMapScreen(
            entries,
            cities,
            cityPresentation,
            cityCache,
            citySurfaceVisible,
            resolvePhotoFile,
            onEntryClick,
        )
    }
}
