package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.MeScreen
import java.io.File
import java.time.YearMonth

// “我的”页的路由内容：回调按依赖缓存在组合中，负责跳转、切换回顾月份和打开照片来源选择。
internal class MeRoute(
    private val entries: List<EntryWithPhotos>,
    private val cities: CityDisplay,
    private val cityPresentation: CityPresentation,
    private val cityCache: CityLabelCache,
    private val citySurfaceVisible: Boolean,
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController,
    private val prefsDelegate: State<UserPreferences>,
    private val recapMonthDelegate: MutableState<YearMonth>,
    private val showingPhotoSourceDelegate: MutableState<Boolean>,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /**
     * Remembered values come back as Any? and are cast to the function types MeScreen expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // The trace start and the end call at the bottom are guarded by the same check, so they
        // always come in pairs.
        if (isTraceInProgress()) {
            traceEventStart(
                -1121973270,
                changed,
                -1,
                "com.quaririo.zhengdian.ui.navigation.ZhengdianAppContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ZhengdianNavHost.kt:353)",
            )
        }
        // Each callback keeps its own replace group. The order of these groups decides which
        // remembered slot each one reads, so keep that order when adding or moving callbacks.
        composer.startReplaceGroup(5004770)
        val viewModelChanged = composer.changedInstance(viewModel)
        var resolvePhotoFile = composer.rememberedValue()
        if (viewModelChanged || resolvePhotoFile === Composer.Empty) {
            resolvePhotoFile = ResolvePhotoFileReference(viewModel)
            composer.updateRememberedValue(resolvePhotoFile)
        }
        composer.endReplaceGroup()
        // Reading prefsDelegate.value here subscribes this content to preference changes, so a new
        // week start recomposes the screen.
        val weekStart = prefsDelegate.value.weekStart
        composer.startReplaceGroup(5004770)
        // Each navigation callback checks navController in its own group and is rebuilt only when
        // that instance changes.
        val settingsControllerChanged = composer.changedInstance(navController)
        var onOpenSettings = composer.rememberedValue()
        if (settingsControllerChanged || onOpenSettings === Composer.Empty) {
            onOpenSettings = { navController.navigate("settings") }
            composer.updateRememberedValue(onOpenSettings)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        val achievementsControllerChanged = composer.changedInstance(navController)
        var onOpenAchievements = composer.rememberedValue()
        if (achievementsControllerChanged || onOpenAchievements === Composer.Empty) {
            onOpenAchievements = { navController.navigate("cup_wall") }
            composer.updateRememberedValue(onOpenAchievements)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        val detailControllerChanged = composer.changedInstance(navController)
        var onEntryClick = composer.rememberedValue()
        if (detailControllerChanged || onEntryClick === Composer.Empty) {
            onEntryClick = { id: String -> navController.navigate(Routes.detail(id)) }
            composer.updateRememberedValue(onEntryClick)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        var onRecapMonthChange = composer.rememberedValue()
        // No key is compared here. The lambda is created only on first composition and reused
        // after that.
        if (onRecapMonthChange === Composer.Empty) {
            onRecapMonthChange = { month: YearMonth -> recapMonthDelegate.value = month }
            composer.updateRememberedValue(onRecapMonthChange)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1633490746)
        val pickerViewModelChanged = composer.changedInstance(viewModel)
        var onRequestRatingPhotoPicker = composer.rememberedValue()
        // It is rebuilt when the view model instance changes. Each call runs
        // warmUpCupStickerEngine first and only then sets showingPhotoSourceDelegate to true.
        if (pickerViewModelChanged || onRequestRatingPhotoPicker === Composer.Empty) {
            onRequestRatingPhotoPicker = {
                viewModel.warmUpCupStickerEngine()
                showingPhotoSourceDelegate.value = true
            }
            composer.updateRememberedValue(onRequestRatingPhotoPicker)
        }
        composer.endReplaceGroup()
        MeScreen(
            entries,
            cities,
            cityPresentation,
            cityCache,
            citySurfaceVisible,
            resolvePhotoFile as (String?) -> File?,
            weekStart,
            onOpenSettings as () -> Unit,
            onOpenAchievements as () -> Unit,
            onEntryClick as (String) -> Unit,
            onRecapMonthChange as (YearMonth) -> Unit,
            onRequestRatingPhotoPicker as () -> Unit,
            composer,
            0,
            6,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
