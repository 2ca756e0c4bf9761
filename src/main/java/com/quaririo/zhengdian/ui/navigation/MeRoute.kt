/*
 * Builds the Me screen's callbacks once per key and hands them, with the entries, city data and
 * week-start preference, to MeScreen. Navigation goes through the given controller, either to
 * fixed routes or to an entry's detail route. The recap month and the photo-source flag live in
 * MutableState objects owned by the caller, so writing them here recomposes whatever reads them.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.MeScreen
import java.time.YearMonth

// “我的”页的路由内容：回调按依赖缓存在组合中，负责跳转、切换回顾月份和打开照片来源选择。
@Composable
internal fun MeContent(
    entries: List<EntryWithPhotos>,
    cities: CityDisplay,
    cityPresentation: CityPresentation,
    cityCache: CityLabelCache,
    citySurfaceVisible: Boolean,
    viewModel: ZhengdianViewModel,
    navController: NavHostController,
    prefs: UserPreferences,
    recapMonthDelegate: MutableState<YearMonth?>,
    showingPhotoSourceDelegate: MutableState<Boolean>,
) {
    // A new reference is made on first composition or when the view model instance changes.
    val resolvePhotoFile = remember(viewModel) { viewModel::resolvePhotoFile }
    // Each navigation callback is rebuilt only when the navController instance changes.
    val onOpenSettings = remember(navController) { { navController.navigate("settings") } }
    // A literal route: navigate throws at run time if no destination matches it.
    val onOpenAchievements = remember(navController) { { navController.navigate("cup_wall") } }
    val onEntryClick = remember(navController) { { id: String -> navController.navigate(Routes.detail(id)) } }
    // Remembered with no key, so it keeps writing to the MutableState it captured on first
    // composition.
    val onRecapMonthChange = remember { { month: YearMonth -> recapMonthDelegate.value = month } }
    // Keyed only on viewModel. The warm-up call runs first, then setting the flag recomposes
    // readers of showingPhotoSourceDelegate, all in the same click.
    val onRequestRatingPhotoPicker = remember(viewModel) {
        {
            viewModel.warmUpCupStickerEngine()
            showingPhotoSourceDelegate.value = true
        }
    }
    // prefs.weekStart is read on each composition, so a changed preference reaches MeScreen on the
    // next recomposition.
    MeScreen(
        entries,
        cities,
        cityPresentation,
        cityCache,
        citySurfaceVisible,
        resolvePhotoFile,
        prefs.weekStart,
        onOpenSettings,
        onOpenAchievements,
        onEntryClick,
        onRecapMonthChange,
        onRequestRatingPhotoPicker,
    )
}
