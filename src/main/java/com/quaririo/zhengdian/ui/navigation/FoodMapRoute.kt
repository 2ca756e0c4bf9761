package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.FoodMapScreen
import java.io.File

// 地图页的路由内容：回调按依赖缓存在组合中，点击条目跳转到详情页。
internal class FoodMapRoute(
    private val entries: List<EntryWithPhotos>,
    private val cities: CityDisplay,
    private val cityPresentation: CityPresentation,
    private val cityCache: CityLabelCache,
    private val citySurfaceVisible: Boolean,
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /**
     * Values read from the composer's remembered slots come back as Any?, so they are cast back to
     * their function types when passed to FoodMapScreen.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // Trace events are emitted only while a trace is recorded, and the end call at the bottom
        // is guarded by the same check so starts and ends stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                1396258251,
                changed,
                -1,
                "com.quaririo.zhengdian.ui.navigation.ZhengdianAppContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ZhengdianNavHost.kt:341)",
            )
        }
        // Each remembered callback has its own replace group, so every recomposition reads and
        // writes its slot in the same position.
        composer.startReplaceGroup(5004770)
        val viewModelChanged = composer.changedInstance(viewModel)
        var resolvePhotoFile = composer.rememberedValue()
        // A new reference is made on first composition, when the slot still holds Composer.Empty,
        // or when the view model instance changes. Otherwise the same object is reused, so the
        // callback never points at an old view model.
        if (viewModelChanged || resolvePhotoFile === Composer.Empty) {
            resolvePhotoFile = ResolvePhotoFileReference(viewModel)
            composer.updateRememberedValue(resolvePhotoFile)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        val navControllerChanged = composer.changedInstance(navController)
        var onEntryClick = composer.rememberedValue()
        // The lambda is rebuilt only when the navController instance changes, so FoodMapScreen
        // gets the same callback across recompositions.
        if (navControllerChanged || onEntryClick === Composer.Empty) {
            onEntryClick = { id: String -> navController.navigate(Routes.detail(id)) }
            composer.updateRememberedValue(onEntryClick)
        }
        composer.endReplaceGroup()
        FoodMapScreen(
            entries,
            cities,
            cityPresentation,
            cityCache,
            citySurfaceVisible,
            resolvePhotoFile as (String?) -> File?,
            onEntryClick as (String) -> Unit,
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
